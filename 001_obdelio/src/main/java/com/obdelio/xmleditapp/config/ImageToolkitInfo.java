/*
 * Holds a list of external image toolkit definitions, each kept under a unique name, and converts
 * them to and from configuration XML. Each call to load parses one toolkit element (name, optional
 * description, converter children) and stores the result through putToolkit. parseConverter and
 * parseFormat build each converter's input and output formats and pick the shell command for the
 * running platform. save walks the same list to write imageToolkit elements back, and
 * registerToolkits passes every stored toolkit to ImageToolkits in list order.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.Base16;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.imagetoolkit.ExternalImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//-----------------------------------------------------------------------

public final class ImageToolkitInfo extends Info {
    //--------------------------------------------------------------------

    private ArrayList<ExternalImageToolkit> imageToolkits =
        new ArrayList<ExternalImageToolkit>();

    public static final Name DESCRIPTION_ELEMENT = Name.get(
        Namespace.CONFIGURATION, "description");
    public static final Name CONVERTER_ELEMENT = Name.get(
        Namespace.CONFIGURATION, "converter");
    public static final Name INPUT_ELEMENT = Name.get(
        Namespace.CONFIGURATION, "input");
    public static final Name OUTPUT_ELEMENT = Name.get(
        Namespace.CONFIGURATION, "output");
    public static final Name SHELL_ELEMENT = Name.get(
        Namespace.CONFIGURATION, "shell");

    public static final Name COMMAND_ATTRIBUTE = Name.get(
        Namespace.NONE, "command");

    // Format.

    public static final Name EXTENSIONS_ATTRIBUTE = Name.get(
        Namespace.NONE, "extensions");
    public static final Name MIME_TYPES_ATTRIBUTE = Name.get(
        Namespace.NONE, "mimeTypes");
    public static final Name MAGIC_STRINGS_ATTRIBUTE = Name.get(
        Namespace.NONE, "magicStrings");
    public static final Name MAGIC_NUMBERS_ATTRIBUTE = Name.get(
        Namespace.NONE, "magicNumbers");
    public static final Name ROOT_NAMES_ATTRIBUTE = Name.get(
        Namespace.NONE, "rootNames");

    /**
     * Accepts a word, a slash, then word characters or any of "-+."; for example "image/svg+xml"
     * matches, while "image" or "image/" do not.
     */
    private static final Pattern MIME_TYPE_REGEX = Pattern.compile(
        "\\w+/[-+.\\w]+");

    //--------------------------------------------------------------------

    public ImageToolkitInfo() {
        // A null array means the instance starts with no toolkits.
        this(null);
    }

    public ImageToolkitInfo(ExternalImageToolkit[] imageToolkits) {
        super();

        if (imageToolkits != null) {
            for (ExternalImageToolkit imageToolkit : imageToolkits) {
                // Adding through putToolkit means that if the array holds two toolkits with the
                // same name, only the later one is kept.
                putToolkit(imageToolkit);
            }
        }
    }

    public ImageToolkitInfo copy() {
        // The copy gets its own list, but it holds the same toolkit objects, so only the list
        // membership is independent.
        return new ImageToolkitInfo(getToolkits());
    }

    //--------------------------------------------------------------------

    public void putToolkit(ExternalImageToolkit imageToolkit) {
        final String name = imageToolkit.getName();

        // Replace any existing toolkit having the same name.

        for (int i = 0, n = imageToolkits.size(); i < n; ++i) {
            ExternalImageToolkit existing = imageToolkits.get(i);

            // The list is only added to here, so names stay unique and at most one match can
            // exist, which is why the loop stops at the first one.
            if (existing.getName().equals(name)) {
                // The replaced toolkit is removed and the new one is appended, so a redefinition
                // moves to the end of the list, and that changes the order used by save and
                // registerToolkits.
                imageToolkits.remove(i);
                break;
            }
        }

        imageToolkits.add(imageToolkit);
    }

    public ExternalImageToolkit[] getToolkits() {
        // Returns a new array each time, so changing it does not affect the stored list.
        ExternalImageToolkit[] result =
            new ExternalImageToolkit[imageToolkits.size()];
        imageToolkits.toArray(result);
        return result;
    }

    public void registerToolkits() {
        for (ExternalImageToolkit imageToolkit : imageToolkits) {
            ImageToolkits.register(imageToolkit);
        }
    }

    //--------------------------------------------------------------------

    public boolean load(Element root, LoadContext loadContext,
                        List<LoadError> errors) {
        // A missing or empty name attribute fails the whole element before any child is read.
        String name = root.getTokenAttribute(NAME_ATTRIBUTE, null);

        if (name == null || name.length() == 0) {
            LoadError.add(errors, root, "missingOrInvalidAttribute", "name");
            return false;
        }

        String description = null;
        ArrayList converterList = new ArrayList();

        for (Node child = root.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            // Text, comments and other non-element children are skipped.
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element element = (Element) child;
            Name name2 = element.getName();

            // Names are compared with == against the constants, as object identity.
            if (name2 == CONVERTER_ELEMENT) {
                ExternalImageToolkit.Converter converter =
                    parseConverter(element, errors);
                if (converter == null) {
                    // parseConverter has already recorded the error, so the first bad converter
                    // aborts the whole toolkit.
                    return false;
                }

                converterList.add(converter);
            } else if (name2 == DESCRIPTION_ELEMENT) {
                String v = element.getText();

                if (v == null) {
                    LoadError.add(errors, element, "invalidElement",
                                  "description");
                    return false;
                }

                // If several description elements appear, the last one wins.
                description = v;
            } else {
                // Any child other than converter or description is rejected, and nothing is
                // stored.
                LoadError.add(errors, element, "unknownElement",
                              name2.localPart);
                return false;
            }
        }

        // At least one converter element is required, even though all of them may be dropped
        // below.
        if (converterList.size() == 0) {
            LoadError.add(errors, root, "invalidElement", root.getLocalName());
            return false;
        }

        // When commandTemplate is empty, the "converter" element is ignored.

        for (Iterator i = converterList.iterator(); i.hasNext(); ) {
            ExternalImageToolkit.Converter converter =
                (ExternalImageToolkit.Converter) i.next();
            // The template is empty only when parseConverter found no shell whose platform matches
            // the running system, because blank commands are rejected there.
            if (converter.commandTemplate.length() == 0) {
                i.remove();
            }
        }

        int n = converterList.size();
        if (n == 0) {
            // Succeeds without storing anything when no converter applies to this platform, so an
            // existing toolkit with the same name is kept rather than replaced.
            return true;
        }
        ExternalImageToolkit.Converter[] converters =
            new ExternalImageToolkit.Converter[n];
        converterList.toArray(converters);

        // Replaces any stored toolkit of the same name, and records the element's base URL with
        // it.
        putToolkit(new ExternalImageToolkit(name, description,
                                            converters, root.getBaseURL()));
        return true;
    }

    /**
     * Returns null after adding a LoadError when the element is invalid, and otherwise a converter
     * whose command may be empty.
     */
    private static final ExternalImageToolkit.Converter parseConverter(
        Element root, List<LoadError> errors) {

        ExternalImageToolkit.Format input = null;
        ExternalImageToolkit.Format output = null;
        // Flat list of pairs: an even index holds a command and the next odd index holds its
        // platform.
        ArrayList commandAndPlatforms = new ArrayList();

        for (Node child = root.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element element = (Element) child;
            Name name2 = element.getName();

            if (name2 == INPUT_ELEMENT || name2 == OUTPUT_ELEMENT) {
                ExternalImageToolkit.Format format =
                    parseFormat(element, errors);
                if (format == null) {
                    return null;
                }

                if (name2 == INPUT_ELEMENT) {
                    input = format;
                } else {
                    output = format;
                }
            } else if (name2 == SHELL_ELEMENT) {
                // Selection of a "shell" element is restricted to
                // the current platform.

                String command = element.getAttribute(COMMAND_ATTRIBUTE);
                // A blank or whitespace-only command is treated the same as a missing one.
                if (command != null) {
                    command = command.trim();
                    if (command.length() == 0) {
                        command = null;
                    }
                }

                // An empty platform means the shell has no platform attribute, and it then matches
                // every system.
                String platform = "";

                if (element.hasAttribute(PLATFORM_ATTRIBUTE)) {
                    platform = element.getTokenAttribute(PLATFORM_ATTRIBUTE,
                                                         null);
                    if (platform != null &&
                        !StringList.contains(PLATFORM_ATTRIBUTE_VALUES,
                                             platform)) {
                        // A platform attribute that is present but not a token, or not in
                        // PLATFORM_ATTRIBUTE_VALUES, becomes null and is reported below.
                        platform = null;
                    }
                }

                if (command == null || platform == null) {
                    LoadError.add(errors, element, "invalidElement", "shell");
                    return null;
                }

                commandAndPlatforms.add(command);
                commandAndPlatforms.add(platform);
            } else {
                LoadError.add(errors, element, "unknownElement",
                              name2.localPart);
                return null;
            }
        }

        int n = commandAndPlatforms.size();

        // Input, output and at least one shell are all required; a repeated input or output
        // element simply overwrites the earlier one.
        if (input == null || output == null || n == 0) {
            LoadError.add(errors, root, "invalidElement", root.getLocalName());
            return null;
        }

        String command = "";

        // The first pair in document order that fits the running system wins. For example, shells
        // (A, "windows") then (B, no platform) give A on Windows and B elsewhere. Because "unix"
        // also matches Mac OS, a generic shell should come after the specific ones.
        for (int i = 0; i < n; i += 2) {
            String platform = (String) commandAndPlatforms.get(i+1);

            if (platform.length() == 0 ||
                ("windows".equalsIgnoreCase(platform) &&
                 SystemUtil.IS_WINDOWS) ||
                ("unix".equalsIgnoreCase(platform) &&
                 !SystemUtil.IS_WINDOWS) ||
                ("mac".equalsIgnoreCase(platform) &&
                 SystemUtil.IS_MAC_OS) ||
                ("genericunix".equalsIgnoreCase(platform) &&
                 SystemUtil.IS_GENERIC_UNIX)) {
                command = (String) commandAndPlatforms.get(i);
                break;
            }
        }

        // The command stays "" when no pair matched, and load then drops this converter.
        return new ExternalImageToolkit.Converter(input, output, command);
    }

    private static final ExternalImageToolkit.Format parseFormat(
        Element root, List<LoadError> errors) {

        String[] extensions = root.getListAttribute(EXTENSIONS_ATTRIBUTE,
                                                    null);
        // The extensions attribute is required and must list at least one value.
        if (extensions == null || extensions.length == 0) {
            LoadError.add(errors, root, "missingOrInvalidAttribute",
                          "extensions");
            return null;
        }

        String[] mimeTypes = root.getListAttribute(MIME_TYPES_ATTRIBUTE, null);
        if (mimeTypes != null && mimeTypes.length > 0) {
            // One matcher is reused for every type through reset.
            Matcher mr = MIME_TYPE_REGEX.matcher("");

            for (String mimeType : mimeTypes) {
                mr.reset(mimeType);
                if (!mr.matches()) {
                    // An invalid MIME type is recorded as an error, but parsing continues and the
                    // list is passed on unchanged.
                    LoadError.add(errors, root, "invalidAttribute2",
                                  "mimeTypes", Msg.msg("notAMIMEType", mimeType));
                }
            }
        }

        ArrayList magicNumberList = new ArrayList();

        String[] magicStrings = root.getListAttribute(MAGIC_STRINGS_ATTRIBUTE,
                                                      null);
        if (magicStrings != null && magicStrings.length > 0) {
            for (String magicString : magicStrings) {
                int length = magicString.length();
                byte[] magicNumber = new byte[length];

                for (int i = 0; i < length; ++i) {
                    char c = magicString.charAt(i);

                    // Each character below 0x80 becomes one byte, so "GIF8" yields four bytes, one
                    // per character.
                    if (c < 0x80) {
                        magicNumber[i] = (byte) c;
                    } else {
                        // A single non-ASCII character rejects the entire format.
                        magicNumber = null;
                        break;
                    }
                }

                if (magicNumber == null) {
                    LoadError.add(errors, root, "invalidAttribute",
                                  "magicStrings");
                    return null;
                }

                // Magic strings and magic numbers share one list, with strings first, so they are
                // indistinguishable afterwards.
                magicNumberList.add(magicNumber);
            }
        }

        String[] magicNumbers = root.getListAttribute(MAGIC_NUMBERS_ATTRIBUTE,
                                                      null);
        if (magicNumbers != null && magicNumbers.length > 0) {
            for (String magicNumber : magicNumbers) {
                byte[] mn = Base16.decode(magicNumber);
                // A null decode result is treated as malformed, and it fails the format.
                if (mn == null) {
                    LoadError.add(errors, root, "invalidAttribute",
                                  "magicNumbers");
                    return null;
                }

                magicNumberList.add(mn);
            }
        }

        ArrayList rootQNameList = new ArrayList();

        String[] rootQNames = root.getListAttribute(ROOT_NAMES_ATTRIBUTE,
                                                    null);
        if (rootQNames != null && rootQNames.length > 0) {
            for (String rootQName : rootQNames) {
                // The element itself is passed so that prefixes in each qualified name can be
                // resolved against its in-scope namespaces.
                Name qname = Name.parse(rootQName, false, root);
                if (qname == null) {
                    LoadError.add(errors, root, "invalidAttribute",
                                  "rootQNames");
                    return null;
                }

                rootQNameList.add(qname);
            }
        }

        // ---

        byte[][] magicNumbers2 = null;

        {
            int n = magicNumberList.size();
            // With no entries the array stays null rather than becoming empty; the same holds for
            // root names below.
            if (n > 0) {
                magicNumbers2 = new byte[n][];
                magicNumberList.toArray(magicNumbers2);
            }
        }

        Name[] rootQNames2 = null;

        {
            int n = rootQNameList.size();
            if (n > 0) {
                rootQNames2 = new Name[n];
                rootQNameList.toArray(rootQNames2);
            }
        }

        // mimeTypes is passed as read, so it is null when the attribute is absent.
        return new ExternalImageToolkit.Format(extensions, mimeTypes,
                                               magicNumbers2, rootQNames2);
    }

    //--------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes n2p, Element parent) {
        int n = imageToolkits.size();

        // With no toolkits, nothing is appended and false is returned.
        if (n == 0) {
            return false;
        }

        for (int i = 0; i < n; ++i) {
            ExternalImageToolkit imageToolkit = imageToolkits.get(i);
            Element root = new Element(Name.get(Namespace.CONFIGURATION,
                                                "imageToolkit"));
            parent.appendChild(root);

            root.putAttribute(NAME_ATTRIBUTE, imageToolkit.getName());

            String description = imageToolkit.getDescription();
            if (description != null) {
                Element element = new Element(DESCRIPTION_ELEMENT);
                root.appendChild(element);

                element.appendChild(new Text(description));
            }

            // Every converter is written; only the name, description and converters of the toolkit
            // are saved.
            for (ExternalImageToolkit.Converter converter :
                 imageToolkit.converters) {
                saveConverter(converter, n2p, root);
            }
        }

        return true;
    }

    private static final void saveConverter(
        ExternalImageToolkit.Converter converter,
        NamespaceToPrefixes n2p, Element parent) {

        Element root = new Element(CONVERTER_ELEMENT);
        parent.appendChild(root);

        saveFormat(converter.inputFormat, INPUT_ELEMENT, n2p, root);
        saveFormat(converter.outputFormat, OUTPUT_ELEMENT, n2p, root);

        Element element = new Element(SHELL_ELEMENT);
        root.appendChild(element);

        // Only the selected command template is written, with no platform attribute, so after
        // reloading this shell matches every platform.
        element.putAttribute(COMMAND_ATTRIBUTE, converter.commandTemplate);
    }

    private static final void saveFormat(ExternalImageToolkit.Format format,
                                         Name name, NamespaceToPrefixes n2p,
                                         Element parent) {
        Element root = new Element(name);
        parent.appendChild(root);

        // Extensions are always written, joined with single spaces; the other attributes below
        // appear only when non-empty.
        root.putAttribute(EXTENSIONS_ATTRIBUTE,
                          StringUtil.join(' ', format.extensions));

        if (format.mimeTypes.length > 0) {
            root.putAttribute(MIME_TYPES_ATTRIBUTE,
                              StringUtil.join(' ', format.mimeTypes));
        }

        if (format.magicNumbers.length > 0) {
            root.putAttribute(MAGIC_NUMBERS_ATTRIBUTE,
                              joinMagicNumbers(format.magicNumbers));
        }

        if (format.rootNames.length > 0) {
            StringBuilder sb = new StringBuilder();

            for (Name qname : format.rootNames) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                // Each root name is formatted with prefixes taken from n2p.
                sb.append(qname.format(true, n2p));
            }

            if (sb.length() > 0) {
                root.putAttribute(ROOT_NAMES_ATTRIBUTE, sb.toString());
            }
        }
    }

    /**
     * Encodes each byte array in Base16 and joins them with spaces, matching what load reads from
     * magicNumbers; values that came from magicStrings are therefore saved in this form.
     */
    private static final String joinMagicNumbers(byte[][] magicNumbers) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < magicNumbers.length; ++i) {
            byte[] magicNumber = magicNumbers[i];
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(Base16.encode(magicNumber));
        }

        return sb.toString();
    }
}
