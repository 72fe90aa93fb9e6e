/*
 * Models an installable editor add-on as described by an XML spec file ending in .xxe_addon, and
 * writes it back out as XML or as an XHTML page. The nested Loader is a SAX handler. loadAll scans
 * a directory for zip files and unzipped directories that each hold exactly one spec file. load
 * parses a spec, and startElement, characters and endElement fill one Addon per addon element into
 * a reused list that load then drains. Add-ons compare and hash by category, case-folded name,
 * version and required editor version, and ignore location and flags. Platform.match tests the
 * running JVM's os.name and os.arch system properties.
 */
package com.obdelio.xmleditapp.desktop.addon;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.util.XMLText;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.wxs.datatype.DateValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xmleditapp.base.ScanFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A XXE Desktop Add-on.
 */
public final class Addon implements Comparable<Addon> {

	/**
	 * Declaration order matters: compareTo sorts by ordinal, so UNKNOWN sorts first, and
	 * reordering the constants changes the sort order of add-ons.
	 */
	public enum Category {
		UNKNOWN,
		TRANSLATION,
		DICTIONARY,
		CONFIGURATION,
		FO_PROCESSOR_PLUGIN,
		IMAGE_TOOLKIT_PLUGIN,
		SPELL_CHECKER_PLUGIN,
		VIRTUAL_DRIVE_PLUGIN,
		DOCUMENT_FORMAT_PLUGIN,
		OTHER;

		/**
		 * Localized label looked up through Msg. UNKNOWN has no message key and falls through to
		 * the default.
		 */
		public String toString() {
			switch (this) {
			case TRANSLATION:
				return Msg.msg("addon.translation");
			case DICTIONARY:
				return Msg.msg("addon.dictionary");
			case CONFIGURATION:
				return Msg.msg("addon.configuration");
			case FO_PROCESSOR_PLUGIN:
				return Msg.msg("addon.foProcessorPlugin");
			case IMAGE_TOOLKIT_PLUGIN:
				return Msg.msg("addon.imageToolkitPlugin");
			case SPELL_CHECKER_PLUGIN:
				return Msg.msg("addon.spellCheckerPlugin");
			case VIRTUAL_DRIVE_PLUGIN:
				return Msg.msg("addon.virtualDrivePlugin");
			case DOCUMENT_FORMAT_PLUGIN:
				return Msg.msg("addon.documentFormatPlugin");
			case OTHER:
				return Msg.msg("addon.otherCategory");
			default:
				return "???";
			}
		}

		/**
		 * Local name of the element that the Loader maps to each constant and that toXML writes
		 * back. UNKNOWN yields null, but toXML skips UNKNOWN, so that null is never written.
		 */
		private String toTag() {
			switch (this) {
			case TRANSLATION:
				return "translation";
			case DICTIONARY:
				return "dictionary";
			case CONFIGURATION:
				return "configuration";
			case FO_PROCESSOR_PLUGIN:
				return "foProcessorPlugin";
			case IMAGE_TOOLKIT_PLUGIN:
				return "imageToolkitPlugin";
			case SPELL_CHECKER_PLUGIN:
				return "spellCheckerPlugin";
			case VIRTUAL_DRIVE_PLUGIN:
				return "virtualDrivePlugin";
			case DOCUMENT_FORMAT_PLUGIN:
				return "documentFormatPlugin";
			case OTHER:
				return "otherCategory";
			default:
				return null;
			}
		}
	}

	/**
	 * Platforms an add-on may target. toTag and fromTag make the constants double as spec element
	 * names.
	 */
	public enum PlatformType {
		WINDOWS,
		UNIX,
		MAC,
		MAC_INTEL,
		MAC_ARM,
		GENERIC_UNIX,
		LINUX,
		OTHER;

		/**
		 * Inverse of toTag; an unrecognized or null tag yields null. The Loader calls it only
		 * after finding the tag in PLATFORM_TYPE_TAGS, so it always gets a constant there.
		 */
		public static PlatformType fromTag(String tag) {
			if ("windows".equals(tag))
				return PlatformType.WINDOWS;
			else if ("unix".equals(tag))
				return PlatformType.UNIX;
			else if ("mac".equals(tag))
				return PlatformType.MAC;
			else if ("macIntel".equals(tag))
				return PlatformType.MAC_INTEL;
			else if ("macARM".equals(tag))
				return PlatformType.MAC_ARM;
			else if ("genericUnix".equals(tag))
				return PlatformType.GENERIC_UNIX;
			else if ("linux".equals(tag))
				return PlatformType.LINUX;
			else if ("otherPlatform".equals(tag))
				return PlatformType.OTHER;
			else
				return null;
		}

		/**
		 * MAC_INTEL and MAC_ARM share one message and pass the processor name as its argument.
		 */
		public String toString() {
			switch (this) {
			case WINDOWS:
				return Msg.msg("addon.windows");
			case UNIX:
				return Msg.msg("addon.unix");
			case MAC:
				return Msg.msg("addon.macos");
			case MAC_INTEL:
				return Msg.msg("addon.macosProcessor", "x86_64");
			case MAC_ARM:
				return Msg.msg("addon.macosProcessor", "arm64");
			case GENERIC_UNIX:
				return Msg.msg("addon.genericUnix");
			case LINUX:
				return Msg.msg("addon.linux");
			case OTHER:
				return Msg.msg("addon.otherPlatform");
			default:
				return "???";
			}
		}

		public String toTag() {
			switch (this) {
			case WINDOWS:
				return "windows";
			case UNIX:
				return "unix";
			case MAC:
				return "mac";
			case MAC_INTEL:
				return "macIntel";
			case MAC_ARM:
				return "macARM";
			case GENERIC_UNIX:
				return "genericUnix";
			case LINUX:
				return "linux";
			case OTHER:
				return "otherPlatform";
			default:
				return null;
			}
		}
	}

	/**
	 * Tag of each PlatformType, indexed by ordinal. The size is taken from OTHER's ordinal, so
	 * OTHER must stay the last constant or the static block below overflows the array.
	 */
	private static final String[] PLATFORM_TYPE_TAGS =
		new String[PlatformType.OTHER.ordinal() + 1];

	static {
		// values() returns constants in ordinal order, so i matches each constant's ordinal.
		int i = 0;
		for (PlatformType value : PlatformType.values())
			PLATFORM_TYPE_TAGS[i++] = value.toTag();
	}

	/**
	 * A platform on which the enclosing add-on may be installed.
	 */
	public static final class Platform {
		/**
		 * Selects which test match performs.
		 */
		public PlatformType type;

		/**
		 * Only when type == PlatformType.OTHER.
		 *
		 * <p> Compared case-insensitively to
		 * System.getProperty("os.name") or used as a case-insensitive
		 * regular expression matched against it.
		 */
		public String name;

		/**
		 * Only when type == PlatformType.OTHER.
		 */
		public boolean regexp;

		/**
		 * Only when type == PlatformType.OTHER && regexp == true.
		 */
		public Pattern pattern;

		/**
		 * Shell text from the spec's postInstallShell child, or null when absent. The Loader never
		 * stores it empty.
		 */
		public String postInstallShell;

		public Platform(PlatformType type) {
			this.type = type;
		}

		/**
		 * Is this Platform the one for which the enclosing addon is
		 * to be installed?
		 */
		public boolean match() {
			// Starts false, so an OTHER platform with os.name unset reports no match.
			boolean match = false;

			switch (type) {
			case WINDOWS:
				match = SystemUtil.IS_WINDOWS;
				break;

			case UNIX:
				match = SystemUtil.IS_UNIX;
				break;

			case MAC:
				match = SystemUtil.IS_MAC_OS;
				break;

			// Needs both a Mac OS and one of the listed x86 architecture names, compared ignoring
			// case.
			case MAC_INTEL:
				match = SystemUtil.IS_MAC_OS;
				if (match) {
					match = sysPropMatches(
						"os.arch", "amd64", "x86_64", "x86", "i386");
				}
				break;

			// Only os.arch aarch64, in any case, qualifies.
			case MAC_ARM:
				match = SystemUtil.IS_MAC_OS;
				if (match)
					match = sysPropMatches("os.arch", "aarch64");
				break;

			case GENERIC_UNIX:
				match = SystemUtil.IS_GENERIC_UNIX;
				break;

			// Narrows the generic Unix test to os.name equal to linux, ignoring case.
			case LINUX:
				match = SystemUtil.IS_GENERIC_UNIX;
				if (match)
					match = sysPropMatches("os.name", "linux");
				break;

			case OTHER:
				// When the name contains a slash, it is compared to
				// "os.name/os.arch" rather than to "os.name" alone.

				String os_name = System.getProperty("os.name");
				// Without os.name there is nothing to compare, so match stays false.
				if (os_name == null)
					break;

				// For a regexp platform the slash is looked for in the pattern source, which is
				// the same text as name because the Loader compiles the pattern from it.
				String name = regexp? pattern.toString() : this.name;
				int slash = name.indexOf('/');
				// A slash counts only with text on both sides. For 'Linux/aarch64' the slash is at
				// 5, so os.name gets '/' plus os.arch appended before comparing. '/x' or 'x/'
				// compare against os.name alone.
				if (0 < slash && slash + 1 < name.length()) {
					String os_arch = System.getProperty("os.arch");
					if (os_arch != null)
						os_name += '/' + os_arch;
				}

				// The pattern was compiled CASE_INSENSITIVE, and matches() requires the whole
				// string to match, so 'windows.*' matches 'Windows 10' but 'windows' does not.
				if (regexp)
					match = pattern.matcher(os_name).matches();
				else
					match = this.name.equalsIgnoreCase(os_name);
				break;
			}

			return match;
		}

		/**
		 * True when the property is set and equals any of values ignoring case. An unset property
		 * never matches.
		 */
		private static boolean sysPropMatches(String name, String ... values) {
			boolean match = false;

			String property = System.getProperty(name);
			if (property != null) {
				for (String value : values) {
					if (property.equalsIgnoreCase(value)) {
						match = true;
						break;
					}
				}
			}

			return match;
		}
	}

	/**
	 * One of the categories.
	 */
	public Category category = Category.UNKNOWN;

	/**
	 * Only when category == Category.OTHER.
	 */
	public String otherCategory;

	/**
	 * Short text describing the nature of the addon.
	 */
	public String name;

	/**
	 * Required by the Loader, and the third sort key in compareTo, where null is treated as
	 * MIN_VERSION_NUMBER.
	 */
	public VersionNumber version;

	/**
	 * Each item describes an absolutely essential dependency.
	 */
	public String[] requires;

	/**
	 * Each item describes a conflicting environment: behavior changing
	 * add-on which, if installed, must be removed for correct behavior
	 * of this add-on.
	 */
	public String[] excludes;

	/**
	 * Author(s) of this addon. Can be arbitrary (partial) information.
	 */
	public String author;

	/**
	 * Written by toXML as year-month-day followed by Z, in GMT. Shown by toXHTML in the default
	 * locale's short style.
	 */
	public Date date;

	/**
	 * Brief description of the purpose of this add-on. May contain XHTML
	 * markup.
	 */
	public String abstract_;

	/**
	 * Short documentation how this add-on works. May contain XHTML
	 * markup.
	 */
	public String documentation;

	/**
	 * Optional editor version the add-on needs. Together with xxeVersionPlus it is the last sort
	 * key in compareTo.
	 */
	public VersionNumber xxeVersion;

	/**
	 * True when xxeVersion was followed by "+".
	 */
	public boolean xxeVersionPlus;

	/**
	 * Null when the spec has no platforms element. Never empty when loaded, because an empty
	 * platforms element is rejected.
	 */
	public Platform[] platforms;

	/**
	 * Name of the .xxe_addon specification file.
	 *
	 * <p> Defined when this addon is loaded from an unzip directory or
	 * zip file.
	 */
	public String specFileName;

	/**
	 * Combination of the FLAG_* values below.
	 */
	public int flags;

	/**
	 * Bits combined into flags. None of them take part in equals, hashCode or compareTo.
	 */
	public static final int FLAG_USER_INSTALL = (1 << 0);

	public static final int FLAG_SYSTEM_INSTALL = (1 << 1);

	public static final int FLAG_CANNOT_REMOVE = (1 << 2);

	public static final int FLAG_IS_SYMLINK = (1 << 3);

	public static final int FLAG_IS_OBSOLETE = (1 << 4);

	public static final int FLAG_NOT_ALLOWED = (1 << 5);

	public static final int FLAG_IS_DUPLICATE = (1 << 6);

	public static final int FLAG_IS_UPGRADE = (1 << 7);

	public static final int FLAG_CANNOT_UPGRADE = (1 << 8);

	public static final int FLAG_REMOVE = (1 << 12);

	public static final int FLAG_ADD = (1 << 13);

	/**
	 * Set from the location attribute while parsing. The zip and unzip-directory loaders then
	 * replace it with the package's own URL. toXML writes it relative to a base when one is given.
	 */
	public URL location;

	@Override
	public boolean equals(Object obj) {
		// Equality means compareTo returns 0. It therefore ignores location, specFileName and
		// flags, and treats names case-insensitively.
		if (obj != null && obj instanceof Addon)
			return compareTo((Addon) obj) == 0;
		else
			return false;
	}

	/**
	 * Mixes the fields compareTo examines, with the name lowercased as there. A null version or
	 * xxeVersion contributes nothing, and xxeVersionPlus flips the low bit only when xxeVersion is
	 * set.
	 */
	public int hashCode() {
		int hash = category.hashCode();
		if (name != null)
			hash ^= name.toLowerCase().hashCode();
		if (version != null)
			hash ^= version.hashCode();
		if (xxeVersion != null) {
			hash ^= xxeVersion.hashCode();
			if (xxeVersionPlus)
				hash ^= 1;
		}
		return hash;
	}

	/**
	 * Does not take location, specFileName, or flags into account.
	 */
	public int compareTo(Addon other) {
		// Category decides first, by declaration order: TRANSLATION (1) against DICTIONARY (2)
		// gives -1.
		if (category != other.category)
			return category.ordinal() - other.category.ordinal();

		// A null name compares as the empty string, and names are lowercased, so 'Foo' and 'foo'
		// tie here.
		String this_name = name == null? "" : name.toLowerCase();
		String other_name = other.name == null ?
			"" : other.name.toLowerCase();
		if (!this_name.equals(other_name))
			return this_name.compareTo(other_name);

		// A missing version is treated as MIN_VERSION_NUMBER, so it sorts below any given version.
		if (!ObjectUtil.equals(version, other.version)) {
			VersionNumber this_version = (version == null)?
				VersionNumber.MIN_VERSION_NUMBER : version;
			VersionNumber other_version = (other.version == null)?
				VersionNumber.MIN_VERSION_NUMBER : other.version;

			return this_version.compareTo(other_version);
		}

		// Reached only when category, name and version tie, and only when the editor versions or
		// their plus flags differ.
		if (!ObjectUtil.equals(xxeVersion, other.xxeVersion) ||
		    xxeVersionPlus != other.xxeVersionPlus) {
			VersionNumber this_xxeVersion;
			boolean this_xxeVersionPlus;
			// A missing xxeVersion counts as the minimum with plus set, meaning any editor
			// version. It therefore sorts above an explicit minimum without plus.
			if (xxeVersion == null) {
				this_xxeVersion = VersionNumber.MIN_VERSION_NUMBER;
				this_xxeVersionPlus = true;
			} else {
				this_xxeVersion = xxeVersion;
				this_xxeVersionPlus = xxeVersionPlus;
			}

			VersionNumber other_xxeVersion;
			boolean other_xxeVersionPlus;
			if (other.xxeVersion == null) {
				other_xxeVersion = VersionNumber.MIN_VERSION_NUMBER;
				other_xxeVersionPlus = true;
			} else {
				other_xxeVersion = other.xxeVersion;
				other_xxeVersionPlus = other.xxeVersionPlus;
			}

			int diff = this_xxeVersion.compareTo(other_xxeVersion);
			// On equal numbers the plus form sorts after the plain one: 5.0+ against 5.0 gives 1 -
			// 0 = 1.
			if (diff == 0) {
				diff = (this_xxeVersionPlus? 1 : 0) -
					(other_xxeVersionPlus? 1 : 0);
			}
			return diff;
		}

		return 0;
	}

	/**
	 * Looser than equals: same category and case-insensitively equal name, whatever the versions,
	 * so two releases of one add-on match.
	 */
	public boolean isSameAddonAs(Addon other) {
		if (category != other.category)
			return false;
		return (name == null? "" : name.toLowerCase()).equals(
			(other.name == null? "" : other.name.toLowerCase()));
	}

	/**
	 * True when no author is given, or when the lowercased author text lacks the fixed name in the
	 * literal.
	 */
	public boolean isUserContributed() {
		return (author == null || author.toLowerCase().indexOf("obdelio") < 0);
	}

	/**
	 * Returns the standalone XML form built by toXML.
	 */
	public String toString() {
		return toXML();
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		toXML(true, buf);
		return buf.toString();
	}

	/**
	 * No base URL, so any location is written in absolute external form.
	 */
	public void toXML(boolean standalone, StringBuilder buf) {
		toXML(standalone, null, buf);
	}

	/**
	 * When URLBase is not null, location is written relative to it
	 * whenever possible.
	 */
	public void toXML(boolean standalone, URL URLBase, StringBuilder buf) {
		buf.append("<a:addon");
		if (standalone) {
			buf.append("\n  xmlns=\"http://www.w3.org/1999/xhtml\"");
			buf.append("\n  xmlns:html=\"http://www.w3.org/1999/xhtml\"");
			buf.append("\n  xmlns:a=\"http://www.obdelio.com/xmleditor/schema/addon\"");
		}

		String location_ = null;
		if (location != null) {
			// getRawRelativePath may return null when no relative path exists, and the absolute
			// external form is then used.
			if (URLBase != null)
				location_ = URLUtil.getRawRelativePath(location, URLBase);
			if (location_ == null)
				location_ = location.toExternalForm();

			buf.append("\n  location=");
			XMLText.quoteXML(location_, buf);
		}

		buf.append(">\n");

		// UNKNOWN has no tag, so no category element is written for it. otherCategory becomes the
		// name attribute of the tag.
		if (category != Category.UNKNOWN) {
			buf.append("\n  <a:category>\n");
			buf.append("    <a:");
			buf.append(category.toTag());
			if (otherCategory != null) {
				buf.append(" name=");
				XMLText.quoteXML(otherCategory, buf);
			}
			buf.append(" />\n");
			buf.append("  </a:category>\n");
		}

		if (name != null) {
			buf.append("\n  <a:name>");
			XMLText.escapeXML(name, buf);
			buf.append("</a:name>\n");
		}

		if (version != null) {
			buf.append("\n  <a:version>");
			buf.append(version);
			buf.append("</a:version>\n");
		}

		if (requires != null) {
			for (int i = 0; i < requires.length; ++i) {
				buf.append("\n  <a:requires>");
				XMLText.escapeXML(requires[i], buf);
				buf.append("</a:requires>\n");
			}
		}

		if (excludes != null) {
			for (int i = 0; i < excludes.length; ++i) {
				buf.append("\n  <a:excludes>");
				XMLText.escapeXML(excludes[i], buf);
				buf.append("</a:excludes>\n");
			}
		}

		// author, abstract_ and documentation are appended unescaped, because the Loader stores
		// them as escaped text with rebuilt XHTML tags, i.e. as ready markup.
		if (author != null) {
			buf.append("\n  <a:author>");
			buf.append(author);
			buf.append("</a:author>\n");
		}

		// Uses the shared GMT formatter, so the written day is the GMT day of the Date.
		if (date != null) {
			buf.append("\n  <a:date>");
			buf.append(dateFormat.format(date));
			buf.append("</a:date>\n");
		}

		if (abstract_ != null) {
			buf.append("\n  <a:abstract>");
			buf.append(abstract_);
			buf.append("</a:abstract>\n");
		}

		if (documentation != null) {
			buf.append("\n  <a:documentation>");
			buf.append(documentation);
			buf.append("</a:documentation>\n");
		}

		// The plus goes right after the number, matching the Loader, which strips a trailing +
		// before parsing.
		if (xxeVersion != null) {
			buf.append("\n  <a:xxeVersion>");
			buf.append(xxeVersion);
			if (xxeVersionPlus)
				buf.append('+');
			buf.append("</a:xxeVersion>\n");
		}

		if (platforms != null) {
			buf.append("\n  <a:platforms>\n");
			// An OTHER platform carries name and perhaps regexp attributes. A platform with
			// post-install text is written as start and end tags around a postInstallShell child,
			// otherwise as an empty element.
			for (Platform platform : platforms) {
				buf.append("    <a:");

				String tag = platform.type.toTag();
				buf.append(tag);
				if (platform.name != null) {
					buf.append(" name=");
					XMLText.quoteXML(platform.name, buf);
					if (platform.regexp)
						buf.append(" regexp=\"true\"");
				}

				if (platform.postInstallShell == null) {
					buf.append(" />\n");
				} else {
					buf.append(">\n");

					buf.append("      <a:postInstallShell>");
					XMLText.escapeXML(platform.postInstallShell, buf);
					buf.append("</a:postInstallShell>\n");

					buf.append("    </a:");
					buf.append(tag);
					buf.append(">\n");
				}
			}
			buf.append("  </a:platforms>\n");
		}

		buf.append("\n</a:addon>\n");
	}

	public static String toXML(Addon[] addons) {
		StringBuilder buf = new StringBuilder();
		toXML(addons, buf);
		return buf.toString();
	}

	public static void toXML(Addon[] addons, StringBuilder buf) {
		toXML(addons, null, buf);
	}

	/**
	 * Each add-on is written non-standalone inside one addons root that declares the namespaces
	 * once. The Loader requires a location attribute on every addon inside an addons root.
	 */
	public static void toXML(Addon[] addons, URL URLBase, StringBuilder buf) {
		buf.append("<a:addons xmlns=\"http://www.w3.org/1999/xhtml\"\n");
		buf.append("  xmlns:html=\"http://www.w3.org/1999/xhtml\"\n");
		buf.append("  xmlns:a=\"http://www.obdelio.com/xmleditor/schema/addon\">\n");

		// A newline separates consecutive add-ons.
		for (int i = 0; i < addons.length; ++i) {
			if (i > 0)
				buf.append('\n');
			addons[i].toXML(false, URLBase, buf);
		}

		buf.append("</a:addons>\n");
	}

	/**
	 * Null title and encoding: the title falls back to the add-on name, and no meta element is
	 * written.
	 */
	public String toXHTML() {
		return toXHTML((String) null, (String) null);
	}

	/**
	 * Builds a full XHTML page around the body content. A null title falls back to name, and a
	 * null encoding omits the Content-Type meta element.
	 */
	public String toXHTML(String title, String encoding) {
		StringBuilder buf = new StringBuilder();
		buf.append("<html>\n");
		buf.append("  <head>\n");
		if (encoding != null) {
			buf.append("    <meta http-equiv=\"Content-Type\"");

			buf.append(" content=\"text/html; charset=");
			buf.append(encoding);
			buf.append("\" />\n");
		}
		buf.append("    <title>");
		if (title == null)
			title = name;
		if (title != null)
			XMLText.escapeXML(title, buf);
		buf.append("</title>\n");
		buf.append("  </head>\n");
		buf.append("  <body text='black' bgcolor='white'>\n");

		toXHTML(buf);

		buf.append("  </body>\n");
		buf.append("</html>\n");

		return buf.toString();
	}

	/**
	 * Writes body content only. abstract_ and documentation go in as-is since they are already
	 * markup, followed by a table of label and value rows for each field that is set. Labels come
	 * from Msg and are escaped.
	 */
	public void toXHTML(StringBuilder buf) {
		if (abstract_ != null) {
			buf.append("    <p>");
			buf.append(abstract_);
			buf.append("</p>\n");
		}

		if (documentation != null) {
			buf.append("    <div>");
			buf.append(documentation);
			buf.append("</div>\n");
		}

		// The empty paragraph separates descriptive text from the table and is written only when
		// such text was written.
		if (abstract_ != null || documentation != null)
			buf.append("    <p></p>\n");

		buf.append("    <table border=\"0\">\n");

		if (category != Category.UNKNOWN) {
			buf.append("      <tr>\n");
			buf.append("        <th align=\"right\" valign=\"top\">");

			XMLText.escapeXML(Msg.msg("addon.category"), buf);
			buf.append("</th>\n");
			buf.append("        <td>");
			XMLText.escapeXML(category.toString(), buf);
			if (otherCategory != null) {
				buf.append(": ");
				XMLText.escapeXML(otherCategory, buf);
			}
			buf.append("</td>\n");
			buf.append("      </tr>\n");
		}

		if (name != null) {
			buf.append("      <tr>\n");
			buf.append("        <th align=\"right\" valign=\"top\">");

			XMLText.escapeXML(Msg.msg("addon.name"), buf);
			buf.append("</th>\n");
			buf.append("        <td>");
			XMLText.escapeXML(name, buf);
			buf.append("</td>\n");
			buf.append("      </tr>\n");
		}

		if (version != null) {
			buf.append("      <tr>\n");
			buf.append("        <th align=\"right\" valign=\"top\">");

			XMLText.escapeXML(Msg.msg("addon.version"), buf);
			buf.append("</th>\n");
			buf.append("        <td>");
			buf.append(version);
			buf.append("</td>\n");
			buf.append("      </tr>\n");
		}

		if (requires != null) {
			buf.append("      <tr>\n");
			buf.append("        <th align=\"right\" valign=\"top\">");

			XMLText.escapeXML(Msg.msg("addon.requires"), buf);
			buf.append("</th>\n");
			buf.append("        <td>");

			for (int i = 0; i < requires.length; ++i) {
				if (i > 0)
					buf.append("<br />\n");
				XMLText.escapeXML(requires[i], buf);
			}

			buf.append("</td>\n");
			buf.append("      </tr>\n");
		}

		if (excludes != null) {
			buf.append("      <tr>\n");
			buf.append("        <th align=\"right\" valign=\"top\">");

			XMLText.escapeXML(Msg.msg("addon.excludes"), buf);
			buf.append("</th>\n");
			buf.append("        <td>");

			for (int i = 0; i < excludes.length; ++i) {
				if (i > 0)
					buf.append("<br />\n");
				XMLText.escapeXML(excludes[i], buf);
			}

			buf.append("</td>\n");
			buf.append("      </tr>\n");
		}

		if (author != null) {
			buf.append("      <tr>\n");
			buf.append("        <th align=\"right\" valign=\"top\">");

			XMLText.escapeXML(Msg.msg("addon.author"), buf);
			buf.append("</th>\n");
			buf.append("        <td>");
			buf.append(author);
			buf.append("</td>\n");
			buf.append("      </tr>\n");
		}

		if (date != null) {
			buf.append("      <tr>\n");
			buf.append("        <th align=\"right\" valign=\"top\">");

			XMLText.escapeXML(Msg.msg("addon.date"), buf);
			buf.append("</th>\n");
			buf.append("        <td>");

			// Uses the JVM default locale and time zone, unlike the fixed GMT format used by
			// toXML, so the shown day can differ from the stored one.
			DateFormat displayDateFormat = DateFormat.getDateInstance(
				DateFormat.SHORT);
			buf.append(displayDateFormat.format(date));
			buf.append("</td>\n");
			buf.append("      </tr>\n");
		}

		if (xxeVersion != null) {
			buf.append("      <tr>\n");
			buf.append("        <th align=\"right\" valign=\"top\">");

			XMLText.escapeXML(Msg.msg("addon.xxeVersion"), buf);
			buf.append("</th>\n");
			buf.append("        <td>");
			buf.append(xxeVersion);
			if (xxeVersionPlus)
				buf.append('+');
			buf.append("</td>\n");
			buf.append("      </tr>\n");
		}

		if (platforms != null) {
			buf.append("      <tr>\n");
			buf.append("        <th align=\"right\" valign=\"top\">");

			XMLText.escapeXML(Msg.msg("addon.platforms"), buf);
			buf.append("</th>\n");
			buf.append("        <td><ul>\n");
			for (Platform platform : platforms) {
				buf.append("          <li>");

				// Localized platform label, then any name in quotes, wrapped in tt when it is a
				// regexp.
				XMLText.escapeXML(platform.type.toString(), buf);
				if (platform.name != null) {
					buf.append(": \"");
					if (platform.regexp)
						buf.append("<tt>");
					XMLText.escapeXML(platform.name, buf);
					if (platform.regexp)
						buf.append("</tt>");
					buf.append('"');
				}

				if (platform.postInstallShell != null) {
					buf.append("            <p>");

					XMLText.escapeXML(Msg.msg("addon.postInstallShell"), buf);
					buf.append(":</p>\n");

					// Gray.
					buf.append("            <pre style=\"background-color:#F0F0F0;\">");
					XMLText.escapeXML(platform.postInstallShell, buf);
					buf.append("</pre>");
				}

				buf.append("</li>\n");
			}
			buf.append("        </ul></td>\n");
			buf.append("      </tr>\n");
		}

		if (location != null) {
			buf.append("      <tr>\n");
			buf.append("        <th align=\"right\" valign=\"top\">");

			XMLText.escapeXML(Msg.msg("addon.location"), buf);
			buf.append("</th>\n");
			buf.append("        <td>");
			XMLText.escapeXML(location.toExternalForm(), buf);
			buf.append("</td>\n");
			buf.append("      </tr>\n");
		}

		buf.append("    </table>\n");
	}

	/**
	 * One page for many add-ons. Unlike the single-add-on form, a null title leaves the title
	 * element empty rather than using a name.
	 */
	public static String toXHTML(Addon[] addons,
				     String title, String encoding) {
		StringBuilder buf = new StringBuilder();
		buf.append("<html>\n");
		buf.append("  <head>\n");
		if (encoding != null) {
			buf.append("    <meta http-equiv=\"Content-Type\"");

			buf.append(" content=\"text/html; charset=");
			buf.append(encoding);
			buf.append("\" />\n");
		}
		buf.append("    <title>");
		if (title != null)
			XMLText.escapeXML(title, buf);
		buf.append("</title>\n");
		buf.append("  </head>\n");
		buf.append("  <body text='black' bgcolor='white'>\n");

		toXHTML(addons, buf);

		buf.append("  </body>\n");
		buf.append("</html>\n");

		return buf.toString();
	}

	/**
	 * Each named add-on gets an h1 heading before its table. An unnamed one gets its table without
	 * a heading.
	 */
	public static void toXHTML(Addon[] addons, StringBuilder buf) {
		for (int i = 0; i < addons.length; ++i) {
			if (addons[i].name != null) {
				buf.append("\n  <h1>");
				XMLText.escapeXML(addons[i].name, buf);
				buf.append("</h1>\n\n");
			}
			addons[i].toXHTML(buf);
			buf.append("\n");
		}
	}

	/**
	 * SAX handler turning spec documents into Addon objects. Parse state lives in fields that
	 * startDocument resets, so one Loader can parse documents one after another but not two at
	 * once.
	 */
	public static final class Loader extends DefaultHandler {

		public Loader() {
		}

		/**
		 * Default scan: zip files and unzip directories, no descent into subdirectories.
		 */
		public Addon[] loadAll(File directory) throws IOException {
			return loadAll(directory, true, true, false);
		}

		/**
		 * Returns the add-ons found, in directory listing order. A directory or zip file that is
		 * not a valid package is skipped, but I/O and parse errors propagate as IOException.
		 */
		public Addon[] loadAll(File directory, boolean loadFromZipFiles,
				       boolean loadFromUnzipDirectories,
				       boolean recurse) throws IOException {
			ArrayList<Addon> addons = new ArrayList<Addon>();
			doLoadAll(directory, loadFromZipFiles,
				  loadFromUnzipDirectories, recurse, addons);

			Addon[] out = new Addon[addons.size()];
			addons.toArray(out);
			return out;
		}

		private void doLoadAll(File directory, boolean loadFromZipFiles,
				       boolean loadFromUnzipDirectories,
				       boolean recurse,
				       ArrayList<Addon> addons) throws IOException {
			// Directories marked as removed are skipped entirely. A directory recognised as an
			// add-on is not searched further; with recurse set, only directories that are not
			// add-ons are descended into.
			File[] files = FileUtil.checkedListFiles(directory);
			for (int i = 0; i < files.length; ++i) {
				File file = files[i];

				Addon addon = null;
				if (file.isDirectory()) {
					if (ScanFiles.isMarkedAsRemoved(file))
						continue;

					if (loadFromUnzipDirectories)
						addon = loadFromUnzipDir(file);
					if (addon == null && recurse) {
						doLoadAll(file, loadFromZipFiles,
							  loadFromUnzipDirectories,
							  recurse, addons);
					}
				} else if (loadFromZipFiles &&
					   file.getName().toLowerCase().endsWith(".zip")) {
					addon = loadFromZipFile(file);
				}

				if (addon != null)
					addons.add(addon);
			}
		}

		public Addon loadFromZipFile(File file) throws IOException {
			return loadFromZipFile(file, null);
		}

		/**
		 * When rootDirectoryOut is non-null, its element 0 receives the root prefix with its
		 * trailing slash, e.g. 'myaddon/'. Returns null unless every entry lies under one root
		 * directory holding exactly one spec file that describes exactly one add-on.
		 */
		public Addon loadFromZipFile(File zipFile,
					     String[] rootDirectoryOut)
		throws IOException {
			Addon addon = null;

			ZipFile zip = new ZipFile(zipFile);
			try {
				// a) Find the only .xxe_addon entry in the single
				// root directory of this zip file.

				String root = null;
				ZipEntry specEntry = null;

				Enumeration<? extends ZipEntry> entries =
					zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry;
					try {
						// An IllegalArgumentException from nextElement is rethrown as an
						// IOException that names the zip file and keeps the cause.
						entry = entries.nextElement();
					} catch (IllegalArgumentException x) {
						throw new IOException(
							"Zip file \"" + zipFile + 
							"\" contains an invalid entry: " +
							ThrowableUtil.reason(x), x);
					}

					String name = entry.getName();

					// An entry at top level (no slash, or the slash first) means there is no
					// single root directory. specEntry is cleared, so the method returns null.
					int slash = name.indexOf('/');
					if (slash <= 0) {
						specEntry = null;
						break;
					}

					// The prefix includes the slash: for 'foo/bar.xxe_addon' the slash is at 3 and
					// entryRoot is 'foo/'. Every entry must share it.
					String entryRoot =
						name.substring(0, slash + 1);
					if (root == null)
						root = entryRoot;
					else if (!root.equals(entryRoot)) {
						specEntry = null;
						break;
					}

					// Only a spec file directly inside the root counts. 'foo/a.xxe_addon'
					// qualifies; 'foo/sub/a.xxe_addon' has a second slash and does not.
					if (name.toLowerCase().endsWith(".xxe_addon") &&
					    name.indexOf('/', slash + 1) < 0) {
						if (specEntry != null) {
							// More than one .xxe_addon file.
							specEntry = null;
							break;
						}
						specEntry = entry;
					}
				}
				if (specEntry == null)
					return null;

				// b) Load the .xxe_addon file.

				URL zipURL = FileUtil.fileToURL(zipFile);
				// The spec is parsed with the zip file URL as system id, so relative location
				// attributes resolve against the zip file.
				InputStream in = zip.getInputStream(specEntry);
				Addon[] addons;
				try {
					addons = load(in, zipURL);
				} finally {
					in.close();
				}

				// A spec with an addons list or with no addon element does not describe a package,
				// and null is returned.
				if (addons != null && addons.length == 1) {
					addon = addons[0];
					addon.location = zipURL;
					// Only the base name of the entry path is kept, not the root directory prefix.
					addon.specFileName =
						URIComponent.getRawBaseName(specEntry.getName());
					if (rootDirectoryOut != null)
						rootDirectoryOut[0] = root;
				}

				return addon;
			} finally {
				// Closing in finally also covers the early return when no single spec entry was
				// found.
				zip.close();
			}
		}

		/**
		 * Same rule as for zip files: exactly one regular file ending in .xxe_addon, in any case,
		 * directly in directory; subdirectories are not searched. The directory URL replaces any
		 * location attribute.
		 */
		public Addon loadFromUnzipDir(File directory) throws IOException {
			File xxeaddonFile = null;
			File[] files = FileUtil.checkedListFiles(directory);
			for (int i = 0; i < files.length; ++i) {
				File file = files[i];
				if (file.isFile() && 
				    file.getName().toLowerCase().endsWith(".xxe_addon")) {
					if (xxeaddonFile != null) {
						// More than one .xxe_addon file.
						return null;
					}
					xxeaddonFile = file;
				}
			}
			if (xxeaddonFile == null)
				return null;

			Addon[] addons = load(xxeaddonFile);
			if (addons.length != 1)
				return null;

			Addon addon = addons[0];
			addon.location = FileUtil.fileToURL(directory);
			addon.specFileName = xxeaddonFile.getName();

			return addon;
		}

		public Addon[] load(File file) throws IOException {
			return load(FileUtil.fileToURL(file));
		}

		/**
		 * Wraps the stream in a 16384-byte buffer unless it is already buffered, and closes it
		 * even when parsing fails.
		 */
		public Addon[] load(URL url) throws IOException {
			InputStream in = null;

			in = url.openStream();
			if (!(in instanceof BufferedInputStream))
				in = new BufferedInputStream(in, 16384);
			try {
				return load(in, url);
			} finally {
				in.close();
			}
		}

		/**
		 * XML catalogs resolve external entities. Every SAX error, including spec violations
		 * raised by invalidSpec, surfaces as IOException; located errors give the system id, line
		 * and column in the message.
		 */
		public Addon[] load(InputStream in, URL url) throws IOException {
			SAXParser parser = null;
			try {
				parser = XMLUtil.newSAXParser();
				parser.getXMLReader().setEntityResolver(
					XMLCatalogs.getEntityResolver());
			} catch (Exception x) {
				throw new IOException(
					"cannot create XML parser: " +
					ThrowableUtil.reason(x));
			}

			InputSource source = new InputSource(in);
			// The system id lets relative location attributes resolve and lets error messages name
			// the file.
			if (url != null)
				source.setSystemId(url.toExternalForm());

			try {
				parser.parse(source, this);
			} catch (SAXParseException x) {
				String msg;

				String systemId = x.getSystemId();
				if (systemId == null) {
					msg = "XML error at : " +
						x.getMessage();
				} else {
					msg = "XML error at '" + systemId + 
						"', line " + x.getLineNumber() +
						", column " + x.getColumnNumber() +
						": " + x.getMessage();
				}
				throw new IOException(msg);
			} catch (SAXException x) {
				throw new IOException(ThrowableUtil.reason(x));
			}

			// The list is reused across calls, so its contents are copied out and the list is
			// cleared before returning.
			Addon[] addons = new Addon[addonList.size()];
			addonList.toArray(addons);
			addonList.clear();
			return addons;
		}

		/**
		 * This ArrayList is reused by {@link #load}.
		 */
		private ArrayList<Addon> addonList = new ArrayList<Addon>();

		/**
		 * Defined by SAX parser.
		 */
		private Locator locator;

		/** Defined by {@link #startElement}. */
		private String addonSystemId;
		/**
		 * Position of the current addon start tag, or -1 outside one. invalidSpec2 reports
		 * whole-element errors there instead of at the parser's current position.
		 */
		private int addonLineNumber;
		private int addonColumnNumber;

		/**
		 * True unless an <tt>addons</tt> element was found. When
		 * false, each <tt>addon</tt> element must have a
		 * <tt>location</tt> attribute.
		 */
		private boolean singleAddon;

		/**
		 * The Addon being parsed, created in {@link #startElement}.
		 */
		private Addon addon;

		/**
		 * Platforms gathered between the platforms start and end tags. The end tag copies them
		 * into addon.platforms and clears the list.
		 */
		private ArrayList<Platform> platformList = new ArrayList<Platform>();

		/**
		 * The platform element currently open. Being non-null lets startElement reject a nested
		 * platform and accept postInstallShell.
		 */
		private Platform platform;

		/**
		 * What kind of text to collect.
		 */
		private static enum Collect {
			/** Discard characters. */
			NONE,
			/** Characters are plain text. */
			TEXT,
			/** Characters are data and must be escaped. */
			HTML
		}

		/**
		 * What text to collect while parsing.
		 */
		private Collect collect;

		/**
		 * The collected text.
		 */
		private StringBuilder collected;

		/**
		 * True while between &lt;category&gt; and
		 * &lt;/category&gt;.
		 */
		private boolean insideCategory;

		/**
		 * An unknown category. This string is stored into the
		 * Addon in {@link #endElement} if no known category was
		 * specified.
		 */
		private String unknownCategory;

		/**
		 * The locator supplies positions for invalidSpec and the base URL for location attributes;
		 * startElement uses it without a null check.
		 */
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		@Override
		public void startDocument() throws SAXException {
			// Resets every per-document field, so a Loader can be reused even after an earlier
			// parse failed midway.
			addonList.clear();

			singleAddon = true;
			addon = null;
			addonSystemId = null;
			addonColumnNumber = addonLineNumber = -1;
			platformList.clear();
			platform = null;
			collect = Collect.NONE;
			collected = null;
		}

		/**
		 * Known names are matched by local name alone. Each one checks that it sits inside an
		 * addon and has not been seen yet, then either sets a field directly or arms text
		 * collection that endElement completes. Other XHTML elements become markup while HTML is
		 * being collected; any remaining element outside the add-on namespace is rejected.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
					 Attributes attributes)
		throws SAXException {
			if ("addon".equals(localName)) {
				// Addon elements cannot nest, because addon is reset to null only at the addon end
				// tag.
				if (addon != null)
					invalidSpec("nested addon element");

				addon = new Addon();
				addonSystemId = locator.getSystemId();
				addonLineNumber = locator.getLineNumber();
				addonColumnNumber = locator.getColumnNumber();

				insideCategory = false;
				unknownCategory = null;

				// location attribute

				URL loc = null;

				// Resolved through the XML catalogs against the document's system id. An attribute
				// that is present but blank or unresolvable is an error.
				String location = attributes.getValue("", "location");
				if (location != null) {
					String location_ = location.trim();
					if (location_.length() > 0) {
						try {
							URL baseURL = null;
							String systemId = locator.getSystemId();
							if (systemId != null)
								baseURL = URLUtil.newURL(systemId);
							loc = XMLCatalogs.resolveURI(location_, baseURL);
						} catch (MalformedURLException x) {
							// loc remains null.
						}
					}

					if (loc == null)
						invalidSpec("invalid location attribute '" + location_ + "'");
				}

				// Inside an addons list every addon must carry a location. This holds only because
				// the addons start tag came first and set singleAddon false.
				if (!singleAddon && loc == null)
					invalidSpec("invalid or missing location attribute");

				addon.location = loc;
			} else if ("category".equals(localName)) {
				// Only one category per add-on. A second category element, or one after a category
				// was already set, is rejected.
				if (addon == null || addon.category != Category.UNKNOWN)
					invalidSpec("unexpected " + qName + " element");

				// category

				insideCategory = true;
				// Add-on-namespace elements with unknown names inside category are remembered
				// here, the last one winning, and become an OTHER category at the end tag.
				unknownCategory = null;
			} else if ("translation".equals(localName)) {
				// The category tags do not check insideCategory, so they also work directly under
				// addon. Each sets the category once; a second one fails because the category is
				// no longer UNKNOWN.
				if (addon == null || addon.category != Category.UNKNOWN)
					invalidSpec("unexpected " + qName + " element");

				// category

				addon.category = Category.TRANSLATION;
			} else if ("dictionary".equals(localName)) {
				if (addon == null || addon.category != Category.UNKNOWN)
					invalidSpec("unexpected " + qName + " element");

				// category

				addon.category = Category.DICTIONARY;
			} else if ("configuration".equals(localName)) {
				if (addon == null || addon.category != Category.UNKNOWN)
					invalidSpec("unexpected " + qName + " element");

				// category

				addon.category = Category.CONFIGURATION;
			} else if ("foProcessorPlugin".equals(localName)) {
				if (addon == null || addon.category != Category.UNKNOWN)
					invalidSpec("unexpected " + qName + " element");

				// category

				addon.category = Category.FO_PROCESSOR_PLUGIN;
			} else if ("imageToolkitPlugin".equals(localName)) {
				if (addon == null || addon.category != Category.UNKNOWN)
					invalidSpec("unexpected " + qName + " element");

				// category

				addon.category = Category.IMAGE_TOOLKIT_PLUGIN;
			} else if ("spellCheckerPlugin".equals(localName)) {
				if (addon == null || addon.category != Category.UNKNOWN)
					invalidSpec("unexpected " + qName + " element");

				// category

				addon.category = Category.SPELL_CHECKER_PLUGIN;
			} else if ("virtualDrivePlugin".equals(localName)) {
				if (addon == null || addon.category != Category.UNKNOWN)
					invalidSpec("unexpected " + qName + " element");

				// category

				addon.category = Category.VIRTUAL_DRIVE_PLUGIN;
			} else if ("documentFormatPlugin".equals(localName)) {
				if (addon == null || addon.category != Category.UNKNOWN)
					invalidSpec("unexpected " + qName + " element");

				// category

				addon.category = Category.DOCUMENT_FORMAT_PLUGIN;
			} else if ("otherCategory".equals(localName)) {
				// The name attribute is required and must not be blank after whitespace is
				// collapsed.
				if (addon == null || addon.category != Category.UNKNOWN)
					invalidSpec("unexpected " + qName + " element");

				// category

				addon.category = Category.OTHER;

				String name = getNonEmptyToken(attributes, "name");
				if (name == null)
					invalidSpec("invalid or missing name attribute");
				addon.otherCategory = name;
			} else if ("name".equals(localName)) {
				// Single-valued elements are rejected when the field is already set. collect and
				// collected make characters() gather text until the matching end tag.
				if (addon == null || addon.name != null)
					invalidSpec("unexpected " + qName + " element");

				collect = Collect.TEXT;
				collected = new StringBuilder();
			} else if ("version".equals(localName)) {
				if (addon == null || addon.version != null)
					invalidSpec("unexpected " + qName + " element");

				collect = Collect.TEXT;
				collected = new StringBuilder();
			} else if ("requires".equals(localName)) {
				// requires and excludes may repeat; each occurrence appends one entry at its end
				// tag.
				if (addon == null)
					invalidSpec("unexpected " + qName + " element");

				collect = Collect.TEXT;
				collected = new StringBuilder();
			} else if ("excludes".equals(localName)) {
				if (addon == null)
					invalidSpec("unexpected " + qName + " element");

				collect = Collect.TEXT;
				collected = new StringBuilder();
			} else if ("author".equals(localName)) {
				if (addon == null || addon.author != null)
					invalidSpec("unexpected " + qName + " element");

				// author, abstract and documentation collect HTML: text is escaped, and nested
				// XHTML elements are rebuilt as tags.
				collect = Collect.HTML;
				collected = new StringBuilder();
			} else if ("date".equals(localName)) {
				if (addon == null || addon.date != null)
					invalidSpec("unexpected " + qName + " element");

				collect = Collect.TEXT;
				collected = new StringBuilder();
			} else if ("abstract".equals(localName)) {
				if (addon == null || addon.abstract_ != null)
					invalidSpec("unexpected " + qName + " element");

				collect = Collect.HTML;
				collected = new StringBuilder();
			} else if ("documentation".equals(localName)) {
				if (addon == null || addon.documentation != null)
					invalidSpec("unexpected " + qName + " element");

				collect = Collect.HTML;
				collected = new StringBuilder();
			} else if ("xxeVersion".equals(localName)) {
				if (addon == null || addon.xxeVersion != null)
					invalidSpec("unexpected " + qName + " element");

				collect = Collect.TEXT;
				collected = new StringBuilder();
			} else if ("platforms".equals(localName)) {
				// A platforms start discards any platforms gathered before it.
				if (addon == null || addon.platforms != null)
					invalidSpec("unexpected " + qName + " element");

				platformList.clear();
				platform = null;
			} else if (StringList.contains(PLATFORM_TYPE_TAGS, localName)) {
				if (addon == null || platform != null)
					invalidSpec("unexpected " + qName + " element");

				platform = new Platform(PlatformType.fromTag(localName));

				if (platform.type == PlatformType.OTHER) {
					String name = getNonEmptyToken(attributes, "name");
					if (name == null)
						invalidSpec("invalid or missing name attribute");
					platform.name = name;

					// regexp counts only when its value is exactly 'true'.
					platform.regexp = "true".equals(
						attributes.getValue("", "regexp"));
					if (platform.regexp) {
						try {
							// Compiled once, case-insensitively, so match need not recompile. A
							// syntax error message includes the add-on name read so far.
							platform.pattern = Pattern.compile(
								platform.name,
								Pattern.CASE_INSENSITIVE);
						} catch (PatternSyntaxException x) {
							// The add-on name tells which
							// spec contains the bad regexp.
							invalidSpec("'" + addon.name +
								    "', invalid otherPlatform regexp: " +
								    ThrowableUtil.reason(x));
						}
					}
				}
			} else if ("postInstallShell".equals(localName)) {
				// Allowed only inside an open platform, and only once per platform.
				if (addon == null || platform == null ||
				    platform.postInstallShell != null) {
					invalidSpec("unexpected " + qName + " element");
				}

				collect = Collect.TEXT;
				collected = new StringBuilder();
			} else if ("addons".equals(localName)) {
				// Comes before its addon children, so each of them must then have a location.
				singleAddon = false;
			} else if (collect == Collect.HTML &&
				   "http://www.w3.org/1999/xhtml".equals(uri)) {
				// Rebuilds the start tag from local names. Attributes in a namespace are dropped
				// and values are quoted. Elements in HTML_NO_END_TAG become empty tags, e.g. br
				// becomes '<br />', and endElement writes no end tag for them.
				collected.append('<');
				collected.append(localName);

				int n = attributes.getLength();
				for (int i = 0; i < n; ++i) {
					String attrURI = attributes.getURI(i);
					// An empty URI means the attribute has no namespace.
					if (attrURI.length() == 0) {
						String attrName =
							attributes.getLocalName(i);
						String attrValue =
							attributes.getValue(i);

						collected.append(' ');
						collected.append(attrName);
						collected.append('=');
						XMLText.quoteXML(attrValue, collected);
					}
				}
				if (!XMLUtil.HTML_NO_END_TAG.contains(localName))
					collected.append('>');
				else
					collected.append(" />");
			} else if (!"http://www.obdelio.com/xmleditor/schema/addon".equals(uri)) {
				// Also reached by XHTML elements when not collecting HTML, such as inside name or
				// version.
				invalidSpec("unexpected " + qName + " element");
			} else if (insideCategory) {
				// An element of the add-on namespace inside
				// <category> whose name is not a known category.

				unknownCategory = localName;
			}
		}

		/**
		 * Text may arrive in several chunks, so it is appended. Outside a collecting element
		 * collected is null and text is dropped. HTML mode escapes it so it stays valid next to
		 * the rebuilt tags.
		 */
		@Override
		public void characters(char[] buf, int start, int length)
		throws SAXException {
			if (collected != null) {
				if (collect == Collect.HTML)
					XMLText.escapeXML(buf, start, length, collected);
				else
					collected.append(buf, start, length);
			}
		}

		/**
		 * Completes what startElement armed: converts the collected text into the field, validates
		 * it, and disarms collection.
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
		throws SAXException {
			if ("addon".equals(localName)) {
				// category, name and version are mandatory. The error points at the addon start
				// tag.
				if (addon.category == Category.UNKNOWN ||
				    addon.name == null || addon.version == null) {
					invalidSpec2("addon element is missing one "+
						     "or more required child elements: " +
						     "category, name, version");
				}

				// Clearing addon lets the next addon element start without being taken as nested.
				addonList.add(addon);
				addon = null;
				addonSystemId = null;
				addonColumnNumber = addonLineNumber = -1;
			} else if ("category".equals(localName)) {
				// A known category element wins over unknown ones seen inside category.
				if (addon.category == Category.UNKNOWN &&
				    unknownCategory != null) {
					// No known category was found: use the
					// unknown one as an "other" category.

					addon.category = Category.OTHER;
					addon.otherCategory = unknownCategory;
				}

				insideCategory = false;
				unknownCategory = null;
			} else if ("translation".equals(localName) ||
			    "dictionary".equals(localName) ||
			    "configuration".equals(localName) ||
			    "foProcessorPlugin".equals(localName) ||
			    "imageToolkitPlugin".equals(localName) ||
			    "spellCheckerPlugin".equals(localName) ||
			    "virtualDrivePlugin".equals(localName) ||
			    "documentFormatPlugin".equals(localName) ||
			    "otherCategory".equals(localName)) {
				// ok.
			} else if ("name".equals(localName)) {
				// Whitespace is collapsed, so '  My   Addon ' becomes 'My Addon'. Blank text is an
				// error.
				addon.name = XMLText.collapseWhiteSpace(collected.toString());
				if (addon.name.length() == 0)
					invalidSpec2("empty name element");

				collect = Collect.NONE;
				collected = null;
			} else if ("version".equals(localName)) {
				// fromString yields null for text it cannot parse, which is reported at the addon
				// start tag.
				addon.version = VersionNumber.fromString(
					collected.toString().trim());
				if (addon.version == null)
					invalidSpec2("empty or invalid version element");

				collect = Collect.NONE;
				collected = null;
			} else if ("requires".equals(localName)) {
				String requires = XMLText.collapseWhiteSpace(
					collected.toString());
				// Blank text is rejected, and so is an add-on requiring itself by its exact name.
				// The same applies to excludes below.
				if (requires.length() == 0 || requires.equals(addon.name))
					invalidSpec2("empty or invalid requires element");

				if (addon.requires == null)
					addon.requires = new String[] { requires };
				else
					addon.requires = StringList.append(addon.requires, requires);

				collect = Collect.NONE;
				collected = null;
			} else if ("excludes".equals(localName)) {
				String excludes = XMLText.collapseWhiteSpace(
					collected.toString());
				if (excludes.length() == 0 || excludes.equals(addon.name))
					invalidSpec2("empty or invalid excludes element");

				if (addon.excludes == null)
					addon.excludes = new String[] { excludes };
				else
					addon.excludes = StringList.append(addon.excludes, excludes);

				collect = Collect.NONE;
				collected = null;
			} else if ("author".equals(localName)) {
				// Blank author, abstract or documentation becomes null, so toXML and toXHTML skip
				// the field.
				addon.author = collected.toString().trim();
				if (addon.author.length() == 0)
					addon.author = null; // empty author

				collect = Collect.NONE;
				collected = null;
			} else if ("date".equals(localName)) {
				// A date DateValue cannot parse is reported with its reason.
				try {
					DateValue dateValue =
						DateValue.parseDate(collected.toString().trim());
					addon.date = dateValue.toDate();
				} catch (InvalidDataException x) {
					invalidSpec2("invalid date element: " + ThrowableUtil.reason(x));
				}

				collect = Collect.NONE;
				collected = null;
			} else if ("abstract".equals(localName)) {
				addon.abstract_ = collected.toString().trim();
				if (addon.abstract_.length() == 0)
					addon.abstract_ = null; // empty form

				collect = Collect.NONE;
				collected = null;
			} else if ("documentation".equals(localName)) {
				addon.documentation = collected.toString().trim();
				if (addon.documentation.length() == 0)
					addon.documentation = null; // empty form

				collect = Collect.NONE;
				collected = null;
			} else if ("xxeVersion".equals(localName)) {
				String xxeVersion = collected.toString().trim();
				// A trailing + means this version or later: '7.2+' sets xxeVersionPlus and parses
				// '7.2'.
				if (xxeVersion.endsWith("+")) {
					addon.xxeVersionPlus = true;
					xxeVersion = xxeVersion.substring(0, xxeVersion.length() - 1);
				}
				addon.xxeVersion = VersionNumber.fromString(xxeVersion);
				if (addon.xxeVersion == null)
					invalidSpec2("empty or invalid xxeVersion element");

				collect = Collect.NONE;
				collected = null;
			} else if ("platforms".equals(localName)) {
				// A platforms element needs at least one platform child.
				if (platformList.size() == 0)
					invalidSpec2("empty platforms element");

				addon.platforms = new Platform[platformList.size()];
				platformList.toArray(addon.platforms);
				platformList.clear();
			} else if (StringList.contains(PLATFORM_TYPE_TAGS, localName)) {
				// Files the open platform and frees the slot for the next one.
				platformList.add(platform);
				platform = null;
			} else if ("postInstallShell".equals(localName)) {
				// No need to escape!
				platform.postInstallShell = collected.toString().trim();
				// Collected as TEXT, the shell text is stored raw; toXML and toXHTML escape it
				// when writing.
				if (platform.postInstallShell.length() == 0)
					invalidSpec2("empty postInstallShell element");

				collect = Collect.NONE;
				collected = null;
			} else if ("addons".equals(localName)) {
				// ok
			} else if (collect != Collect.HTML) {
				// ok
			} else if (!XMLUtil.HTML_NO_END_TAG.contains(localName)) {
				// End tags of rebuilt XHTML elements are written back, except for empty elements
				// already closed with ' />'.
				collected.append("</");
				collected.append(localName);
				collected.append('>');
			}
		}

		/**
		 * Reads an attribute without a namespace and collapses its whitespace. An absent or blank
		 * value yields null.
		 */
		private static final String getNonEmptyToken(
			Attributes attributes, String name) {
			String value = attributes.getValue("", name);
			if (value != null) {
				value = XMLText.collapseWhiteSpace(value);
				if (value.length() == 0)
					value = null; // empty attribute
			}
			return value;
		}

		/**
		 * Recoverable parser errors are handled as fatal, so any reported problem aborts the
		 * parse.
		 */
		@Override
		public void error(SAXParseException ex) throws SAXException {
			fatalError(ex);
		}

		@Override
		public void fatalError(SAXParseException ex) throws SAXException {
			throw ex;
		}

		/**
		 * Uses the parser's current position, i.e. the offending element.
		 */
		private void invalidSpec(String reason) throws SAXException {
			throw new SAXParseException(reason, locator);
		}

		/**
		 * Should be used instead of {@link #invalidSpec} when
		 * reporting errors in the whole addon element.
		 */
		private void invalidSpec2(String reason) throws SAXException {
			// Outside an addon element no start position is recorded, and the exception carries
			// none.
			if (addonSystemId != null) {
				throw new SAXParseException(reason, null,
							    addonSystemId,
							    addonLineNumber,
							    addonColumnNumber);
			} else {
				throw new SAXParseException(reason, null);
			}
		}
	}

	/**
	 * Format of the date written by {@link #toXML}.
	 */
	private static final SimpleDateFormat dateFormat;

	static {
		// Locale.US keeps the digits ASCII whatever the default locale, and GMT fixes the day a
		// Date is written as.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'Z'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
}
