package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * W3C XML Schema xs:language data type: a language tag such as "en-US".
 */
@SuppressWarnings("serial")
public class LanguageType extends TokenType {
	public static final LanguageType BASE = new LanguageType();

	protected LanguageType() {
		// NOP
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	protected Value doParse(String value,
				PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {
		if (!LANGUAGE.matcher(value).matches())
			throw syntaxError(value, "language");
		return new StringValue(value);
	}

	private static final Pattern LANGUAGE =
		Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

	private static Set<String> knownLanguages;

	/**
	 * Tells whether code is a known ISO 639 language code, of two or three letters (either case).
	 */
	public static synchronized boolean isKnownLanguage(String code) {
		if (knownLanguages == null) {
			knownLanguages = new HashSet<String>();
			for (String lang : Locale.getISOLanguages()) {
				knownLanguages.add(lang);
				try {
					knownLanguages.add(new Locale(lang).getISO3Language());
				} catch (MissingResourceException ignored) {
				}
			}
		}
		return knownLanguages.contains(code.toLowerCase(Locale.ROOT));
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "language";
	}
}
