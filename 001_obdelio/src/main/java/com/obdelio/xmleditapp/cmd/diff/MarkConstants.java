package com.obdelio.xmleditapp.cmd.diff;

import java.awt.Color;

/**
 * The mark id prefixes of diff highlights and their colors. A mark id has
 * the form "diff_XX.N" (and "diff_XX.N-2" for the end of a text range):
 * "c" is content, "a" attribute, "A" added, "D" deleted, the lower-case 
 * letters the added and deleted parts of a modification, "R" a remark.
 */
/*package*/ interface MarkConstants
{
    String[] DIFF_CLASSES = {
        "diff_cA", "diff_cD", "diff_ca", "diff_cd",
        "diff_aA", "diff_aD", "diff_aa", "diff_ad",
        "diff_R"
    };

    Color COLOR_A = new Color(0x00A000);
    Color COLOR_D = new Color(0xE00000);
    Color COLOR_a = new Color(0x60C060);
    Color COLOR_d = new Color(0xE06060);
    Color COLOR_R = new Color(0xFFB000);
}
