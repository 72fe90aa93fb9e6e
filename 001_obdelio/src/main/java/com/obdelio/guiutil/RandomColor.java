package com.obdelio.guiutil;

import java.awt.Color;
import java.util.Random;

/**
 * Generates random colors. A given seed always gives the same sequence of
 * colors.
 */
public final class RandomColor {
    private final Random random;

    public RandomColor(long seed) {
        random = new Random(seed);
    }

    /**
     * Returns a color having a random hue and the specified saturation and
     * brightness (both in [0,1]).
     */
    public Color nextColor(float saturation, float brightness) {
        return Color.getHSBColor(random.nextFloat(), saturation, brightness);
    }
}
