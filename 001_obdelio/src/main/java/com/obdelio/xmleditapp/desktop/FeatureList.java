/*
 * Holds the feature ids the application knows and reads and writes which of them the user left
 * unselected, under the "unselectedFeatures" preference with UNSELECTED as the default.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;

import java.util.Arrays;

public final class FeatureList
{
    public static final String[] RESTRICTED = {
        "ImportDOCX",
        "ConvertDocument",
    };

    public static final String[] UNRESTRICTED = {
        "NewWindow",
        "OpenFolder",
        "ForceDeletion",
        "WebSearch",
        "ImageViewportMode",
        "MediaPlayer",
        "MasterDocument",
        "Remark",
        "Revisions",
        "Macro",
        "AdvancedTools",
    };

    public static final String[] UNSELECTED = {
        "AdvancedTools",
        "ForceDeletion",
    };

    /**
     * Inserts UNRESTRICTED at index RESTRICTED.length, so ALL lists the restricted ids first, then
     * the unrestricted ones.
     */
    public static final String[] ALL = ArrayUtil.insert(
        RESTRICTED, RESTRICTED.length, UNRESTRICTED);

    public static final String[] getUnselectedFeatures(Preferences prefs)
    {
        return prefs.getStrings("unselectedFeatures", UNSELECTED);
    }

    public static final void setUnselectedFeatures(Preferences prefs,
                                                   String[] featureIds)
    {
        // Sorts the caller's array in place; sorted ids let flushUnselectedFeatures match them
        // against UNSELECTED, which is already in sorted order.
        if (featureIds.length > 1) {
            Arrays.sort(featureIds);
        }

        prefs.putStrings("unselectedFeatures", featureIds);
    }

    public static final void flushUnselectedFeatures(Preferences prefs)
    {
        String[] ids = getUnselectedFeatures(prefs);

        // A stored value equal to the default is removed, so later reads fall back to UNSELECTED.
        if (Arrays.equals(ids, UNSELECTED)) {
            prefs.remove("unselectedFeatures");
        }
    }
}
