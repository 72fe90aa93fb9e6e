/*
 * Decides which URIs a client may read or write by matching them against a list of base directory
 * entries. An instance comes from a preset ("~", "-", "+"), a ';'-separated directory list or a
 * JSON file, through parse and load. The private constructor keeps the entries in declared order
 * and also a longest-URI-first copy in sortedEntries. getPermissions normalizes a URI, lowercases
 * its path and returns the flags of the first sorted entry whose protocol, authority and path
 * prefix match. applyClientProperties derives an instance in which ~(name) placeholders in entry
 * paths, usernames and passwords are replaced by substituteProps with client-supplied values.
 */
package com.obdelio.xmleditsrv.server;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Defines a list of authorized <em>base</em> URIs (after normalization) { uri1,
 * uri2, ..., uriN } and determines for any given URI whether it
 * "belongs" to this list and, if it does, the permissions defined for the
 * nearest enclosing base URI.
 *<p>
 * Example: given the list { "a/b/c/", "a/b/" }, a URI belongs to the list
 * if and only if it is "inside" a/b/c/ or a/b/.
 * <ul>
 * <li>a: no (false).
 * <li>a/b: no (false).
 * <li>a/b/d/: yes ("belongs" to a/b/).
 * <li>a/b/d/foo.txt: yes ("belongs" to a/b/).
 * <li>a/b/c/d/: yes ("belongs" to a/b/c/).
 * <li>a/b/c/d/foo.txt: yes ("belongs" to a/b/c/).
 * <li>a/b/c/d/f/g/h/: yes ("belongs" to a/b/c/).
 * </ul>
 */
final class FileAccess {
    /**
     * One authorized base URI with its label, read-only flag and optional connection settings;
     * protocol, authority and a lowercased path are precomputed from uri so that matches can
     * compare them directly.
     */
    public static final class Entry implements Comparable<Entry> {
        // ---------------------------------------------------------------------
        // Fields initialized from JSON file
        // ---------------------------------------------------------------------

        public final String label;
        /**
         * parse and load both produce a uri ending with '/', which makes the prefix test in
         * matches stop at directory boundaries, e.g. /a/b/ does not admit /a/bc/.
         */
        public final URI uri;
        /**
         * When true, getPermissions grants MAY_READ instead of MAY_READ_WRITE.
         */
        public final boolean readonly;
        /**
         * prompt and scheme are carried unchanged into substituted entries by
         * applyClientProperties.
         */
        public final String prompt;
        public final String scheme;
        /**
         * username and password may hold ~(name) placeholders, which applyClientProperties
         * replaces with client property values.
         */
        public final String username;
        public final String password;

        // ---------------------------------------------------------------------
        // Fields derived from field uri
        // ---------------------------------------------------------------------

        public final String protocol;
        public final String authority;
        /**
         * Lowercased, so the prefix test in matches ignores case in paths while the protocol is
         * compared exactly.
         */
        public final String path;

        // uri must end with '/'
        public Entry(
            String label,
            URI uri,
            boolean readonly,
            String prompt,
            String scheme,
            String username,
            String password)
        {
            this.label = label;
            this.uri = uri;
            this.readonly = readonly;
            this.prompt = prompt;
            this.scheme = scheme;
            this.username = username;
            this.password = password;

            this.protocol = uri.getScheme();

            String authority = uri.getAuthority();

            // The trim runs for any non-null authority, so a non-empty authority is also stored
            // trimmed.
            if ((authority == null ||
                (authority = authority.trim()).length() == 0) &&
                "file".equals(protocol))
            {
                authority = "localhost";
            }

            this.authority = authority;

            //---

            this.path = uri.getPath().toLowerCase();
        }

        /**
         * Protocols must be equal, the authority is normalized as in the constructor and compared
         * with ObjectUtil.equals, and path must start with this.path. Callers must pass an already
         * lowercased path, as getPermissions does; a null path never matches.
         */
        public boolean matches(
            String protocol, String authority, String path)
        {
            if (this.protocol.equals(protocol))
            {
                if ((authority == null ||
                     (authority = authority.trim()).length() == 0) &&
                    "file".equals(protocol))
                {
                    authority = "localhost";
                }

                if (ObjectUtil.equals(this.authority, authority))
                {
                    // For example, entry path /a/b/ matches /a/b/ itself and /a/b/d/foo.txt, but
                    // not /a/b.
                    return (path != null) && path.startsWith(this.path);
                }
            }

            return false;
        }

        @Override
        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("FileAccess.Entry[");

            buffer.append("label=\"");
            buffer.append(label);
            buffer.append("\", ");

            buffer.append("protocol=");
            buffer.append(protocol);
            buffer.append(", ");

            buffer.append("authority=");
            buffer.append(authority);
            buffer.append(", ");

            buffer.append("path=");
            buffer.append(path);

            buffer.append(']');

            return buffer.toString();
        }

        // For sorting. Longest base URI first.
        @Override
        public int compareTo(Entry other)
        {
            // A longer ASCII form sorts first and equal lengths compare as 0; because Arrays.sort
            // on objects is stable, such entries keep their declared order.
            String us = this.uri.toASCIIString();
            String them = other.uri.toASCIIString();

            return them.length() - us.length();
        }
    }

    /**
     * Shared empty array, used for NONE and as the toArray argument in load.
     */
    private static final Entry[] NO_ENTRIES = new Entry[0];

    // Permission flags returned by getPermissions.
    public static final int MAY_READ = 0x01;
    public static final int MAY_WRITE = 0x02;
    public static final int MAY_READ_WRITE = MAY_READ | MAY_WRITE; // 3

    // Elements of array entries are ordered in the exact same order as
    // they were specified.
    public final Entry[] entries;

    // Elements of array sortedEntries are ordered longest base URI first,
    // so that the first matching entry is the nearest enclosing one.
    public final Entry[] sortedEntries;

    /**
     * getPermissions returns 0 for this instance without parsing the URI.
     */
    public static final FileAccess NONE = new FileAccess(NO_ENTRIES); // -

    /**
     * One read-write entry per file system root, or NONE when File.listRoots gives nothing.
     */
    public static final FileAccess ANY; // +

    /**
     * A single read-write entry for the user's home directory, or NONE when SystemUtil.homeDir
     * returns null.
     */
    public static final FileAccess HOME; // ~

    static {
        FileAccess access = NONE;

        File[] roots = File.listRoots();
        int n;

        if (roots != null && (n = roots.length) > 0) {
            Entry[] entries = new Entry[n];

            for (int i = 0; i < n; ++i) {
                File root = roots[i];

                String volume;

                // With a single root the label is a generic computer message; on Windows each root
                // is labeled by its volume, and elsewhere by a drive message numbered from 1.
                if (n == 1) {
                    // computer
                    volume = Msg.msg("FA.computer");
                } else if (SystemUtil.IS_WINDOWS) {
                    volume = FileUtil.getVolume(root);
                } else {
                    volume = Msg.msg("FA.drive", Integer.toString(1+i));
                }

                entries[i] =
                    new Entry(volume,
                              FileUtil.fileToURI(root),
                              false, // readonly
                              null, null, null, null);
            }

            access = new FileAccess(entries);
        }

        ANY = access;

        //---

        access = NONE;

        File home = SystemUtil.homeDir();

        if (home != null) {
            access =
                new FileAccess(
                     new Entry[] {
                         new Entry(Msg.msg("FA.home"),
                                   FileUtil.fileToURI(home),
                                   false, // readonly
                                   null, null, null, null)
                     });
        }

        HOME = access;
    }

    // Strings allowed: "~" (user's home directory), "-" (nothing is
    // authorized), "+" (anything is authorized), the path of a JSON file
    // or a ';'-separated list of directories, each optionally followed by
    // ":ro" and by "=label".
    // For example: "a/;b/c/:ro;d/=Documents".
    public static FileAccess parse(String str) throws RuntimeException
    {
        FileAccess access = null;

        if ("~".equals(str)) {
            access = HOME;
        } else if ("-".equals(str)) {
            access = NONE;
        } else if ("+".equals(str)) {
            access = ANY;
        } else {
            // str may be a file or a list of directories

            File file = new File(str).getAbsoluteFile();

            // An existing regular file takes precedence, so a path to a JSON file is never read as
            // a directory list.
            if (file.isFile()) {
                access = load(file);
            } else {
                String[] paths = StringUtil.split(str, ';');
                Entry[] entries;
                int n;

                if ((n = paths.length) > 0) {
                    entries = new Entry[n];

                    for (int i = 0; i < n; ++i) {
                        String spec = paths[i];

                        // Entries are separated by ';', not by
                        // File.pathSeparatorChar.

                        String label = null;

                        // The label follows the last '=' in the string.

                        int k = spec.lastIndexOf('=');

                        // k > 0 keeps a leading '=' and k+1 < length keeps a trailing '=' as part
                        // of the directory; e.g. "d/=Documents" gives the label Documents and the
                        // spec d/.
                        if (k > 0 && k+1 < spec.length()) {
                            label = spec.substring(k+1).trim();
                            spec = spec.substring(0, k).trim();
                        }

                        //---

                        boolean readonly = false;

                        // ":ro" is looked for only after the label has been removed, so the form
                        // is dir:ro=label; "b/c/:ro" gives a read-only b/c/.
                        if (spec.endsWith(":ro")) {
                            readonly = true;
                            spec = spec.substring(0, spec.length()-3).trim();
                        }

                        //---

                        // May contain backslashes (which are not escape
                        // characters) and unescaped SPC.

                        File dir = new File(spec).getAbsoluteFile();

                        // One missing directory makes the whole parse fail with a localized
                        // message.
                        if (!dir.isDirectory()) {
                            throw new RuntimeException(
                                Msg.msg("FA.notADir", spec));
                        }

                        // Without a label the directory's own name is used, e.g. Documents for
                        // /home/u/Documents.
                        if (label == null || label.length() == 0) {
                            label = dir.getName();
                        }

                        // isDirectory was checked above, so File.toURI ends this URI with '/', as
                        // Entry requires.
                        entries[i] =
                            new Entry(label,
                                      dir.toURI().normalize(), // URI
                                      readonly,
                                      null, null, null, null);
                    }

                    access = new FileAccess(entries);
                }
            }
        }

        return access;
    }

    /**
     * Reads a UTF-8 JSON array of objects with the keys label, uri, readonly, prompt, scheme,
     * username and password, giving one Entry per object. An unreadable file, a syntax error, an
     * empty array, a non-object element, a blank label or an unusable uri aborts with a
     * RuntimeException carrying a localized message.
     */
    public static FileAccess load(File file) throws RuntimeException
    {
        String content = null;
        try {
            content = FileUtil.loadString(file, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(
              Msg.msg("FA.cannotRead", file.getPath(), ThrowableUtil.reason(e)));
        }

        JsonArray array = null;

        try {
            array = JsonParser.array().from(content);
        } catch (JsonParserException e) {
            throw new RuntimeException(
                Msg.msg("FA.syntaxError", ThrowableUtil.reason(e)));
        }

        int n = array.size();

        if (n == 0) {
            throw new RuntimeException(
                Msg.msg("FA.syntaxError", "empty JSON array"));
        }

        //---

        ArrayList<Entry> entries = new ArrayList<Entry>();

        for (int i = 0; i < n; ++i) {
            JsonObject object = array.getObject(i);
            if (object == null) {
                throw new RuntimeException(
                    Msg.msg(
                        "FA.syntaxError",
                        "JSON array element #" + Integer.toString(i) +
                        " not a JSON object"));
            }

            //---

            String label = object.getString("label");

            // Whitespace runs in the label are collapsed before the emptiness check.
            if (label == null || (label=XMLText.collapseWhiteSpace(label)).length() == 0) {
                throw new RuntimeException(Msg.msg("FA.missingLabel"));
            }

            //---

            URI uri = null;

            String spec = object.getString("uri");

            if (spec != null && (spec=spec.trim()).length() > 0) {
                // A missing trailing '/' is added, so "file:/a/b" is treated as the directory
                // file:/a/b/.
                if (!spec.endsWith("/")) {
                    spec = spec + "/";
                }

                try {
                    uri = new URI(spec).normalize();

                    String us = uri.getScheme();

                    String path;

                    // The URI needs a scheme, a path starting with '/' and either an authority or
                    // the file scheme; e.g. "docs/" has no scheme and is rejected.
                    if (us != null &&
                        (uri.getAuthority() != null || "file".equals(us)) &&
                        (path = uri.getPath()) != null && path.startsWith("/")) {
                        // okay. uri is accepted as is.
                    } else {
                        uri = null;
                    }
                } catch (URISyntaxException e) {
                }
            }

            // A syntax error and a rejected form both end here.
            if (uri == null) {
                throw new RuntimeException(
                    Msg.msg("FA.missingOrInvalidURI",
                            (spec == null ? "" : spec)));
            }

            //---

            boolean readonly = object.getBoolean("readonly", Boolean.FALSE);

            String prompt = object.getString("prompt");

            String scheme = object.getString("scheme");
            String username = object.getString("username");
            String password = object.getString("password");

            //---

            entries.add(new Entry(label,
                                  uri,
                                  readonly,
                                  prompt,
                                  scheme, username, password));
        }

        //---

        return new FileAccess(entries.toArray(NO_ENTRIES));
    }

    /**
     * entries is stored as given. sortedEntries shares that array when there are zero or one
     * entries and is a sorted clone otherwise, so the declared order in entries is left as it was.
     */
    private FileAccess(Entry[] entries)
    {
        this.entries = entries;

        Entry[] sortedEntries = entries;

        if (sortedEntries.length > 1) {
            sortedEntries = entries.clone();
            Arrays.sort(sortedEntries);
        }

        this.sortedEntries = sortedEntries;
    }

    // Returns this object when nothing needs to be substituted, otherwise a
    // new FileAccess object.
    public FileAccess applyClientProperties(Map<String, String> props)
    {
        // NONE and ANY are returned unchanged without scanning their entries.
        if (this == NONE || this == ANY) {
            return this;
        }

        //

        Entry[] substitutedEntries = null;

        // The substituted entries are put at the exact same indices as the
        // original entries.

        for (int i = entries.length-1; i >= 0; --i) {
            // Only entries whose path contains "~(" are substituted.

            Entry entry = entries[i];

            // entry.path is lowercased, but "~(" has no case, so the test gives the same result as
            // on the original path.
            if (entry.path.indexOf("~(") < 0) {
                continue;
            }

            // Substitution works on the decoded path in its original case, e.g. /srv/~(user)/ with
            // user=ann becomes /srv/ann/.
            String substitutedPath = substituteProps(entry.uri.getPath(),
                                                     props);
            // When no placeholder resolved, the paths are equal ignoring case, and the entry is
            // kept as is along with its username and password.
            if (substitutedPath.equalsIgnoreCase(entry.path)) {
                continue;
            }

            URI substitutedURI = null;

            try {
                // The multi-argument URI constructor quotes characters that are illegal in a path,
                // so substituted values containing spaces still form a URI.
                substitutedURI =
                    new URI(entry.uri.getScheme(),
                            entry.uri.getAuthority(),
                            substitutedPath,
                            null, null);
            } catch (URISyntaxException e) {
            }

            if (substitutedURI == null) {
                // Weird. Should never happen.
                continue;
            }

            //---

            String substitutedUsername = entry.username;

            if (substitutedUsername != null &&
                substitutedUsername.indexOf("~(") >= 0)
            {
                substitutedUsername =
                    substituteProps(substitutedUsername, props);
            }

            String substitutedPassword = entry.password;

            if (substitutedPassword != null &&
                substitutedPassword.indexOf("~(") >= 0)
            {
                substitutedPassword =
                    substituteProps(substitutedPassword, props);
            }

            //---

            Entry substitutedEntry =
                new Entry(entry.label,
                          substitutedURI,
                          entry.readonly,
                          entry.prompt,
                          entry.scheme,
                          substitutedUsername,
                          substitutedPassword);

            // The array is cloned only on the first substitution, so the other entries keep their
            // objects and their indices.
            if (substitutedEntries == null) {
                substitutedEntries = entries.clone();
            }

            substitutedEntries[i] = substitutedEntry;
        }

        //---

        return (substitutedEntries == null)?
               this :
               new FileAccess(substitutedEntries);
    }

    /**
     * Replaces each ~(name) whose trimmed name is a key of props with its value and copies all
     * other text literally. State 0 copies characters, state 1 follows a '~' and state 2 follows
     * "~(". An empty or unknown name leaves the text in place: with props {x=1}, "a~(x)b" gives
     * "a1b", "~(y)" stays "~(y)" and "~()" stays "~()".
     */
    public static String substituteProps(
        String str,
        Map<String,String> props)
    {
        // A simple FSA.

        StringBuilder buffer = new StringBuilder();
        int state = 0;
        int n = str.length();

        for (int i = 0; i < n; ++i) {
            char ch = str.charAt(i);

            switch (state) {
            default: // 0
                if (ch == '~') {
                    state = 1;
                } else {
                    buffer.append(ch);
                }
                break;

            case 1:
                if (ch == '(') {
                    state = 2;
                } else {
                    buffer.append('~');
                    buffer.append(ch);
                    state = 0;
                }
                break;

            case 2:
                {
                    boolean substituted = false;

                    // ch is the first character of the name, so end > i requires at least one
                    // character before ')'.
                    int end = str.indexOf(')', i);
                    if (end > i) {
                        String name = str.substring(i, end).trim();

                        if (name.length() > 0) {
                            String value = props.get(name);
                            if (value != null) {
                                buffer.append(value);
                                // i is then moved to the ')' and the loop's ++i steps past it.
                                substituted = true;

                                // Skip the closing ')'.
                                i = end;
                            }
                        }
                    }

                    // Only "~(" and ch are emitted here; state 0 copies the rest of the name on
                    // the following iterations.
                    if (!substituted) {
                        // Leave the text as is.
                        buffer.append("~(");
                        buffer.append(ch);
                    }

                    state = 0;
                }
                break;
            }
        }

        // Without this, a string ending in "~" or "~(" would lose those pending characters.
        switch (state) {
        case 1:
            buffer.append('~');
            break;
        case 2:
            buffer.append("~(");
            break;
        }

        //---

        return buffer.toString();
    }

    /**
     * Returns MAY_READ, MAY_READ_WRITE or 0 for a URI string; null, blank or unparsable input
     * gives 0.
     */
    public int getPermissions(String uri)
    {
        if (this == NONE) {
            return 0;
        }

        URI uriref = null;

        String spec;
        if (uri != null && (spec = uri.trim()).length() > 0) {
            try {
                // The second URI drops any query and fragment; e.g. file:/a/%2E%2E/b is unchanged
                // by the first normalize and then becomes file:/b.
                uriref = new URI(spec).normalize();
                // Percent-encoded segments are decoded, then normalized again.
                uriref = new URI(uriref.getScheme(), uriref.getAuthority(),
                                 uriref.getPath(), null, null).normalize();
            } catch (URISyntaxException e) {
            }
        }

        if (uriref == null) {
            return 0;
        }

        //

        String protocol = uriref.getScheme();

        String authority = uriref.getAuthority();
        // Same localhost rule as the Entry constructor, so both sides compare equal.
        if ((authority == null || (authority = authority.trim()).length() == 0) &&
            "file".equals(protocol))
        {
            authority = "localhost";
        }

        String path = uriref.getPath();
        if (path != null) {
            // Lowercased to match Entry.path.
            path = path.toLowerCase();
        }

        //

        for (Entry entry : sortedEntries) {
            // sortedEntries is longest first, so the first match is the nearest enclosing base.
            // With a read-only /a/b/c/ and a writable /a/b/, /a/b/c/d.txt gives MAY_READ and
            // /a/b/d.txt gives MAY_READ_WRITE.
            if (entry.matches(protocol, authority, path)) {
                return entry.readonly ? MAY_READ : MAY_READ_WRITE;
            }
        }

        return 0;
    }
}
