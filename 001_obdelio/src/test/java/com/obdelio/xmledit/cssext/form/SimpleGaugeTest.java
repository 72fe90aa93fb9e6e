/*
 * Tests how SimpleGauge picks its bar color from the zone the value falls in and from the optimum
 * value, and how it checks range, value, zone and step settings.
 */
package com.obdelio.xmledit.cssext.form;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SimpleGaugeTest {
    @Test
    void barTakesOptimumColorInTheOptimumZoneOnly() {
        SimpleGauge gauge = new SimpleGauge();
        gauge.setRange(0, 100);
        // The limits 20 and 80 split the range 0 to 100 into a low, a middle and a high zone.
        gauge.setZones(20, 80);

        // No optimum: the middle zone is the good one.
        gauge.setValue(50);
        assertEquals(SimpleGauge.DEFAULT_OPTIMUM_COLOR, gauge.getBarColor());
        gauge.setValue(10);
        assertEquals(SimpleGauge.DEFAULT_LOW_COLOR, gauge.getBarColor());

        // Optimum in the high zone: a middle value is no longer optimum.
        gauge.setOptimumValue(90);
        gauge.setValue(50);
        // With the optimum at 90 only the high zone is optimum, so the middle value 50 now gets
        // the low color.
        assertEquals(SimpleGauge.DEFAULT_LOW_COLOR, gauge.getBarColor());
        gauge.setValue(95);
        assertEquals(SimpleGauge.DEFAULT_OPTIMUM_COLOR, gauge.getBarColor());
    }

    @Test
    void outOfRangeSettingsAreRejected() {
        SimpleGauge gauge = new SimpleGauge();
        // An empty range, a value of 2 outside the default gauge's range, a low zone limit above
        // the high one and a zero step each throw.
        assertThrows(IllegalArgumentException.class, () -> gauge.setRange(5, 5));
        assertThrows(IllegalArgumentException.class, () -> gauge.setValue(2));
        assertThrows(IllegalArgumentException.class, () -> gauge.setZones(0.8, 0.2));
        assertThrows(IllegalArgumentException.class, () -> gauge.setStepValue(0));

        // A narrower range clamps the value.
        gauge.setRange(0, 10);
        gauge.setValue(8);
        gauge.setRange(0, 5);
        // Shrinking the range to 0 to 5 clamps the value 8 down to the new maximum, 5.
        assertEquals(5, gauge.getValue());
    }
}
