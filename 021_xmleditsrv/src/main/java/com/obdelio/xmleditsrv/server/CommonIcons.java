/*
 * Keeps a fixed set of icon names and answers whether a given name is one of them. The names are
 * copied from a literal list into a hash set once, when the class loads.
 */
package com.obdelio.xmleditsrv.server;

import java.util.HashSet;

/**
 * All members are static, and membership is the only question this class answers.
 */
final class CommonIcons
{
    /**
     * Names are matched case-sensitively, so "orderedList_a" and "orderedList_A" are distinct
     * entries. Adding an icon means adding its name here.
     */
    private static final String[] ICON_LIST = new String[] {
        "styles",
        "addListItem",
        "anchor",
        "bold",
        "cancel",
        "cell",
        "charCase",
        "column",
        "copy",
        "cut",
        "decrementColumnSpan",
        "decrementRowSpan",
        "definitionList",
        "deleteColumn",
        "deleteRow",
        "demoteListItem",
        "down",
        "editDocument",
        "editDocuments",
        "figure",
        "footnote",
        "formatTable",
        "heading",
        "incrementColumnSpan",
        "incrementRowSpan",
        "insertColumnAfter",
        "insertColumnBefore",
        "insertRowAfter",
        "insertRowBefore",
        "italic",
        "itemizedList",
        "left",
        "link",
        "list",
        "media",
        "menu",
        "note",
        "orderedList_aa",
        "orderedList_A",
        "orderedList_ii",
        "orderedList_I",
        "orderedList",
        "paragraph",
        "pasteAfter",
        "pasteBefore",
        "plainText",
        "pre",
        "preview",
        "promoteListItem",
        "right",
        "row",
        "section",
        "show_level",
        "sortRows",
        "table",
        "typewriter",
        "underline",
        "up",
        "viewDocument",
        "viewDocuments",
        "markdown",
        "paste_from_word"
    };

    /**
     * Filled only by the static initializer below and private, so it does not change after class
     * loading.
     */
    private static final HashSet<String> ICON_SET = new HashSet<String>();

    static {
        // Duplicate names in the list would simply collapse into one set entry.
        for (int i = 0, N = ICON_LIST.length; i < N; ++i) {
            ICON_SET.add(ICON_LIST[i]);
        }
    }

    /**
     * An exact string match; a name not in the list, including null, gives false.
     */
    public static boolean contains(String iconName)
    {
        return ICON_SET.contains(iconName);
    }
}
