/*
 * Parses a RELAX NG schema, in XML or compact syntax, with RNGOM into a tree of digested patterns,
 * which Converter then turns into Pattern objects for an RNGSchema. Errors from the SAX handler,
 * from thrown exceptions and from conversion all go into one list that each load clears first;
 * load returns null whenever that list is non-empty. Every schema builder handed to the parser is
 * wrapped by keepComments, so compact-syntax comments have a list to go into. Converter memoizes
 * defines, elements and attributes and converts element contents from a work list, so recursion
 * through elements terminates. It also gathers documentation and element namespaces, and rereads
 * the source file to find the declared prefixes.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.XMLUtil;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import com.thaiopensource.datatype.xsd.DatatypeLibraryFactoryImpl;

import org.kohsuke.rngom.ast.builder.BuildException;
import org.kohsuke.rngom.ast.builder.IncludedGrammar;
import org.kohsuke.rngom.ast.builder.SchemaBuilder;
import org.kohsuke.rngom.ast.builder.Scope;
import org.kohsuke.rngom.ast.om.ParsedPattern;
import org.kohsuke.rngom.digested.*;
import org.kohsuke.rngom.dt.builtin.BuiltinDatatypeLibraryFactory;
import org.kohsuke.rngom.nc.NameClassWalker;
import org.kohsuke.rngom.parse.IllegalSchemaException;
import org.kohsuke.rngom.parse.Parseable;
import org.kohsuke.rngom.parse.compact.CompactParseable;
import org.kohsuke.rngom.parse.xml.SAXParseable;
import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeBuilder;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeLibrary;
import org.relaxng.datatype.DatatypeLibraryFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;

/**
 * Loads RELAX NG schemas, in XML or compact syntax, as {@link RNGSchema}s.
 */
public final class RNGSchemaLoader
{
    /** The namespace of a:documentation and a:defaultValue. */
    public static final String ANNOTATIONS_NS =
        "http://relaxng.org/ns/compatibility/annotations/1.0";

    /**
     * Resolves the built-in library itself and delegates other library URIs to the XML Schema
     * datatype factory; one instance is shared by all loaders.
     */
    private static final DatatypeLibraryFactory DATATYPE_LIBRARIES =
        new BuiltinDatatypeLibraryFactory(new DatatypeLibraryFactoryImpl());

    /**
     * Errors of the current or latest load; load clears them first, so each call replaces the
     * previous results.
     */
    private final List<LoadError> errors = new ArrayList<LoadError>();

    /**
     * Loads the schema at url; returns null, the errors telling why ({@link #getLoadErrors}),
     * if it cannot be loaded. encoding, used by the compact syntax only, may be null.
     */
    public RNGSchema load(URL url, boolean compactSyntax, String encoding)
    {
        errors.clear();

        // Built from the system ID, so the parser opens the URL itself and resolves relative
        // includes against it.
        InputSource input = new InputSource(url.toExternalForm());
        if (encoding != null) {
            input.setEncoding(encoding);
        }
        // Warnings are dropped, while errors and fatal errors are both recorded; parsing may go on
        // after an error, so the list is checked once the parse returns.
        ErrorHandler handler = new DefaultHandler() {
            public void warning(SAXParseException e) {
            }
            public void error(SAXParseException e) {
                errors.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE, e));
            }
            public void fatalError(SAXParseException e) {
                error(e);
            }
        };
        // The included compact schemas are parsed with the same builder.
        Parseable parseable = compactSyntax ? new CompactParseable(input, handler) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            public ParsedPattern parseInclude(String uri, SchemaBuilder f, IncludedGrammar g,
                                              String ns)
                throws BuildException, IllegalSchemaException {
                // Each included or external schema gets its own builder, which also needs the
                // comment-list wrapper.
                return super.parseInclude(uri, keepComments(f), g, ns);
            }
            @SuppressWarnings({"rawtypes", "unchecked"})
            public ParsedPattern parseExternal(String uri, SchemaBuilder f, Scope s, String ns)
                throws BuildException, IllegalSchemaException {
                return super.parseExternal(uri, keepComments(f), s, ns);
            }
        } : new SAXParseable(input, handler);

        try {
            DPattern parsed = parseable.parse(keepComments(new DSchemaBuilderImpl()));
            // Conversion runs only when the parser reported nothing; errors without an exception
            // lead to the null result below.
            if (errors.isEmpty()) {
                return new Converter(url, compactSyntax, encoding).convert(parsed);
            }
        } catch (Exception e) {
            // The exception's message is recorded only when the handler recorded nothing, so the
            // same problem is not reported twice.
            if (errors.isEmpty()) {
                error(url, null, e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns builder, its comment lists made (those of DSchemaBuilderImpl are null, which fails
     * on the comments of the compact syntax).
     */
    @SuppressWarnings("unchecked")
    private static <P extends ParsedPattern> SchemaBuilder<?, P, ?, ?, ?, ?>
    keepComments(final SchemaBuilder<?, P, ?, ?, ?, ?> builder)
    {
        // CommentListImpl is not public, so its constructor is opened by reflection; failure
        // becomes an IllegalStateException.
        final Constructor<?> commentList;
        try {
            commentList = Class.forName("org.kohsuke.rngom.digested.CommentListImpl")
                .getDeclaredConstructor();
            commentList.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return (SchemaBuilder<?, P, ?, ?, ?, ?>) Proxy.newProxyInstance(
            RNGSchemaLoader.class.getClassLoader(), new Class<?>[] {SchemaBuilder.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                    // Only makeCommentList is intercepted, returning a new list each time; every
                    // other call goes to the wrapped builder.
                    if (method.getName().equals("makeCommentList")) {
                        return commentList.newInstance();
                    }
                    try {
                        return method.invoke(builder, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper so that the builder's own exceptions,
                        // such as BuildException, reach the parser unchanged.
                        throw e.getCause();
                    }
                }
            });
    }

    /**
     * The errors of the last load.
     */
    public LoadError[] getLoadErrors()
    {
        return errors.toArray(new LoadError[errors.size()]);
    }

    /**
     * Without a locator the error carries only the URL, with -1 for line and column; with a
     * locator it takes the position from a SAXParseException.
     */
    private void error(URL url, Locator locator, String message)
    {
        if (locator == null) {
            errors.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE, url, -1, -1, null,
                                         message));
        } else {
            errors.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE,
                new SAXParseException(message, locator)));
        }
    }

    /**
     * Text of the a:documentation annotations, null if none.
     */
    static String getDocumentation(DAnnotation annotation)
    {
        if (annotation == null) {
            return null;
        }
        // Joins the trimmed text of each a:documentation child with newlines and ignores other
        // annotation children; e.g. "A " and "B" give "A\nB", and only empty documentation gives
        // null.
        StringBuilder buffer = new StringBuilder();
        for (org.w3c.dom.Element e : annotation.getChildren()) {
            if (ANNOTATIONS_NS.equals(e.getNamespaceURI()) &&
                "documentation".equals(e.getLocalName())) {
                if (buffer.length() > 0) {
                    buffer.append('\n');
                }
                buffer.append(e.getTextContent().trim());
            }
        }
        return (buffer.length() == 0) ? null : buffer.toString();
    }

    /**
     * Converts the parsed schema to patterns.
     */
    private final class Converter implements DPatternVisitor<Pattern>
    {
        private final URL url;
        private final boolean compactSyntax;
        private final String encoding;
        /**
         * Keyed by identity on digested elements, attributes and defines, so each one reached by
         * several paths maps to one shared Pattern.
         */
        private final Map<Object, Pattern> converted = new IdentityHashMap<Object, Pattern>();
        /**
         * Defines now being expanded; finding one here again means a reference cycle with no
         * element in between.
         */
        private final Set<DDefine> converting = new LinkedHashSet<DDefine>();
        /**
         * Elements whose Pattern exists but whose content is not converted yet.
         */
        private final List<DElementPattern> pending = new ArrayList<DElementPattern>();
        private final List<Pattern.ElementPattern> elements =
            new ArrayList<Pattern.ElementPattern>();
        private final Set<Namespace> namespaces = new LinkedHashSet<Namespace>();
        /**
         * Documentation of the innermost define being expanded, inherited by elements that have
         * none of their own.
         */
        private String defineDocumentation;

        Converter(URL url, boolean compactSyntax, String encoding)
        {
            this.url = url;
            this.compactSyntax = compactSyntax;
            this.encoding = encoding;
        }

        RNGSchema convert(DPattern parsed)
        {
            Pattern start = parsed.accept(this);
            // Indexed loop, because converting one element's content can append more pending
            // elements; it ends once no new element is found.
            for (int i = 0; i < pending.size(); ++i) {
                DElementPattern e = pending.get(i);
                Pattern.ElementPattern ep = (Pattern.ElementPattern) converted.get(e);
                ep.content = e.getChild().accept(this);
            }
            // Conversion errors such as bad references or datatypes also make the load fail.
            if (!errors.isEmpty()) {
                return null;
            }
            return new RNGSchema(url, start,
                elements.toArray(new Pattern.ElementPattern[elements.size()]),
                namespaces.toArray(new Namespace[namespaces.size()]),
                declaredPrefixes());
        }

        private NameClassImpl nameClass(org.kohsuke.rngom.nc.NameClass nc, boolean attribute)
        {
            // Only element names add target namespaces; attribute names are ignored.
            if (!attribute) {
                nc.accept(new NameClassWalker() {
                    public Void visitName(QName name) {
                        namespaces.add(Namespace.get(name.getNamespaceURI()));
                        return null;
                    }
                    public Void visitNsName(String ns) {
                        namespaces.add(Namespace.get(ns));
                        return null;
                    }
                });
            }
            return new NameClassImpl(nc, attribute);
        }

        public Pattern onElement(DElementPattern e)
        {
            Pattern p = converted.get(e);
            if (p == null) {
                Pattern.ElementPattern ep =
                    new Pattern.ElementPattern(nameClass(e.getName(), false));
                String doc = getDocumentation(e.getAnnotation());
                // The element's own documentation wins; otherwise the enclosing define's is used,
                // which applies only while that define is being expanded.
                ep.documentation = (doc != null) ? doc : defineDocumentation;
                converted.put(e, ep);
                // Content is converted later by convert, after this pattern is registered, so an
                // element that refers to itself resolves to this same object.
                pending.add(e);
                elements.add(ep);
                p = ep;
            }
            return p;
        }

        public Pattern onAttribute(DAttributePattern a)
        {
            Pattern p = converted.get(a);
            if (p == null) {
                DAnnotation.Attribute defaultValue = a.getAnnotation() == null ? null :
                    a.getAnnotation().getAttribute(ANNOTATIONS_NS, "defaultValue");
                // The a:defaultValue annotation becomes the attribute's default value, and the
                // attribute's content is converted right away.
                Pattern.AttributePattern ap = new Pattern.AttributePattern(
                    nameClass(a.getName(), true), a.getChild().accept(this),
                    (defaultValue == null) ? null : defaultValue.getValue());
                ap.documentation = getDocumentation(a.getAnnotation());
                converted.put(a, ap);
                p = ap;
            }
            return p;
        }

        public Pattern onRef(DRefPattern r)
        {
            DDefine define = r.getTarget();
            Pattern p = converted.get(define);
            if (p != null) {
                return p;
            }
            // A define with no pattern, or one already being expanded (e.g. a = b, b = a), is
            // reported and made NOT_ALLOWED; recursion through an element never gets here, since
            // element content is deferred.
            if (define.getPattern() == null || !converting.add(define)) {
                error(url, r.getLocation(), Msg.msg("badReference", define.getName()));
                return Pattern.NOT_ALLOWED;
            }
            // Saved and restored so that a define's documentation applies only while its own body
            // is expanded.
            String outerDocumentation = defineDocumentation;
            defineDocumentation = getDocumentation(define.getAnnotation());
            p = define.getPattern().accept(this);
            defineDocumentation = outerDocumentation;
            // Removed from the cycle set before memoizing, so later references reuse the result.
            converting.remove(define);
            converted.put(define, p);
            return p;
        }

        public Pattern onGrammar(DGrammarPattern g)
        {
            // A grammar without a start pattern matches nothing.
            return (g.getStart() == null) ? Pattern.NOT_ALLOWED : g.getStart().accept(this);
        }

        public Pattern onChoice(DChoicePattern c)
        {
            // NOT_ALLOWED is the neutral start for a choice, as EMPTY is for group and interleave,
            // so a pattern with no children yields that start value.
            Pattern p = Pattern.NOT_ALLOWED;
            for (DPattern child : c) {
                p = Pattern.choice(p, child.accept(this));
            }
            return p;
        }

        public Pattern onGroup(DGroupPattern g)
        {
            Pattern p = Pattern.EMPTY;
            for (DPattern child : g) {
                p = Pattern.group(p, child.accept(this));
            }
            return p;
        }

        public Pattern onInterleave(DInterleavePattern i)
        {
            Pattern p = Pattern.EMPTY;
            for (DPattern child : i) {
                p = Pattern.interleave(p, child.accept(this));
            }
            return p;
        }

        public Pattern onMixed(DMixedPattern m)
        {
            // Mixed content is its content interleaved with text.
            return Pattern.interleave(m.getChild().accept(this), Pattern.TEXT);
        }

        public Pattern onOneOrMore(DOneOrMorePattern p)
        {
            return Pattern.oneOrMore(p.getChild().accept(this));
        }

        public Pattern onZeroOrMore(DZeroOrMorePattern p)
        {
            // zeroOrMore is built as a choice between oneOrMore and empty, and optional as a
            // choice between the pattern and empty.
            return Pattern.choice(Pattern.oneOrMore(p.getChild().accept(this)),
                                  Pattern.EMPTY);
        }

        public Pattern onOptional(DOptionalPattern p)
        {
            return Pattern.choice(p.getChild().accept(this), Pattern.EMPTY);
        }

        public Pattern onList(DListPattern l)
        {
            // The list's content goes in the last slot, which RNGDataType.of reads as the list
            // field and then types as a plain string.
            return new Pattern.DataPattern(RNGDataType.STRING, null, null, null,
                                           l.getChild().accept(this));
        }

        public Pattern onEmpty(DEmptyPattern p)
        {
            return Pattern.EMPTY;
        }

        public Pattern onNotAllowed(DNotAllowedPattern p)
        {
            return Pattern.NOT_ALLOWED;
        }

        public Pattern onText(DTextPattern p)
        {
            return Pattern.TEXT;
        }

        public Pattern onData(DDataPattern d)
        {
            DatatypeBuilder builder = builder(d.getDatatypeLibrary(), d.getType(), d);
            // builder has already recorded why the library or type is unknown.
            if (builder == null) {
                return Pattern.NOT_ALLOWED;
            }
            try {
                // Parameters must be added before createDatatype; an invalid one throws
                // DatatypeException, which is recorded below.
                for (DDataPattern.Param param : d.getParams()) {
                    builder.addParameter(param.getName(), param.getValue(),
                                         param.getContext());
                }
                Datatype datatype = builder.createDatatype();
                Pattern except = (d.getExcept() == null) ? null : d.getExcept().accept(this);
                return new Pattern.DataPattern(
                    RNGDataType.create(datatype, d.getType(), null), null, null, except, null);
            } catch (DatatypeException e) {
                error(url, d.getLocation(), e.getMessage());
                return Pattern.NOT_ALLOWED;
            }
        }

        public Pattern onValue(DValuePattern v)
        {
            DatatypeBuilder builder = builder(v.getDatatypeLibrary(), v.getType(), v);
            if (builder == null) {
                return Pattern.NOT_ALLOWED;
            }
            try {
                Datatype datatype = builder.createDatatype();
                // The value is parsed at load time in the schema's own context; null means it is
                // invalid for the type and is reported as such.
                Object value = datatype.createValue(v.getValue(), v.getContext());
                if (value == null) {
                    error(url, v.getLocation(),
                          Msg.msg("invalidValue", v.getValue(), v.getType()));
                    return Pattern.NOT_ALLOWED;
                }
                // Keeps both the parsed value and the source string; RNGDataType.of builds
                // enumerations from the string.
                return new Pattern.DataPattern(RNGDataType.create(datatype, v.getType(), null),
                                               value, v.getValue(), null, null);
            } catch (DatatypeException e) {
                error(url, v.getLocation(), e.getMessage());
                return Pattern.NOT_ALLOWED;
            }
        }

        /**
         * An unknown library and an unknown type in a known library are reported with different
         * messages; either way the result is null.
         */
        private DatatypeBuilder builder(String library, String type, DPattern p)
        {
            DatatypeLibrary lib = DATATYPE_LIBRARIES.createDatatypeLibrary(library);
            if (lib == null) {
                error(url, p.getLocation(), Msg.msg("unknownDatatypeLibrary", library));
                return null;
            }
            try {
                return lib.createDatatypeBuilder(type);
            } catch (DatatypeException e) {
                error(url, p.getLocation(), Msg.msg("unknownDatatype", type, library));
                return null;
            }
        }

        /**
         * The prefixes declared at the top of the schema.
         */
        private PrefixEntry[] declaredPrefixes()
        {
            // Rereads the source file, because the digested tree does not keep the prefix
            // declarations.
            final List<PrefixEntry> list = new ArrayList<PrefixEntry>();
            try (InputStream in = url.openStream()) {
                if (compactSyntax) {
                    Reader reader = new InputStreamReader(in,
                        (encoding == null) ? "UTF-8" : encoding);
                    StringBuilder text = new StringBuilder();
                    char[] chars = new char[4096];
                    int count;
                    while ((count = reader.read(chars)) > 0) {
                        text.append(chars, 0, count);
                    }
                    // Matches lines such as namespace a = "uri" or default namespace a = "uri";
                    // default namespace = "uri" has no prefix and is skipped.
                    Matcher m = java.util.regex.Pattern.compile(
                        "(?m)^\\s*(?:default\\s+)?namespace\\s+([\\w.-]+)\\s*=\\s*\"([^\"]*)\"")
                        .matcher(text);
                    while (m.find()) {
                        list.add(new PrefixEntry(m.group(1), Namespace.get(m.group(2))));
                    }
                } else {
                    // Collects the prefix mappings reported before the first start tag, i.e. those
                    // on the root element, skipping the default prefix and any prefix bound to the
                    // RELAX NG namespace.
                    XMLUtil.newSAXParser().parse(in, new DefaultHandler() {
                        public void startPrefixMapping(String prefix, String uri) {
                            if (prefix.length() > 0 && !uri.equals(Namespace.RNG.uri)) {
                                list.add(new PrefixEntry(prefix, Namespace.get(uri)));
                            }
                        }
                        public void startElement(String uri, String localName, String qName,
                                                 Attributes attributes)
                            throws SAXException {
                            // Stops the parse at the first element, since no more prefixes are
                            // needed; the exception is swallowed below.
                            throw new SAXException("done");
                        }
                    });
                }
            } catch (Exception ignored) {
                // The prefixes are found before the end.
            }
            // Returns whatever was gathered, even when reading failed partway.
            return list.toArray(new PrefixEntry[list.size()]);
        }
    }
}
