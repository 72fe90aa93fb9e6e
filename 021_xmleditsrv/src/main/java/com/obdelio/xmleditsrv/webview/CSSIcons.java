/*
 * Maps icon names to entries that pair a character reference in an icon font with a width and a
 * height. The fixed table is indexed by name once, when the class is loaded; after that, lookups
 * go through the map. Lookups return null for unknown names.
 */
package com.obdelio.xmleditsrv.webview;

import java.util.HashMap;

/**
 * Icons available as character references in an icon font, with their sizes.
 */
final class CSSIcons {

  /**
   * Immutable record of one icon: its lookup name, the character reference that draws it, and its
   * width and height as given in the table.
   */
  public static final class Entry {
    public final String name;
    public final String code;
    public final int width;
    public final int height;

    public Entry(String name, String code, int width, int height) {
      this.name = name;
      this.code = code;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Source table for the name index; each trailing number is only the entry's position in the
   * array. Adding an icon means adding a line here with a name no other entry uses.
   */
  private static final Entry[] ENTRY_LIST = {
      new Entry("pop-se", "&#xE82A;", 9, 9),                   //  0
      new Entry("wrap", "&#xE80B;", 10, 9),                    //  1
      new Entry("half-disc-separator", "&#xE831;", 8, 7),      //  2    
      new Entry("image", "&#xE818;", 24, 29),                  //  3
      new Entry("insert-before", "&#xE80D;", 9, 9),            //  4
      new Entry("insert", "&#xE80C;", 9, 9),                   //  5
      new Entry("right", "&#xE822;", 7, 7),                    //  6
      new Entry("plus", "&#xE81A;", 9, 9),                     //  7
      new Entry("right-link", "&#xE801;", 11, 9),              //  8
      new Entry("replace", "&#xE80A;", 9, 9),                  //  9
      new Entry("image-small", "&#xE814;", 14, 12),            // 10
      new Entry("disc", "&#xE803;", 7, 7),                     // 11
      new Entry("line-break", "&#xE812;", 7, 7),               // 12
      new Entry("right-half-disc", "&#xE832;", 8, 7),          // 13
      new Entry("right-arrow", "&#xE821;", 9, 11),             // 14
      new Entry("pop-down", "&#xE829;", 9, 9),                 // 15
      new Entry("file2", "&#xE810;", 8, 10),                   // 16
      new Entry("delete", "&#xE808;", 9, 9),                   // 17
      new Entry("play", "&#xE81C;", 12, 12),                   // 18
      new Entry("convert", "&#xE809;", 9, 9),                  // 19
      new Entry("new-window", "&#xE81D;", 12, 10),             // 20
      new Entry("hollow-diamond", "&#xE807;", 7, 7),           // 21
      new Entry("key", "&#xE819;", 14, 6),                     // 22
      new Entry("no-image", "&#xE817;", 24, 29),               // 23
      new Entry("left-target", "&#xE813;", 9, 9),              // 24
      new Entry("link", "&#xE811;", 18, 7),                    // 25
      new Entry("right-target", "&#xE816;", 9, 9),             // 26
      new Entry("no-image-small", "&#xE815;", 14, 14),         // 27
      new Entry("minus", "&#xE81B;", 9, 9),                    // 28
      new Entry("pop-left", "&#xE82B;", 9, 9),                 // 29
      new Entry("collapsed-right", "&#xE82D;", 9, 9),          // 30
      new Entry("pop-up", "&#xE828;", 9, 9),                   // 31
      new Entry("left-half-disc", "&#xE830;", 8, 7),           // 32
      new Entry("diamond", "&#xE82F;", 7, 7),                  // 33
      new Entry("external-link", "&#xE80F;", 11, 10),          // 34
      new Entry("expanded-down", "&#xE82E;", 9, 9),            // 35
      new Entry("pop-right", "&#xE82C;", 9, 9),                // 36
      new Entry("filled-square", "&#xE805;", 7, 7),            // 37
      new Entry("insert-after", "&#xE80E;", 9, 9),             // 38
      new Entry("cog", "&#xE806;", 10, 10),                    // 39
      new Entry("circle", "&#xE802;", 7, 7),                   // 40
      new Entry("external-link-small", "&#xE827;", 13, 7),     // 41
      new Entry("left", "&#xE823;", 7, 7),                     // 42
      new Entry("left-link", "&#xE800;", 11, 9),               // 43
      new Entry("square", "&#xE804;", 7, 7),                   // 44
  };

  /**
   * Built by the static block from ENTRY_LIST and never changed after that, so reads need no
   * locking once the class is loaded.
   */
  private static final HashMap<String, Entry> ENTRY_MAP;

  /**
   * Returns the whole entry, sizes included, or null when no icon has that name.
   */
  public static Entry get(String name) {
    return ENTRY_MAP.get(name);
  }

  /**
   * Same lookup as get, but returns only the character reference, or null for an unknown name.
   */
  public static String getCode(String name) {
    Entry entry = ENTRY_MAP.get(name);
    return (entry == null) ? null : entry.code;
  }

  static {
        // This block must stay below ENTRY_LIST: static initializers run in textual order, and
        // placed above it, the array would still be null here.
        ENTRY_MAP = new HashMap<String, Entry>();
        int i;

        for (i = 0; i < ENTRY_LIST.length; i++) {
            Entry entry = ENTRY_LIST[i];
            // Keyed by name; if two entries shared a name, the later one in the array would
            // replace the earlier.
            ENTRY_MAP.put(entry.name, entry);
        }
  }
}
