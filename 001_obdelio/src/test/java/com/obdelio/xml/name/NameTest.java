/*
 * Checks that Name and Namespace give one shared instance per value, even when many threads ask at
 * once, and that names read back from their {uri}local text form. PrefixPreferences is tested too:
 * it maps prefixes to namespaces both ways when parsing and formatting qualified names, and it
 * refuses conflicting entries.
 */
package com.obdelio.xml.name;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class NameTest {
    @Test
    void namesAndNamespacesAreInternedAcrossThreads() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Callable<Name>> jobs = new ArrayList<Callable<Name>>();
        // There are 64 jobs on 8 threads, and new String gives equal but distinct string objects,
        // so any shared result must come from interning, not from shared literals.
        for (int i = 0; i < 64; ++i) {
            jobs.add(() -> Name.get(Namespace.get(new String("urn:test:interned")),
                                    new String("para")));
        }
        Name first = null;
        for (Future<Name> result : pool.invokeAll(jobs)) {
            if (first == null) {
                first = result.get();
            }
            // assertSame compares identity, so every thread must have received the very same Name
            // object.
            assertSame(first, result.get());
        }
        pool.shutdown();

        assertSame(Namespace.XML, Namespace.get("http://www.w3.org/XML/1998/namespace"));
        assertSame(Name.XML_LANG, Name.get(Namespace.XML, "lang"));
        assertSame(Name.ID, Name.get("id"));
    }

    @Test
    void textFormRoundTrips() {
        Name html = Name.get(Namespace.XHTML, "p");
        assertEquals("{http://www.w3.org/1999/xhtml}p", html.toString());
        assertSame(html, Name.fromString(html.toString()));
        assertSame(Name.XML_SPACE, Name.fromString("xml:space"));
        assertSame(Name.CLASS, Name.fromString("class"));
        // A local name starting with a digit, or a missing closing brace, makes fromString return
        // null.
        assertNull(Name.fromString("{urn:x}1bad"));
        assertNull(Name.fromString("{urn:x"));
    }

    @Test
    void qualifiedNamesAreResolvedAndFormattedThroughPrefixes() {
        PrefixPreferences prefs = new PrefixPreferences(new PrefixEntry[] {
            new PrefixEntry("", Namespace.XHTML), new PrefixEntry("svg", Namespace.SVG)
        }, true);

        // The entry with prefix "" acts as the default namespace: with false, an unprefixed "p"
        // takes it; with true, it stays in no namespace.
        assertSame(Name.get(Namespace.SVG, "rect"), Name.parse("svg:rect", true, prefs));
        assertSame(Name.get(Namespace.XHTML, "p"), Name.parse("p", false, prefs));
        assertSame(Name.get("p"), Name.parse("p", true, prefs));
        // An unknown prefix, or a name with two colons, gives null.
        assertNull(Name.parse("foo:p", false, prefs));
        assertNull(Name.parse("a:b:c", false, prefs));

        Name p = Name.get(Namespace.XHTML, "p");
        // With false, p is written bare through the default namespace; with true it comes out in
        // the same brace form as toString, while a prefixed namespace still uses its prefix.
        assertEquals("p", p.format(false, prefs));
        assertEquals(p.toString(), p.format(true, prefs));
        assertEquals("svg:rect", Name.get(Namespace.SVG, "rect").format(true, prefs));
    }

    @Test
    void prefixPreferencesRefuseConflictsAndKeepTheFirstPrefix() {
        PrefixPreferences prefs = new PrefixPreferences();
        Namespace a = Namespace.get("urn:test:a");
        Namespace b = Namespace.get("urn:test:b");

        // add returns the entry, and a second prefix for the same namespace returns that existing
        // entry; a prefix already taken, one starting with xml, and the empty prefix are all
        // refused with null.
        PrefixEntry entry = prefs.add(a, "p");
        assertSame(a, prefs.prefixToNamespace("p"));
        assertSame(entry, prefs.add(a, "q"));
        assertNull(prefs.add(b, "p"));
        assertNull(prefs.add(b, "xmlfoo"));
        assertNull(prefs.add(b, ""));
        assertArrayEquals(new String[] {"p"}, prefs.namespaceToPrefixes(a));

        // The default namespace is set here instead of through add, and toString lists it first,
        // one declaration per line.
        prefs.setDefaultNamespace(b);
        assertEquals("xmlns=\"urn:test:b\"\nxmlns:p=\"urn:test:a\"", prefs.toString());
        prefs.remove(b);
        assertNull(prefs.prefixToNamespace(""));
    }
}
