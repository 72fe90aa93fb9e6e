/*
 * Collects configuration error messages grouped by location and renders them as plain text or
 * HTML. Each instance keeps a title and an insertion-ordered map from location to messages, and
 * add appends to the list for its location, creating the list on first use. The static showAll
 * renders several instances together. It shows them as an HTML warning dialog when the environment
 * gives a dialog parent, and as a warning on the console otherwise.
 */
package com.obdelio.xmleditapp.base;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.CommandEnv;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InitErrors
{
    public final String title;
    /**
     * The LinkedHashMap keeps locations in the order their first error was added, so sections
     * print in that order; adding to a known location reuses its list.
     */
    public final Map<Object,List<String>> errors;

    public InitErrors(String title)
    {
        this.title = title;
        errors = new LinkedHashMap<Object,List<String>>();
    }

    public static String sectionTitle(String sectionTitleKey)
    {
        return Msg.msg(sectionTitleKey);
    }

    public boolean isEmpty()
    {
        return (errors.size() == 0);
    }

    public void add(String error)
    {
        // Unlocated messages are keyed by UNKNOWN_ERROR_LOCATION, which the renderers print
        // without a heading when it is the only key.
        add(UNKNOWN_ERROR_LOCATION, error);
    }

    public void add(Object location, String error)
    {
        List<String> list = errors.get(location);
        if (list == null) {
            list = new ArrayList<String>();
            errors.put(location, list);
        }

        list.add(error);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(sb);
        return sb.toString();
    }

    public void toString(StringBuilder sb)
    {
        // An empty instance appends nothing, so the static renderers skip it. The title is
        // underlined with one dash per character, e.g. a 6-character title gets six dashes.
        int size = errors.size();
        if (size > 0) {
            sb.append(title + "\n");
            for (int i = title.length(); i > 0; --i) {
                sb.append('-');
            }
            sb.append("\n\n");

            List<String> list;
            // A flat bullet list is used only when every message is unlocated; once another
            // location exists, the unknown location also gets a heading printed from its string.
            if (size == 1 &&
                (list = errors.get(UNKNOWN_ERROR_LOCATION)) != null) {
                for (String error : list) {
                    sb.append("* ");
                    sb.append(error);
                    sb.append('\n');
                }
                sb.append('\n');
            } else {
                for (Map.Entry<Object,List<String>> entry :
                        errors.entrySet()) {
                    Object location = entry.getKey();
                    list = entry.getValue();

                    sb.append(location.toString() + "\n\n");

                    for (String error : list) {
                        sb.append("* ");
                        sb.append(error);
                        sb.append('\n');
                    }
                    sb.append('\n');
                }
            }
        }
    }

    public String toHTML()
    {
        StringBuilder sb = new StringBuilder();
        toHTML(sb);
        return sb.toString();
    }

    public void toHTML(StringBuilder sb)
    {
        int size = errors.size();
        if (size > 0) {
            // Same layout as the text form; title, location labels and messages all pass through
            // XMLText.escapeXML, so a character like < in a message shows literally instead of
            // becoming markup.
            sb.append("<h2>" + XMLText.escapeXML(title) + "</h2>\n");

            List<String> list;
            if (size == 1 &&
                (list = errors.get(UNKNOWN_ERROR_LOCATION)) != null) {
                sb.append("<ul>\n");
                for (String error : list) {
                    sb.append("<li>");
                    sb.append(XMLText.escapeXML(error));
                    sb.append("</li>\n");
                }
                sb.append("</ul>\n");
            } else {
                for (Map.Entry<Object,List<String>> entry :
                        errors.entrySet()) {
                    Object location = entry.getKey();
                    list = entry.getValue();

                    sb.append("<p><b>" +
                              XMLText.escapeXML(location.toString()) +
                              "</b></p>\n");

                    sb.append("<ul>\n");
                    for (String error : list) {
                        sb.append("<li>");
                        sb.append(XMLText.escapeXML(error));
                        sb.append("</li>\n");
                    }
                    sb.append("</ul>\n");
                }
            }
        }
    }

    public final static void showAll(CommandEnv env, InitErrors... initErrors)
    {
        // Both paths prefix the same localized heading; the console path is taken whenever
        // getDialogParent returns null.
        Component parent = env.getDialogParent(null);
        if (parent != null) {
            String html = toHTML(initErrors);
            Alert.showWarningHTML(
                parent,
                Msg.msg("configurationHasErrors"), html,
                DialogUtil.pxDimension(600, 400));
        } else {
            String str = toString(initErrors);
            env.getConsole().showMessage(
                Msg.msg("configurationHasErrors") + "\n" + str,
                Console.MessageType.WARNING);
        }
    }

    public final static String toHTML(InitErrors... initErrors)
    {
        StringBuilder sb = new StringBuilder();
        // All instances share one html document with explicit black-on-white colours; if all are
        // empty, the body stays empty.
        sb.append("<html><body text='black' bgcolor='white'>\n");

        for (InitErrors e : initErrors) {
            e.toHTML(sb);
        }

        sb.append("</body></html>\n");

        return sb.toString();
    }

    public final static String toString(InitErrors... initErrors)
    {
        StringBuilder sb = new StringBuilder();

        for (InitErrors e : initErrors) {
            e.toString(sb);
        }

        return sb.toString();
    }

    /**
     * Resolved once from the message catalog when the class is initialized; since it is used as a
     * map key, an explicit location equal to this string shares its list.
     */
    public final static String UNKNOWN_ERROR_LOCATION =
        Msg.msg("unknownErrorLocation");
}
