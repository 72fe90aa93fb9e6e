package com.obdelio.xmleditapp.cmd.diff.myers;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Eugene W. Myers' O(ND) difference algorithm: computes a shortest edit
 * script transforming a sequence into another one. Items are compared
 * using <code>equals</code>.
 */
public final class MyersDiff
{
    private MyersDiff()
    {
    }

    /**
     * Compares the first n0 items of l0 (original) to the first n1 items of
     * l1 (revised) and stores in deltaList (cleared first) the Deltas of a
     * minimal edit script. Adjacent deletions and insertions are merged into
     * a single CHANGE Delta.
     */
    public static void diff(Object[] l0, int n0, Object[] l1, int n1,
                            DeltaList deltaList)
    {
        deltaList.clear();

        int max = n0 + n1;
        int[] v = new int[2 * max + 3];
        int vo = max + 1; // v[vo + k] is the furthest x reached on diagonal k.

        // trace.get(d)[k + d] is v[vo + k] after step d.
        ArrayList<int[]> trace = new ArrayList<int[]>();
        int dEnd = -1;

        search: for (int d = 0; d <= max; ++d) {
            for (int k = -d; k <= d; k += 2) {
                int x;
                if (d == 0) {
                    x = 0;
                } else if (k == -d || (k != d && v[vo + k - 1] < v[vo + k + 1])) {
                    x = v[vo + k + 1]; // Down: insertion.
                } else {
                    x = v[vo + k - 1] + 1; // Right: deletion.
                }
                int y = x - k;
                while (x < n0 && y < n1 && Objects.equals(l0[x], l1[y])) {
                    ++x;
                    ++y;
                }
                v[vo + k] = x;

                if (x >= n0 && y >= n1) {
                    trace.add(snapshot(v, vo, d));
                    dEnd = d;
                    break search;
                }
            }
            trace.add(snapshot(v, vo, d));
        }

        // Walk back from (n0, n1) and record, for each step d >= 1, the
        // point where the edit of that step starts and its kind.
        int[] editX = new int[dEnd + 1];
        int[] editY = new int[dEnd + 1];
        boolean[] insertion = new boolean[dEnd + 1];

        int x = n0;
        int y = n1;
        for (int d = dEnd; d > 0; --d) {
            int[] prev = trace.get(d - 1);
            int k = x - y;
            int prevK;
            if (k == -d || (k != d && prev[k - 1 + d - 1] < prev[k + 1 + d - 1])) {
                prevK = k + 1;
            } else {
                prevK = k - 1;
            }
            int prevX = prev[prevK + d - 1];
            int prevY = prevX - prevK;

            editX[d] = prevX;
            editY[d] = prevY;
            insertion[d] = (prevK == k + 1);

            x = prevX;
            y = prevY;
        }

        // Group contiguous edits into hunks.
        int hunkX = -1, hunkY = -1, deleted = 0, inserted = 0;
        for (int d = 1; d <= dEnd; ++d) {
            int ex = editX[d];
            int ey = editY[d];
            if (hunkX < 0 || ex != hunkX + deleted || ey != hunkY + inserted) {
                addHunk(hunkX, deleted, hunkY, inserted, deltaList);
                hunkX = ex;
                hunkY = ey;
                deleted = 0;
                inserted = 0;
            }
            if (insertion[d]) {
                ++inserted;
            } else {
                ++deleted;
            }
        }
        addHunk(hunkX, deleted, hunkY, inserted, deltaList);
    }

    private static int[] snapshot(int[] v, int vo, int d)
    {
        int[] copy = new int[2 * d + 1];
        System.arraycopy(v, vo - d, copy, 0, 2 * d + 1);
        return copy;
    }

    private static void addHunk(int x, int deleted, int y, int inserted,
                                DeltaList deltaList)
    {
        if (deleted > 0 && inserted > 0) {
            deltaList.add(new Delta(Delta.Type.CHANGE, x, deleted, y, inserted));
        } else if (deleted > 0) {
            deltaList.add(new Delta(Delta.Type.DELETE, x, deleted, y, 0));
        } else if (inserted > 0) {
            deltaList.add(new Delta(Delta.Type.INSERT, x, 0, y, inserted));
        }
    }
}
