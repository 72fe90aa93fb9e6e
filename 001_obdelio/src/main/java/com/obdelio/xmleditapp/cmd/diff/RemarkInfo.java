/*
 * Holds one remark (editor, date, text and nested replies) and converts it to and from a
 * plain-text form, and out to JSON and HTML. parse reads the editor line, the date line and the
 * text. It then splits off "<re>…</re>" blocks and parses each one recursively. toString writes
 * the same form back, escaping '>' in the text so that the reply markers can only come from
 * structure. Static helpers share a strict GMT date format, a cached current editor id guarded by
 * its own holder array, and a table of 20 colors from which each editor name picks one for
 * display.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.RandomColor;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.CommandEnv;

import java.awt.Color;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A remark.
 *
 * <p>
 * <b>Plain text representation of a remark</b>
 * <pre>
 * name-or-id
 * 2011-10-17T14:23:25Z
 * text of remark
 * </pre>
 */
public final class RemarkInfo {
    /** @exclude */
    public static boolean notARemarkInfo(RemarkInfo info) {
        // Matches the sentinel either by identity or by having the sentinel's editor, date and
        // text with an empty reply list, so a sentinel rebuilt by parsing its own toString output
        // is also recognized.
        return info == NOT_A_REMARK_INFO ||
               info != null && 
               ObjectUtil.equals(NOT_A_REMARK_INFO.editor, info.editor) &&
               ObjectUtil.equals(NOT_A_REMARK_INFO.date, info.date) &&
               ObjectUtil.equals(NOT_A_REMARK_INFO.text, info.text) &&
               info.replies != null && info.replies.size() == 0;
    }
    
    /**
     * Uses the epoch date; passing null replies gives it an empty, non-null reply list, which
     * notARemarkInfo relies on.
     */
    public static final RemarkInfo NOT_A_REMARK_INFO = new RemarkInfo(
        "???", new Date(0L), "-", null);
    
    /** May not be null. */
    public final String editor;
    /** May not be null. */
    public final Date date;
    /** May not be null. */
    public final String text;
    /** May not be null. */
    public final ArrayList<RemarkInfo> replies;

    /**
     * Creates a RemarkInfo object.
     * @param editor editor name or identifier. May not be null.
     * @param date remark date. May not be null.
     * @param text remark text. May not be null.
     * @param replies replies to this remark. Possibly null.
     */
    public RemarkInfo(String editor, Date date, String text, 
        ArrayList<RemarkInfo> replies) {
        this.editor = editor;
        this.date = date;
        this.text = text;
        
        // Replacing null with a fresh list keeps replies non-null, so parse can add to
        // result.replies and toString and toJSON can iterate it without checks.
        if (replies == null) {
            replies = new ArrayList<RemarkInfo>();
        }
        this.replies = replies;
    }

    /**
     * Both markers contain '>', and escapeText turns every '>' in remark text into ESCAPED_GT, so
     * after escaping, a marker can only be a real reply boundary.
     */
    private static final String BEGIN_REPLY = "<re>";
    private static final int BEGIN_REPLY_LENGTH = BEGIN_REPLY.length();
    private static final String END_REPLY = "</re>";
    private static final int END_REPLY_LENGTH = END_REPLY.length();
    private static final String ESCAPED_GT = "<gt/>";
    
    /**
     * Throws RuntimeException on malformed input rather than returning null; for example
     * "a\n2011-10-17T14:23:25Z\nHi<re>b\n2011-10-17T15:00:00Z\nOk</re>" yields text "Hi" with one
     * reply by "b".
     */
    public static RemarkInfo parse(String input) throws RuntimeException {
        int at = 0;
        
        int eol = input.indexOf('\n');
        // A result of -1 means there is no newline and 0 means the first line is empty; both are
        // rejected here.
        if (eol <= 0) {
            throw new RuntimeException("missing newline after remark author");
        }
        String editor = input.substring(at, eol).trim();
        if (editor.length() == 0) {
            throw new RuntimeException("missing remark author");
        }
        
        at = eol + 1;
        eol = input.indexOf('\n', at);
        // Rejects both a missing second newline and an empty date line, so a remark always needs
        // at least three lines.
        if (eol <= at) {
            throw new RuntimeException("missing newline after remark date");
        }
        // parseDate signals a bad format with null instead of throwing, hence the null test.
        Date date = parseDate(input.substring(at, eol).trim());
        if (date == null) {
            throw new RuntimeException("missing or invalid remark date");
        }
        
        at = eol + 1;
        String text = input.substring(at).trim();
        if (text.length() == 0) {
            throw new RuntimeException("no remark text");
        }
        
        // A comment may have many replies, each one starting with "<re>"
        // and ending with "</re>".
        // 
        // text is everything before the first "<re>".
        // repliesText is everything from the first "<re>" on.
        String repliesText = null;
        
        // The split happens before unescaping, because escaped text cannot contain "<re>", so the
        // first occurrence is always the first reply.
        int pos = text.indexOf(BEGIN_REPLY);
        if (pos >= 0) {
            repliesText = text.substring(pos);
            text = text.substring(0, pos).trim();
        }
        
        RemarkInfo result = new RemarkInfo(
            editor, date, unescapeText(text), null);
        
        // Each pass removes one complete reply from the front of repliesText; the trimmed
        // remainder becomes null once empty, which ends the loop.
        while (repliesText != null) {
            // Locate the start of a reply.
            pos = repliesText.indexOf(BEGIN_REPLY);
            if (pos < 0) {
                throw new RuntimeException(
                    "did not find \"" + BEGIN_REPLY + "\" in replies" +
                    "\n---\n" + repliesText + "\n---");
            }
            
            // Locate the end of a reply.
            int next = findReplyEnd(
                repliesText, pos + BEGIN_REPLY_LENGTH);
            if (next < 0) {
                throw new RuntimeException(
                    "did not find matching \"" + END_REPLY + "\" in replies" +
                    "\n---\n" + repliesText + "\n---");
            }
            
            // The reply body excludes both markers and is itself a full remark, so the recursive
            // parse handles its editor, date, text and deeper replies.
            text = repliesText.substring(pos + BEGIN_REPLY_LENGTH, next);
            repliesText = repliesText.substring(next + END_REPLY_LENGTH).trim();
            if (repliesText.length() == 0) {
                repliesText = null;
            }
            
            // Recursive call.
            RemarkInfo reply = parse(text);
            if (reply == null) {
                throw new RuntimeException(
                    "could not parse reply\n---\n" + text + "\n---");
            }

            result.replies.add(reply);
        }
        
        return result;
    }
    
    /**
     * Tracks nesting depth, starting at 1 for the already-open marker; each "<re>" adds one and
     * each "</re>" subtracts one. It returns the index of the "</re>" that brings the depth to 0,
     * or -1. For example, "a<re>b</re></re>" from start 0 reaches depth 2 at 1, then 1 at 6, then
     * 0 at 11, and returns 11.
     */
    private static int findReplyEnd(String string, int start) {
        char[] chars = string.toCharArray();
        int n = chars.length;
        
        int count = 1;
        
        for (int i = start; i < n; ++i) {
            if (chars[i] == '<') {
                if (string.regionMatches(
                    i, END_REPLY, 0, END_REPLY_LENGTH)) {
                    if (--count == 0) {
                        return i;
                    } else {
                        // Skips the rest of the marker; the loop's ++i moves past its last
                        // character.
                        i += END_REPLY_LENGTH-1;
                    }
                } else if (string.regionMatches(
                    i, BEGIN_REPLY, 0, BEGIN_REPLY_LENGTH)) {
                    ++count;
                    i += BEGIN_REPLY_LENGTH-1;
                }
            }
        }
        
        return -1;
    }
    
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
    }
    
    /**
     * Writes exactly the layout parse expects, with each reply on a new line wrapped in the
     * markers and serialized recursively, so parse(toString()) rebuilds the tree.
     */
    public void toString(StringBuilder buffer) {
        buffer.append(editor);
        buffer.append('\n');
        buffer.append(formatDate(date));
        buffer.append('\n');
        buffer.append(escapeText(text));
        
        for (RemarkInfo reply : replies) {
            buffer.append('\n');
            buffer.append(BEGIN_REPLY);
            reply.toString(buffer);
            buffer.append(END_REPLY);
        }
    }

    private static String escapeText(String string) {
        if (string.indexOf('>') >= 0) {
            string = StringUtil.replaceAll(
                string, ">", ESCAPED_GT);
        }
        return string;
    }

    private static String unescapeText(String string) {
        if (string.indexOf(ESCAPED_GT) >= 0) {
            string = StringUtil.replaceAll(
                string, ESCAPED_GT, ">");
        }
        return string;
    }
    
    public String toJSON() {
        StringBuilder buffer = new StringBuilder();
        toJSON(buffer);
        return buffer.toString();
    }
    
    /**
     * Emits editor, a background color and a darker foreground color derived from the editor name,
     * the date as epoch milliseconds and the raw, unescaped text; "replies" appears only when the
     * list is non-empty.
     */
    public void toJSON(StringBuilder buffer) {
        buffer.append("{\"editor\":");
        quoteJSONString(editor, buffer);
        
        Color color = getEditorColor(editor);
        
        buffer.append(",\"bg\":\"");
        buffer.append(AWTUtil.toHexString(color));
        
        buffer.append("\",\"fg\":\"");
        buffer.append(AWTUtil.toHexString(color.darker()));

        buffer.append("\",\"date\":");
        buffer.append(Long.toString(date.getTime()));

        buffer.append(",\"text\":");
        quoteJSONString(text, buffer);

        int n = replies.size();
        if (n > 0) {
            buffer.append(",\"replies\":[");
            for (int i = 0; i < n; ++i) {
                RemarkInfo reply = replies.get(i);
                if (i > 0) {
                    buffer.append(",");
                }
                reply.toJSON(buffer);
            }
            buffer.append(']');
        }

        buffer.append('}');
    }

    /**
     * Escapes quote, backslash, slash and the named control characters with their JSON short
     * forms.
     */
    public void quoteJSONString(String string, StringBuilder buffer) {
        buffer.append('"');
        
        int n = string.length();
        for (int i = 0; i < n; ++i) {
            char ch = string.charAt(i);
            
            switch (ch) {
            case '"' :
                buffer.append("\\\"");
                break;
            case '\\':
                buffer.append("\\\\");
                break;
            case '/' : // Legal escape in JSON.
                buffer.append("\\/");
                break;
            case '\b':
                buffer.append("\\b");
                break;
            case '\f':
                buffer.append("\\f");
                break;
            case '\n':
                buffer.append("\\n");
                break;
            case '\r':
                buffer.append("\\r");
                break;
            case '\t':
                buffer.append("\\t");
                break;
            default:
                if (!Character.isISOControl(ch)) {
                    buffer.append(ch);
                }
                break;
            }
        }
        
        buffer.append('"');
    }
    
    /**
     * The one-element array is both the cache slot for the id and the lock shared by the getter
     * and the setter.
     */
    private static final String[] currentEditorId = new String[1];

    /** @exclude */
    public static String getCurrentEditorId(CommandEnv env) {
        // The id is computed once and reused until setCurrentEditorId changes it. The "lockOwner"
        // preference is cut at '@' only when '@' is neither the first nor the last character, so
        // "user@host" gives "user" but "@host" is kept whole.
        synchronized (currentEditorId) {
            if (currentEditorId[0] == null) {
                String id = null;
                
                String lockOwner = env.getUserPreferences().getString(
                    "lockOwner", null);
                if (lockOwner != null) {
                    int pos = lockOwner.indexOf('@');
                    if (pos > 0 && pos < lockOwner.length()-1) {
                        lockOwner = lockOwner.substring(0, pos);
                    }
                    id = lockOwner;
                }
                
                // Falls back to the trimmed "user.name" system property, then to "(unknown)", so
                // the result is never null or blank.
                if (id == null || (id = id.trim()).length() == 0) {
                    id = env.getSystemProperty("user.name");
                    if (id == null || (id = id.trim()).length() == 0) {
                        id = "(unknown)";
                    }
                }
                
                currentEditorId[0] = id;
            }
            
            return currentEditorId[0];
        }
    }

    /** @exclude */
    public static void setCurrentEditorId(String id) {
        // Collapses whitespace; a null or blank id stores null, which makes the next
        // getCurrentEditorId recompute the id from preferences.
        synchronized (currentEditorId) {
            if (id != null) {
                id = XMLText.collapseWhiteSpace(id);
                if (id.length() == 0) {
                    id = null;
                }
            }
            currentEditorId[0] = id;            
        }
    }

    /**
     * Formats in GMT with a literal 'Z', matching the date line of the remark text form and the
     * revision headers.
     */
    private static final SimpleDateFormat DATE_FORMAT = 
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        DATE_FORMAT.setTimeZone(gmt);
        // With lenient parsing off, out-of-range fields such as month 13 fail instead of rolling
        // into the next year.
        DATE_FORMAT.setLenient(false);
    }
    
    public static Date parseDate(String dateStr) {
        Date date = null;
        try {
            date = DATE_FORMAT.parse(dateStr);
        } catch (ParseException x) {
        }
        return date;
    }

    public static String formatDate(Date date) {
        return DATE_FORMAT.format(date);
    }

    /**
     * Filled once at class load from a RandomColor seeded with 0L; getEditorColor indexes into it.
     */
    private static final Color[] EDIT_COLORS = new Color[20];
    static {
        RandomColor rand = new RandomColor(0L);
        for (int i = 0; i < EDIT_COLORS.length; ++i) {
            EDIT_COLORS[i] = rand.nextColor(0.25F, 0.95F);
        }
    }
    
    /**
     * Returns the first one or two characters, or "??" when the name is null or empty.
     */
    public static String getEditorInitials(String editor) {
        if (editor != null && editor.length() != 0) {
            return editor.substring(0, Math.min(2, editor.length()));
        } else {
            return "??";
        }
    }
    
    /**
     * Maps the name's hash onto indexes 0 to 19. Negating Integer.MIN_VALUE leaves it negative, so
     * Math.abs after % is still needed: MIN_VALUE % 20 is -8, which gives index 8. A hash of -45
     * becomes 45, and 45 % 20 gives index 5.
     */
    public static Color getEditorColor(String editor) {
        if (editor != null && editor.length() != 0) {
            int hash = editor.hashCode();
            if (hash < 0) {
                hash = -hash;
            }
            return EDIT_COLORS[Math.abs(hash % EDIT_COLORS.length)];
        } else {
            return Color.lightGray;
        }
    }

    /**
     * Writes a bold heading and then a styled pre block. The heading states the age in days,
     * hours, minutes or seconds, whichever is the largest unit of at least 1. An elapsed 90
     * minutes gives 0 days and 1 hour, so the "remarkHoursAgo" message is used with 1.
     */
    public static void toHTML(String editor, 
        Color bgColor, Date date, String text, int maxTextLength,
        int wrapWidth, StringBuilder buffer) {
        
        String logo = null;
        
        long now = System.currentTimeMillis();
        long elapsed = now - date.getTime();
        if (elapsed >= 0L) {
            long days = TimeUnit.DAYS.convert(elapsed, TimeUnit.MILLISECONDS);
            if (days >= 1L) {
                if (days < 15L) {
                    logo = Msg.msg("remarkDaysAgo", editor, Long.valueOf(days));
                }
            } else {
                long hours = TimeUnit.HOURS.convert(elapsed, TimeUnit.MILLISECONDS);
                if (hours >= 1L) {
                    logo = Msg.msg("remarkHoursAgo", editor, Long.valueOf(hours));
                } else {
                    long minutes = TimeUnit.MINUTES.convert(elapsed, TimeUnit.MILLISECONDS);
                    if (minutes >= 1L) {
                        logo = Msg.msg("remarkMinutesAgo", 
                            editor, Long.valueOf(minutes));
                    } else {
                        long seconds = TimeUnit.SECONDS.convert(elapsed, TimeUnit.MILLISECONDS);
                        if (seconds >= 1L) {
                            logo = Msg.msg("remarkSecondsAgo", 
                                editor, Long.valueOf(seconds));
                        } else {
                            logo = Msg.msg("remarkNow", editor);
                        }
                    }
                }
            }
        }

        buffer.append("<b>");
        // Dates 15 or more days old, and dates in the future, leave logo null and get an absolute
        // short date-time in the default locale instead.
        if (logo == null) {
            DateFormat fmt = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT);
            logo = Msg.msg("remarkBy", fmt.format(date), editor);
        }
        // Non-breaking spaces keep the heading on a single line.
        XMLText.escapeXML(logo.replace(' ', '\u00A0'), buffer);
        buffer.append("</b>\n");

        buffer.append("<pre ");
        buffer.append("style='font-family: inherit;");
        buffer.append(" background-color: ");
        buffer.append(AWTUtil.toHexString(bgColor));
        buffer.append("; border-color: ");
        buffer.append(AWTUtil.toHexString(bgColor.darker()));
        buffer.append("; color: black;'>");
        
        // Keeps maxTextLength-1 characters plus an ellipsis, so the result is exactly
        // maxTextLength characters; a limit of 10 keeps 9 characters plus "…".
        if (text.length() > maxTextLength) {
            text = text.substring(0, maxTextLength-1) + "\u2026";
        }
        
        String[] lines = StringUtil.split(text, '\n');
        
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            
            if (i > 0) {
                buffer.append('\n');
            }
            
            // Whitespace-only lines add nothing, but the newline before them is still written, so
            // blank lines survive.
            if (line.trim().length() > 0) {
                wrapHTMLLine(line, wrapWidth, buffer);
            }
        }
        
        buffer.append("</pre>");
    }    
    
    /**
     * A line longer than wrapWidth is word-wrapped, and each soft break is marked with "↩" before
     * the newline. Every piece is XML-escaped.
     */
    public static void wrapHTMLLine(String line, int wrapWidth, 
        StringBuilder buffer) {
        
        if (line.length() > wrapWidth) {
            String[] wrapped = StringUtil.wordWrap(line, wrapWidth);
            
            for (int i = 0; i < wrapped.length; ++i) {
                if (i > 0) {
                    buffer.append("\u21a9\n");
                }
                XMLText.escapeXML(wrapped[i], buffer);
            }
        } else {
            XMLText.escapeXML(line, buffer);
        }
    }
}
