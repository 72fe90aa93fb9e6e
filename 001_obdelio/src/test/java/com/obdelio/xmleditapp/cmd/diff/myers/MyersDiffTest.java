/*
 * Checks MyersDiff against the classic example by counting its edits and applying its deltas to
 * rebuild the revised sequence. It also checks that an adjacent deletion and insertion merge into
 * one change, that an append comes last, and that identical inputs give no deltas.
 */
package com.obdelio.xmleditapp.cmd.diff.myers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MyersDiffTest {
    /**
     * Rebuilds b from a by copying a's items up to each delta's originalOffset, skipping its
     * originalLength items and adding its revisedLength items from b; deltas must be in order and
     * must not overlap. For the second test: copy x, skip old, add new, copy y, add z.
     */
    private static List<Object> apply(Object[] a, Object[] b, DeltaList deltas) {
        List<Object> result = new ArrayList<Object>();
        int i = 0;
        for (int d = 0; d < deltas.size; ++d) {
            Delta delta = deltas.list[d];
            while (i < delta.originalOffset) {
                result.add(a[i++]);
            }
            i += delta.originalLength;
            for (int j = 0; j < delta.revisedLength; ++j) {
                result.add(b[delta.revisedOffset + j]);
            }
        }
        while (i < a.length) {
            result.add(a[i++]);
        }
        return result;
    }

    @Test
    void shortestEditScriptTurnsOriginalIntoRevised() {
        // The example of Myers' paper: the shortest script has 5 edits.
        Object[] a = "ABCABBA".split("");
        Object[] b = "CBABAC".split("");
        DeltaList deltas = new DeltaList();
        MyersDiff.diff(a, a.length, b, b.length, deltas);

        int edits = 0;
        for (int d = 0; d < deltas.size; ++d) {
            edits += deltas.list[d].originalLength + deltas.list[d].revisedLength;
        }
        assertEquals(5, edits);
        assertEquals(Arrays.asList(b), apply(a, b, deltas));
    }

    @Test
    void adjacentDeletionAndInsertionMakeOneChange() {
        Object[] a = { "x", "old", "y" };
        Object[] b = { "x", "new", "y", "z" };
        DeltaList deltas = new DeltaList();
        MyersDiff.diff(a, a.length, b, b.length, deltas);

        assertEquals(2, deltas.size);
        assertEquals("CHANGE 1,1 1,1", deltas.list[0].toString());
        // Appended at the end of the original, after its last item.
        assertEquals("INSERT 3,0 3,1", deltas.list[1].toString());

        // The list is reused, and its size going from 2 to 0 shows that diff empties it before
        // filling it.
        MyersDiff.diff(b, b.length, b, b.length, deltas);
        assertEquals(0, deltas.size);
    }
}
