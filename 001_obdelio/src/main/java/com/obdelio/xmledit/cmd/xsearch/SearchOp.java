/*
 * Maps the four search operators to and from their short symbols: "=" for EQUALS, "*=" for
 * CONTAINS, "~=" for CONTAINS_ITEM and "=~" for MATCHES. fromString returns null for any other
 * text, and toString gives back the same symbol, so the two round-trip. toLabel fetches each
 * operator's localized name through Msg.
 */
package com.obdelio.xmledit.cmd.xsearch;

enum SearchOp {
    EQUALS,
    CONTAINS,
    CONTAINS_ITEM,
    MATCHES;

    public static SearchOp fromString(String s) {
        if ("=".equals(s)) {
            return EQUALS;
        } else if ("*=".equals(s)) {
            return CONTAINS;
        } else if("~=".equals(s)) {
            return CONTAINS_ITEM;
        } else if("=~".equals(s)) {
            return MATCHES;
        }
        return null;
    }

    @Override
    public String toString() {
        switch (this) {
        case EQUALS:
            return "=";
        case CONTAINS:
            return "*=";
        case CONTAINS_ITEM:
            return "~=";
        case MATCHES:
            return "=~";
        }
        return "???";
    }

    public String toLabel() {
        switch (this) {
        case EQUALS:
            return Msg.msg("SO.equals");
        case CONTAINS:
            return Msg.msg("SO.contains");
        case CONTAINS_ITEM:
            return Msg.msg("SO.containsItem");
        case MATCHES:
            return Msg.msg("SO.matches");
        }
        return "???";
    }
}
