/*
 * Static helpers for XML processing: bit-table tests for XML name and whitespace characters, DOM
 * name, prefix and qualified-name checks that throw XMLDOMException, URL and relative-URI
 * building, percent-encoding, base64 conversion, and a lookup from encoding labels to Java
 * encoding names. All shared state is static and filled once at class load: the first static block
 * fills chartype, and the last fills encodingMap and encodingMap116, which getJavaEncoding reads.
 * isWhiteSpaceChar, isNameChar and isFirstNameChar use chartype for codes below 0x100 and explicit
 * code-point lists plus Character methods above it. The validate methods use the private isLetter
 * and isLetterOrDigit tests instead.
 */
package oracle.xdo11g.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.xdo11g.parser.v2.XMLConstants;
import oracle.xdo11g.parser.v2.XMLDOMException;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.xslt.XSLEventHandler;
import oracle.xdo11g.xslt.XSLException;

import org.w3c.dom.DOMException;
import org.xml.sax.ContentHandler;

/**
 * Every member is static, so callers use the class through its name and no instance carries state.
 */
public class XMLUtil implements XMLConstants {

	/**
	 * Splits on any character in delim, not on delim as a whole string, and drops empty tokens:
	 * "a,,b" with "," gives {"a","b"}, and an empty or all-delimiter input gives an empty array.
	 */
	public static String[] stringTokens(String inputString, String delim) {
		StringTokenizer st = new StringTokenizer(inputString, delim);
		// countTokens is read before any token is consumed, so the array is sized exactly and the
		// loop fills every slot.
		String[] result = new String[st.countTokens()];
		int index = 0;
		while (st.hasMoreElements()) {
			result[index++] = st.nextToken();
		}
		return result;
	}

	/**
	 * Returns true only for a handler that is a SAX ContentHandler or an XSLEventHandler and whose
	 * runtime class appears in reportEvents by fully qualified name, or when reportEvents is
	 * exactly {"#all"}.
	 */
	public static boolean reportDocEvents(Object contentHandler,
			String[] reportEvents) {
		if (!(contentHandler instanceof ContentHandler)
				&& !(contentHandler instanceof XSLEventHandler))
			return false;

		if (reportEvents == null)
			return false;

		// "#all" counts only as the sole entry; inside a longer array it is tried as a class name,
		// fails to load and is skipped.
		if (reportEvents.length == 1 && reportEvents[0].equals("#all"))
			return true;

		for (int i = 0; i < reportEvents.length; i++) {
			Class reportEventClass;
			try {
				// Names that cannot be loaded are ignored rather than reported, so a misspelled
				// entry matches nothing.
				reportEventClass = Class.forName(reportEvents[i]);
			} catch (ClassNotFoundException e) {
				continue;
			}
			// Exact class comparison: a subclass of a listed class does not match.
			if (contentHandler.getClass() == reportEventClass) {
				return true;
			}
		}
		return false;
	}

	// Create a URL from the String representing a URL or a file path
	public static URL createURL(String spec) {
		URL result = null;
		String url = spec;

		try {
			// A Windows path such as "C:\a\b.xml" fails here because "C" is taken as an unknown
			// protocol, so it takes the file-path route below.
			result = new URL(url);
		} catch (MalformedURLException e) {
			File asFile = new File(url);

			try {
				url = asFile.getAbsolutePath();
				String sep = System.getProperty("file.separator");
				if (sep.length() == 1) {
					char sepChar = sep.charAt(0);
					if (sepChar != '/')
						url = url.replace(sepChar, '/');

					if (url.charAt(0) != '/')
						url = '/' + url;
				}
				url = "file://" + url;
				result = new URL(url);
			} catch (MalformedURLException e1) {
				// A path that still cannot form a URL yields null, so callers must check the
				// result.
				result = null;
			}
		}

		return result;
	}

	public static Hashtable encodingMap;

	/**
	 * Lookups are exact and case-sensitive, so "utf-8" finds nothing while "UTF-8" gives "UTF8";
	 * an unknown label returns null.
	 */
	public static String getJavaEncoding(String name) {
		String enc = null;

		// The property defaults to "1.1" when absent, so an unset java.version also consults
		// encodingMap116 first; a hit there wins over encodingMap.
		if (System.getProperty("java.version", "1.1").startsWith("1.1")) {
			enc = (String) encodingMap116.get(name);
			if (enc != null)
				return enc;
		}

		enc = (String) encodingMap.get(name);

		return enc;
	}

	/**
	 * One entry per code 0..255 holding bit flags: 1 for space, tab, CR and LF, 2 for
	 * Character.isDigit, 4 for Character.isLetter, 8 for '.', '-', '_' and code 183, and 16 for
	 * '_' alone.
	 */
	final static int[] chartype = new int[256];

	static {
		// Each entry is reset to 0 before its bits are ORed in, so the later marks in this block
		// only add to the loop's results.
		for (int i = 0; i < 256; i++) {
			char c = (char) i;
			chartype[i] = 0;
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
				chartype[i] |= 1;
			if (Character.isLetter(c))
				chartype[i] |= 4;
			if (Character.isDigit(c))
				chartype[i] |= 2;
		}

		chartype['.'] |= 8;
		chartype['-'] |= 8;
		// '_' carries 16 so isFirstNameChar accepts it as a first character, and 8 so isNameChar
		// accepts it later in a name; '.' and '-' carry only 8 and so cannot start a name.
		chartype['_'] |= (16 | 8);
		chartype[183] |= 8;
	}

	/**
	 * Keeps characters from 32 to 125 as they are, including space and '%', and writes every other
	 * character as "%XX" uppercase hex of its ISO8859_1 bytes; for example é (0xE9) becomes "%E9".
	 */
	public static String encodeURL(String data) {
		int initSize = 10;
		StringBuffer preAuthedString = new StringBuffer(data.length());

		ByteArrayOutputStream baos = new ByteArrayOutputStream(initSize);
		OutputStreamWriter osw = null;

		try {
			// Characters are pushed one at a time through this writer into baos, so after each
			// flush baos holds exactly the bytes of the current character.
			osw = new OutputStreamWriter(baos, "ISO8859_1"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) // should never happen
		{
			osw = new OutputStreamWriter(baos);
		}

		for (int i = 0; i < data.length(); i++) {
			int c = data.charAt(i);
			// 126 itself falls in the encoded range, so '~' becomes "%7E".
			if (c <= 31 || c >= 126) {
				try {
					osw.write(c);
					osw.flush();
				} catch (IOException e) {
					// A character whose write fails is dropped from the output, and baos is
					// cleared so its partial bytes cannot leak into the next character.
					baos.reset();
					continue;
				}
				byte[] bytes = baos.toByteArray();
				for (int j = 0; j < bytes.length; j++) {
					// uppercase
					preAuthedString.append('%');
					// The mask on the shifted value cancels sign extension: byte 0xE9 is -23, -23
					// >> 4 is -2, and -2 & 0xf is 14, which forDigit renders as 'e' and the next
					// line uppercases.
					char val = Character.forDigit((bytes[j] >> 4) & 0xf, 16);
					if (Character.isLowerCase(val))
						val = (char) (val - 'a' + 'A');
					preAuthedString.append(val);
					val = Character.forDigit(bytes[j] & 0xf, 16);
					// uppercase
					if (Character.isLowerCase(val))
						val = (char) (val - 'a' + 'A');
					preAuthedString.append(val);
				}
				// Cleared after every encoded character; without this each later character would
				// re-emit the bytes of all earlier ones.
				baos.reset();
			} else {
				preAuthedString.append((char) c);
			}
		}

		return preAuthedString.toString();
	}

	/**
	 * Checks c[start] up to c[start + length - 1]; a length of 0 returns true, and the indexes are
	 * not checked against the array bounds.
	 */
	public static boolean isWhiteSpace(char[] c, int start, int length) {
		int end = start + length;
		for (int i = start; i < end; i++) {
			if (!isWhiteSpaceChar(c[i]))
				return false;
		}

		return true;
	}

	/**
	 * Below 0x100 only space, tab, CR and LF qualify, per bit 1 of chartype; form feed, for
	 * instance, does not, although Character.isWhitespace would accept it.
	 */
	public static boolean isWhiteSpaceChar(char c) {
		if (c < 0x100)
			return (chartype[c] & 1) != 0;
		else
			return (Character.isWhitespace(c));
	}

	// return true if c is allowed char in xml Name
	public static boolean isNameChar(char c) {
		// Below 0x100 a character passes if it is a letter, a digit, or one of the bit-8 marks;
		// ':' has none of these bits, so it is rejected here and added back only by isNmtokenChar.
		if (c < 0x100)
			return (chartype[c] & (4 | 8 | 2)) != 0;
		else
			if ((c >= 0x2180 && c <= 0x2182) 
				|| (c >= 0x3041 && c <= 0x3094)
				|| (c >= 0x30a1 && c <= 0x30fa) 
				|| (c >= 0x3105 && c <= 0x312c)
				|| (c >= 0xac00 && c <= 0xd7a3)
				|| (c >= 0xe47 && c <= 0xe4e)) {
				return true;
			} else if (c == 0x02ff || c == 0x0346 || c == 0x0362 || c == 0x0487
					|| c == 0x05a2 || c == 0x05ba || c == 0x05be || c == 0x05c0
					|| c == 0x05c3 || c == 0x0653 || c == 0x06b8 || c == 0x06b9
					|| c == 0x06e9 || c == 0x06ee || c == 0x0904 || c == 0x093b
					|| c == 0x094e || c == 0x0955 || c == 0x0964 || c == 0x0984
					|| c == 0x09c5 || c == 0x09c9 || c == 0x09ce || c == 0x09d8
					|| c == 0x09e4 || c == 0x0a03 || c == 0x0a3d || c == 0x0a46
					|| c == 0x0a49 || c == 0x0a4e || c == 0x0a80 || c == 0x0a84
					|| c == 0x0abb || c == 0x0ac6 || c == 0x0aca || c == 0x0ace
					|| c == 0x0b04 || c == 0x0b3b || c == 0x0b44 || c == 0x0b4a
					|| c == 0x0b4e || c == 0x0b58 || c == 0x0b84 || c == 0x0bc3
					|| c == 0x0bc9 || c == 0x0bd6 || c == 0x0c0d || c == 0x0c45
					|| c == 0x0c49 || c == 0x0c54 || c == 0x0c81 || c == 0x0c84
					|| c == 0x0cc5 || c == 0x0cc9 || c == 0x0cd4 || c == 0x0cd7
					|| c == 0x0d04 || c == 0x0d45 || c == 0x0d49 || c == 0x0d4e
					|| c == 0x0d58 || c == 0x0e3f || c == 0x0e3b || c == 0x0e4f
					|| c == 0x0eba || c == 0x0ebe || c == 0x0ece || c == 0x0f1a
					|| c == 0x0f36 || c == 0x0f38 || c == 0x0f3b || c == 0x0f3a
					|| c == 0x0f70 || c == 0x0f85 || c == 0x0f8c || c == 0x0f96
					|| c == 0x0f98 || c == 0x0fb0 || c == 0x0fb8 || c == 0x0fba
					|| c == 0x20dd || c == 0x20e2 || c == 0x3030 || c == 0x309b
					|| c == 0x066a || c == 0x06fa || c == 0x0970 || c == 0x09f2
					|| c == 0x0af0 || c == 0x0b70 || c == 0x0c65 || c == 0x0ce5
					|| c == 0x0cf0 || c == 0x0d70 || c == 0x0e5a || c == 0x0eda
					|| c == 0x0f2a || c == 0x02d2 || c == 0x03fe || c == 0x065f
					|| c == 0x0e5c || c == 0x0c04)
				return false;
			else{
				// Code points past the range and exclusion lists fall back to Character.isLetter
				// and isDigit; the '-', '_' and '.' tests here cannot match because those
				// characters are below 0x100 and were handled by chartype.
				return Character.isLetter(c) || Character.isDigit(c)
					|| c == '-' || c == '_' || c == '.';
			}
	}

	// return true if c is allowed char in xml Nmtoken
	public static boolean isNmtokenChar(char c) {
		// Adds ':' to the characters isNameChar accepts.
		if (c == ':')
			return true;
		else
			return isNameChar(c);
	}

	// return true if c is allowed char in starting xml Name
	public static boolean isFirstNameChar(char c) {
		// Below 0x100 only letters (bit 4) and '_' (bit 16) can start a name; digits, '.', '-' and
		// ':' cannot.
		if (c < 0x0100)
			return (chartype[c] & (16 | 4)) != 0;
		else
			if ((c >= 0x2180 && c <= 0x2182) 
				|| c == 0x3007 
				|| (c >= 0x3021 && c <= 0x3029)
				// Hiragana
				|| (c >= 0x3041 && c <= 0x3094)
				// Katakana
				|| (c >= 0x30a1 && c <= 0x30fa)
				// Bopomofo
				|| (c >= 0x3105 && c <= 0x312c)
				|| (c >= 0xac00 && c <= 0xd7a3)) {
				// The ranges above are accepted before the exclusion list is checked, so a listed
				// code point is rejected only when it lies outside these ranges.
				return true;
			} 
			else if (	   c == 0x1101 || c == 0x1104 || c == 0x1108 || c == 0x110a || c == 0x110d
						|| c == 0x113b || c == 0x1141 || c == 0x114d || c == 0x114f || c == 0x1151
						|| c == 0x1156 || c == 0x1162 || c == 0x1164 || c == 0x1166 || c == 0x116b
						|| c == 0x116f || c == 0x1174 || c == 0x119f || c == 0x11ac || c == 0x11b6
						|| c == 0x11b9 || c == 0x11bb || c == 0x11c3 || c == 0x11f1 || c == 0x0132
						|| c == 0x0133 || c == 0x013f || c == 0x0140 || c == 0x0149 || c == 0x017f
						|| c == 0x01c4 || c == 0x01cc || c == 0x01f1 || c == 0x01f3 || c == 0x0e46
						|| c == 0x113f || c == 0x01f6 || c == 0x01f9 || c == 0x0230 || c == 0x03d7
						|| c == 0x03dd || c == 0x03e1 || c == 0x040d || c == 0x0450 || c == 0x045d 
						|| c == 0x04ec || c == 0x04ed || c == 0x06b8 || c == 0x06bf || c == 0x06cf 
						|| c == 0x0e2f || c == 0x0eaf || c == 0x0f6a || c == 0x4cff || c == 0x212f
						|| c == 0x0587 )
				return false;
			else
				return Character.isLetter(c) || c == '_';
	}
	
	// Letters outside U+F900..U+FFFD, plus U+3007, U+2180..U+2182 and U+3021..U+3029
	private static boolean isLetter(char c)
	{
		// The test keeps U+F900 itself and rejects U+F901 through U+FFFD even when
		// Character.isLetter accepts them.
		return (((c <= 0xF900 || c>= 0xFFFE) && Character.isLetter(c))
				|| c == 0x3007 
				|| (c >= 0x2180 && c <= 0x2182) 
				|| (c >= 0x3021 && c <= 0x3029) ); 
	}
	/**
	 * Same exclusions and additions as isLetter, with digits also accepted through
	 * Character.isLetterOrDigit.
	 */
	private static boolean isLetterOrDigit(char c)
	{
		return (((c <= 0xF900 || c>= 0xFFFE) && Character.isLetterOrDigit(c)) 
				|| c == 0x3007 
				|| (c >= 0x2180 && c <= 0x2182) 
				|| (c >= 0x3021 && c <= 0x3029) ); 
	}	

	// check a string represents a valid name characters.
	// valid name production is based on the XML Name production.
	public static void validateName(String name) throws DOMException {
		// An empty name throws StringIndexOutOfBoundsException from charAt(0) before any XML check
		// runs. The first character may be a letter, '_' or ':'.
		char initialNameChar = name.charAt(0);
		if (!isLetter(initialNameChar) && initialNameChar != '_'
				&& initialNameChar != ':') {
			throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR,
				21007, XMLDocument.defErr, name.substring(0, 1));
		}
		int nameLen = name.length();
		char c;
		// Later characters may also be digits, '-' or '.'; the first bad one is reported as a
		// one-character substring in the exception.
		for (int i = 1; i < nameLen; i++) {
			c = name.charAt(i);
			if (!isLetterOrDigit(c) && c != '_' && c != ':' && c != '-'
					&& c != '.') {
					
				throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR,
						21007, XMLDocument.defErr, name.substring(i, i + 1));
			}
		}
	}

	// check a string represents a valid qualified name characters.
	// valid qualified name production is based on the Namespaces in XML QName
	// production.
	public static void validateQualifiedName(String nsURI, String qName)
			throws DOMException {
		// Checks qName syntax and then its prefix against nsURI. For example "xmlns:foo" passes
		// only with the xmlns namespace URI, "xml:lang" only with the XML namespace URI, and
		// "a:b:c" fails on its second colon.
		int length = qName.length();
		if (length == 0) {
			throw new XMLDOMException(DOMException.NAMESPACE_ERR,
					21007, XMLDocument.defErr, "");
		}

		char c = 0;
		String prefix = "";
		int i = 0;
		boolean foundCol = false;

		// A bare "xmlns" is allowed only with the xmlns namespace URI.
		if (qName.equals("xmlns") && !nsURI.equals("http://www.w3.org/2000/xmlns/")) {
			throw new XMLDOMException(DOMException.NAMESPACE_ERR,
					21016, XMLDocument.defErr, nsURI, qName);
		}
		
		c = qName.charAt(i);
		// Unlike validateName, a qualified name may not start with ':', so the prefix found below
		// is never empty.
		if (!isLetter(c) && c != '_') {
			throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR,
					21007, XMLDocument.defErr, qName.substring(0, 1));
		}

		// Only colons are examined here: the first fixes the prefix, a second throws, and the
		// characters of the local part are not checked against any name rule.
		for (int j = 1; j < length; j++) {
			c = qName.charAt(j);
			if (c == ':' && !foundCol) {
				foundCol = true;
				prefix = qName.substring(0, j);
			} else if (c == ':') {
				throw new XMLDOMException(DOMException.NAMESPACE_ERR,
						21007, XMLDocument.defErr, ":");
			}

		}

		// After the loop c holds the last character, so a trailing colon such as in "a:" throws;
		// for a one-character name c is the first character, already checked above.
		if (c == ':') {
			throw new XMLDOMException(DOMException.NAMESPACE_ERR,
					21007, XMLDocument.defErr, ":");
		}

		// A prefixed name needs a non-empty namespace; "xml" and "xmlns" each require their own
		// reserved URI, and the xmlns URI is accepted only with the "xmlns" prefix.
		if (foundCol) {
			if (nsURI == null || nsURI.equals("")) {
				throw new XMLDOMException(DOMException.NAMESPACE_ERR,
						21016, XMLDocument.defErr, nsURI, prefix);
			}

			if (prefix.equals("xml")
					&& (nsURI == null || !nsURI.equals("http://www.w3.org/XML/1998/namespace"))) {
				throw new XMLDOMException(DOMException.NAMESPACE_ERR,
						21016, XMLDocument.defErr, nsURI, prefix);
			}

			if (prefix.equals("xmlns")
					&& (nsURI == null || !nsURI.equals("http://www.w3.org/2000/xmlns/"))) {
				throw new XMLDOMException(DOMException.NAMESPACE_ERR,
						21016, XMLDocument.defErr, nsURI, prefix);
			}

			if (nsURI != null && nsURI.equals("http://www.w3.org/2000/xmlns/")
					&& !prefix.equals("xmlns")) {
				throw new XMLDOMException(DOMException.NAMESPACE_ERR,
						21016, XMLDocument.defErr, nsURI, prefix);
			}
		} else if (nsURI != null && nsURI.equals("http://www.w3.org/2000/xmlns/")
				&& (!qName.equals("xmlns"))) {
			// Without a prefix, the xmlns namespace URI is accepted only for the name "xmlns"
			// itself.
			throw new XMLDOMException(DOMException.NAMESPACE_ERR,
					21016, XMLDocument.defErr, nsURI, qName);
		}
	}

	/**
	 * Syntax-only form of the check above: first character a letter or '_', at most one colon, and
	 * no trailing colon, with no namespace rules. An empty qName throws
	 * StringIndexOutOfBoundsException from charAt.
	 */
	public static void validateQualifiedName(String qName) throws DOMException {

		int length = qName.length();
		char c;
		int i = 0;
		boolean foundCol = false;

		c = qName.charAt(i);
		if (!isLetter(c) && c != '_') {
			throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR,
					21007, XMLDocument.defErr, qName.substring(0, 1));
		}

		for (int j = 1; j < length; j++) {
			c = qName.charAt(j);
			if (c == ':' && !foundCol) {
				foundCol = true;
				qName.substring(0, j - 1);
			} else if (c == ':') {
				throw new XMLDOMException(DOMException.NAMESPACE_ERR,
						21007, XMLDocument.defErr, ":");
			}
		}

		if (c == ':') {
			throw new XMLDOMException(DOMException.NAMESPACE_ERR,
					21007, XMLDocument.defErr, ":");
		}
	}

	// check a string could be a valid prefix
	public static void validatePrefix(String prefix) throws DOMException {
		// A prefix must start with a letter or '_' and continue with letters, digits, '_', '-' or
		// '.'; ':' is rejected everywhere. An empty prefix throws from charAt(0).
		char initialChar = prefix.charAt(0);
		if (!isLetter(initialChar) && initialChar != '_') {
			throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR,
					21007, XMLDocument.defErr, prefix.substring(0, 1));
		}

		int length = prefix.length();
		char c;
		for (int i = 1; i < length; i++) {
			c = prefix.charAt(i);
			if (!isLetterOrDigit(c) && c != '_' && c != '-' && c != '.') {
				throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR,
						21007, XMLDocument.defErr, prefix.substring(i, i + 1));
			}
		}
	}

	/**
	 * Returns the text before the first colon, interned so that equal prefixes share one String
	 * instance; a null or colon-free name gives "".
	 */
	public static String getPrefix(String qName) {
		if (qName == null)
			return "";

		int colonIndex = qName.indexOf(':');
		String prefix = "";
		if (colonIndex != -1) {
			prefix = qName.substring(0, colonIndex).intern();
		}

		return prefix;
	}

	/**
	 * Returns the text after the first colon, so "a:b" gives "b" and "a:b:c" gives "b:c"; with no
	 * colon, colonIndex + 1 is 0 and the whole name is returned, interned.
	 */
	public static String getLocalName(String qName) {
		int length = qName.length();
		int colonIndex = qName.indexOf(':');
		if (colonIndex != -1) {
			return qName.substring(colonIndex + 1, length).intern();
		}
		return qName.substring(colonIndex + 1, length).intern();
	}

	/**
	 * Codes 1 to 11 follow the DOM Node type constants, and 13 and 14 name declaration nodes; any
	 * other value, including 12, returns "".
	 */
	public static String nodeTypeToString(int type) {
		switch (type) {
		case 1:
			return "element";
		case 2:
			return "attribute";
		case 3:
			return "text";
		case 5:
			return "entity reference";
		case 6:
			return "entity";
		case 7:
			return "processing instruction";
		case 4:
			return "cdata section";
		case 8:
			return "comment";
		case 9:
			return "document";
		case 10:
			return "dtd";
		case 11:
			return "document fragment";
		case 13:
			return "element declaration";
		case 14:
			return "attribute declaration";
		}
		return "";
	}

	static final int caseDiff = 'a' - 'A';

	/**
	 * Returns the replacement string mapped to c in mt as a char array, or a one-element array
	 * holding c when there is no mapping, so callers always get at least one character.
	 */
	public static char[] mappingChars(char c, HashMap mt) {
		String value = (String) mt.get(new Character(c));
		if (value != null) {
			return value.toCharArray();
		}

		char[] result = new char[1];
		result[0] = c;
		return result;
	}

	public static boolean isAbsoluteURI(String uri) {
		int length = uri.length();
		if (length > 0 && !Character.isLetter(uri.charAt(0)))
			return false;

		for (int i = 1; i < length; i++) {
			char c = uri.charAt(i);
			if (c == ':') {
				return true;
			} else if (c == '/' || c == '#') {
				return false;
			} else if (!Character.isLetterOrDigit(c) && c != '+' && c != '-'
					&& c != '.')
				return false;
		}
		return false;
	}

	public static String appendRelativeURI(String baseURI, String relativeURI) {
		StringBuffer fullURI = null;

		// A base such as "urn:x" fails the second test and gives null, while a base ending in its
		// colon passes.
		int colonIndex = baseURI.indexOf(':');
		if (colonIndex < 0) {
			return null;
		} else if ((colonIndex + 1 < baseURI.length())
				&& (baseURI.charAt(colonIndex + 1) != '/')) {
			return null;
		}

		int slashslashIndex = -1;
		String prefix = "";

		boolean doNormalization = true;

		if (relativeURI.startsWith("//")) {
			slashslashIndex = baseURI.indexOf("//");
			if (slashslashIndex > 0)
				prefix = baseURI.substring(0, slashslashIndex);
			else
				prefix = baseURI;
			doNormalization = false;
		} else if (relativeURI.startsWith("/")) {
			slashslashIndex = baseURI.indexOf("//");
			if (slashslashIndex > 0) {
				int slashAfter = baseURI.indexOf('/', slashslashIndex + 2);
				if (slashAfter > 0) {
					prefix = baseURI.substring(0, slashAfter);
				} else {
					prefix = baseURI;
				}
			} else {
				prefix = baseURI;
			}
			doNormalization = false;

		} else {
			// Anything else replaces the base's last segment; a base without '/' would have
			// returned null above, so lastIndexOf here finds a slash.
			prefix = baseURI.substring(0, baseURI.lastIndexOf('/') + 1);
		}
		fullURI = new StringBuffer(prefix);
		fullURI.append(relativeURI);

		int firstSlash = relativeURI.indexOf('/');

		// Rooted and network paths, and relative paths without '/', skip dot removal, except the
		// bare names "." and ".." which always go through it.
		if ((!doNormalization || firstSlash < 0)
				&& !relativeURI.equals(".") && !relativeURI.equals("..")) {
			return fullURI.toString();
		}

		// If '?' or '#' comes before the first '/', the slashes belong to the query or fragment,
		// so no dot removal is done.
		int firstQMark = relativeURI.indexOf('?');
		if (firstQMark > 0 && firstSlash > firstQMark)
			return fullURI.toString();

		int firstWell = relativeURI.indexOf('#');
		if (firstWell > 0 && firstSlash > firstWell)
			return fullURI.toString();

		// Copies the joined URI into path while removing "./" and ".." segments; slashes holds the
		// path indexes of the '/' that opens each segment, recorded when a character follows a
		// single '/'.
		char cs[] = fullURI.toString().toCharArray();
		StringBuffer path = new StringBuffer(cs.length);
		int i = 0;
		FastVector slashes = new FastVector();
		while (i < cs.length) {
			// skip "./" and a trailing "."
			if (i - 1 >= 0 && cs[i - 1] != '.'
					&& ((i + 1 < cs.length && cs[i] == '.' && cs[i + 1] == '/')
							|| (i + 1 == cs.length && cs[i] == '.'))) {
				// Skips the '.' and the '/' after it; a dot preceded by '.' is left for the ".."
				// branch below.
				i += 2;
				continue;
			}

			else if ((i + 2 < cs.length && cs[i] == '.' && cs[i + 1] == '.' && cs[i + 2] == '/')
					|| ((i + 2 == cs.length) && cs[i] == '.' && cs[i + 1] == '.')
			// remove "a/b/c/.." => "a/b", for i points '.' of ".."
			) {
				if (slashes.size() > 0) {
					int startSlash = ((Integer) slashes.popElement()).intValue();
					path.delete(startSlash + 1, path.length());
					i += 3;
					continue;
				}
			}

			else if (
			// starts when we meet '/'
			(i - 2 >= 0 && cs[i - 1] == '/')
					// ends when we meet '/' or end of cs
					&& (cs[i - 2] != '/' && cs[i] != '/')) {

				// The '/' is already the last character appended to path, so path.length() - 1 is
				// its index; "//" is excluded so the slashes after the scheme are never recorded.
				slashes.addElement(new Integer(path.length() - 1));
			}

			path.append(cs[i++]);
		}
		return path.toString();
	}

	public static boolean checkYesNo(String str, XMLError mError)
			throws XSLException {
		// String literals are interned, so comparing the interned input with == is an exact,
		// case-sensitive match: "Yes" and " yes" fail.
		if (str.intern() == "yes") {
			return true;
		} else if (str.intern() == "no") {
			return false;
		} else {
			// Any other value is reported through mError with both allowed words, and then an
			// XSLException wrapping that error is thrown, so the method never returns for it.
			mError.error2(1069, 1,
				"yes", "no");
			throw new XSLException(mError, 0);
		}
	}

	/**
	 * Index in this string is the 6-bit base64 value; '=' sits at index 64, which the & 0x3F masks
	 * in the decoder turn into 0.
	 */
	private static final String base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	/**
	 * Decodes base64 text after dropping spaces, tabs and CR-LF pairs, and returns null when the
	 * remaining length is not a multiple of 4. For example "TWE=" decodes to the two bytes 77 and
	 * 97.
	 */
	public static byte[] parseBase64Binary(String in) {
		char lastChar;
		char curChar = ' ';

		int endChar = in.length();

		StringBuffer tmpBuf = new StringBuffer(endChar);
		for (int i = 0; i < endChar; i++) {
			lastChar = curChar;
			curChar = in.charAt(i);
			// On a CR followed by LF, both characters are dropped: the CR was already appended
			// last round, so it is removed from the buffer and the LF is skipped. A lone CR or LF
			// is kept in the buffer and then counts toward the length check.
			if (lastChar == '\r' && curChar == '\n') {
				tmpBuf.setLength(tmpBuf.length() - 1);
				continue;
			} else if (curChar == '\t' || curChar == ' ') // Skip tabs and spaces
				continue;
			else
				tmpBuf.append(curChar);
		}
		String st = tmpBuf.toString();
		// A lone CR or LF stays in the buffer, counts toward this length, and is then decoded like
		// any other character.
		if (st.length() % 4 != 0)
			return null;
		// Four characters give three bytes, less one per trailing '=': "TWE=" gives 3 - 1 = 2
		// bytes.
		int retSize = st.length() / 4 * 3;
		if (st.endsWith("=="))
			retSize -= 2;
		else if (st.endsWith("="))
			retSize -= 1;
		byte[] ret = new byte[retSize];
		for (int i = st.length() / 4 - 1; i >= 0; i--) {
			// A character outside the alphabet gives -1 from indexOf, which the mask turns into
			// 63.
			int n1 = (base64Chars.indexOf(st.charAt(i * 4))) & 0x3F;
			int n2 = (base64Chars.indexOf(st.charAt(i * 4 + 1))) & 0x3F;
			int n3 = (base64Chars.indexOf(st.charAt(i * 4 + 2))) & 0x3F;
			int n4 = (base64Chars.indexOf(st.charAt(i * 4 + 3))) & 0x3F;
			// For "TWE=" the values are 19, 22, 4 and 0, so the first byte is (19 << 2) | (22 >>
			// 4) = 77 and the second is ((22 & 0xF) << 4) | (4 >> 2) = 97.
			int n = (n1 << 18) | (n2 << 12) | (n3 << 6) | n4;
			ret[i * 3] = (byte) ((n >> 16) & 0xFF);
			// The byte writes for padded positions are skipped; this keeps the last group inside
			// the array that retSize shortened.
			if (st.charAt(i * 4 + 2) != '=') {
				ret[i * 3 + 1] = (byte) ((n >> 8) & 0xFF);
				if (st.charAt(i * 4 + 3) != '=')
					ret[i * 3 + 2] = (byte) (n & 0xFF);
			}
		}

		return ret;
	}

	/**
	 * Encodes bytes as base64 with '=' padding and no line breaks; an empty array gives "".
	 */
	public static String printBase64Binary(byte[] input) {
		StringBuffer buf = new StringBuffer();
		int i;
		// Full three-byte groups only; the masks cancel sign extension of negative bytes, so each
		// index stays between 0 and 63.
		for (i = 0; i < input.length - input.length % 3; i += 3) {
			buf.append(base64Chars.charAt((input[i] >> 2) & 0x3F));
			buf.append(base64Chars.charAt(((input[i] & 0x3) << 4)
					+ ((input[i + 1] >> 4) & 0xF)));
			buf.append(base64Chars.charAt(((input[i + 1] & 0xF) << 2)
					+ ((input[i + 2] >> 6) & 0x3)));
			buf.append(base64Chars.charAt(input[i + 2] & 0x3F));
		}
		if (input.length % 3 != 0) {
			// Two leftover bytes give three characters and one '=': bytes 77 and 97 give "T", "W",
			// "E", then "=".
			if (input.length % 3 == 2) {
				buf.append(base64Chars.charAt((input[i] >> 2) & 0x3F));
				buf.append(base64Chars.charAt(((input[i] & 0x3) << 4)
						+ ((input[i + 1] >> 4) & 0xF)));
				buf.append(base64Chars.charAt((input[i + 1] & 0xF) << 2));
				buf.append("=");
			} else if (input.length % 3 == 1) {
				// One leftover byte gives two characters and "=="; the mask keeps only the low two
				// bits of the byte, shifted into the top of the second 6-bit value.
				buf.append(base64Chars.charAt((input[i] >> 2) & 0x3F));
				buf.append(base64Chars.charAt((input[i] << 4) & 0x3F));
				buf.append("==");
			}
		}
		return buf.toString();
	}

	/**
	 * Alternate label table, filled in the static block below and consulted first by
	 * getJavaEncoding when java.version starts with "1.1".
	 */
	public static Hashtable encodingMap116;

	static {
		// ---- Create table that maps preferred MIME names to Java encoding names.
		encodingMap = new Hashtable(600);
		// Both tables are built here, after chartype's block, so getJavaEncoding can be called
		// only once this block has run. Keys are matched exactly as written.
		encodingMap116 = new Hashtable(600);

		// Single-Byte Code Page Encodings
		encodingMap.put("ASCII", "ASCII");
		// Several labels map to each Java encoding name, so any of these aliases resolves to the
		// same encoding.
		encodingMap.put("US-ASCII", "ASCII");
		encodingMap.put("ANSI_X3.4-1986", "ASCII");
		encodingMap.put("US", "ASCII");
		encodingMap.put("CP367", "ASCII");
		encodingMap.put("CSASCII", "ASCII");
		encodingMap.put("IBM367", "ASCII");
		encodingMap.put("ISO-IR-6", "ASCII");
		encodingMap.put("ISO_646.IRV:1991", "ASCII");
		encodingMap.put("ISO646-US", "ASCII");
		encodingMap.put("ANSI_X3.4-1968", "ASCII");

		encodingMap.put("ISO-8859-1", "ISO8859_1");
		encodingMap.put("ISO_8859-1", "ISO8859_1");
		encodingMap.put("ISO_8859-1:1987", "ISO8859_1");
		encodingMap.put("ISO-IR-100", "ISO8859_1");
		encodingMap.put("LATIN1", "ISO8859_1");
		encodingMap.put("L1", "ISO8859_1");
		encodingMap.put("IBM819", "ISO8859_1");
		encodingMap.put("CP819", "ISO8859_1");
		encodingMap.put("CSISOLATIN1", "ISO8859_1");
		encodingMap.put("ISO-8859-2", "ISO8859_2");
		encodingMap.put("ISO_8859-2", "ISO8859_2");
		encodingMap.put("ISO_8859-2:1987", "ISO8859_2");
		encodingMap.put("ISO8859-2", "ISO8859_2");
		encodingMap.put("ISO-IR-101", "ISO8859_2");
		encodingMap.put("LATIN2", "ISO8859_2");
		encodingMap.put("L2", "ISO8859_2");
		encodingMap.put("CSISOLATIN2", "ISO8859_2");
		encodingMap.put("ISO-8859-3", "ISO8859_3");
		encodingMap.put("ISO_8859-3", "ISO8859_3");
		encodingMap.put("ISO_8859-3:1988", "ISO8859_3");
		encodingMap.put("ISO-IR-109", "ISO8859_3");
		encodingMap.put("LATIN3", "ISO8859_3");
		encodingMap.put("L3", "ISO8859_3");
		encodingMap.put("CSISOLATIN3", "ISO8859_3");
		encodingMap.put("ISO-8859-4", "ISO8859_4");
		encodingMap.put("ISO_8859-4", "ISO8859_4");
		encodingMap.put("ISO_8859-4:1988", "ISO8859_4");
		encodingMap.put("ISO-IR-110", "ISO8859_4");
		encodingMap.put("LATIN4", "ISO8859_4");
		encodingMap.put("L4", "ISO8859_4");
		encodingMap.put("CSISOLATIN4", "ISO8859_4");
		encodingMap.put("ISO-8859-5", "ISO8859_5");
		encodingMap.put("ISO_8859-5", "ISO8859_5");
		encodingMap.put("ISO_8859-5:1988", "ISO8859_5");
		encodingMap.put("ISO-IR-144", "ISO8859_5");
		encodingMap.put("CYRILLIC", "ISO8859_5");
		encodingMap.put("CSISOLATINCYRILLIC", "ISO8859_5");
		encodingMap.put("ISO-8859-6", "ISO8859_6");
		encodingMap.put("ISO_8859-6", "ISO8859_6");
		encodingMap.put("ISO_8859-6:1987", "ISO8859_6");
		encodingMap.put("ISO-IR-127", "ISO8859_6");
		encodingMap.put("ECMA-114", "ISO8859_6");
		encodingMap.put("ARABIC", "ISO8859_6");
		encodingMap.put("ASMO-708", "ISO8859_6");
		encodingMap.put("CSISOLATINARABIC", "ISO8859_6");
		encodingMap.put("ISO-8859-7", "ISO8859_7");
		encodingMap.put("ISO_8859-7", "ISO8859_7");
		encodingMap.put("ISO_8859-7:1987", "ISO8859_7");
		encodingMap.put("ISO-IR-126", "ISO8859_7");
		encodingMap.put("ECMA-118", "ISO8859_7");
		encodingMap.put("ELOT_928", "ISO8859_7");
		encodingMap.put("GREEK", "ISO8859_7");
		encodingMap.put("GREEK8", "ISO8859_7");
		encodingMap.put("CSISOLATINGREEK", "ISO8859_7");
		encodingMap.put("ISO-8859-8", "ISO8859_8");
		encodingMap.put("ISO_8859-8", "ISO8859_8");
		encodingMap.put("ISO_8859-8:1988", "ISO8859_8");
		encodingMap.put("ISO-IR-138", "ISO8859_8");
		encodingMap.put("HEBREW", "ISO8859_8");
		encodingMap.put("VISUAL", "ISO8859_8");
		encodingMap.put("ISO-8859-8 VISUAL", "ISO8859_8");
		encodingMap.put("CSISOLATINHEBREW", "ISO8859_8");
		encodingMap.put("ISO-8859-9", "ISO8859_9");
		encodingMap.put("ISO_8859-9", "ISO8859_9");
		encodingMap.put("ISO_8859-9:1989", "ISO8859_9");
		encodingMap.put("ISO-IR-148", "ISO8859_9");
		encodingMap.put("LATIN5", "ISO8859_9");
		encodingMap.put("L5", "ISO8859_9");
		encodingMap.put("CSISOLATIN5", "ISO8859_9");

		encodingMap.put("BIG5", "Big5");
		encodingMap.put("CSBIG5", "Big5");
		encodingMap.put("X-X-BIG5", "Big5");
		encodingMap.put("EBCDIC", "Cp037");
		encodingMap.put("EBCDIC-CP-US", "Cp037");
		encodingMap.put("EBCDIC-CP-CA", "Cp037");
		encodingMap.put("EBCDIC-CP-NL", "Cp037");
		encodingMap.put("EBCDIC-CP-WT", "Cp037");
		encodingMap.put("IBM037", "Cp037");
		encodingMap.put("CP037", "Cp037");
		encodingMap.put("CSIBM037", "Cp037");
		encodingMap.put("IBM273", "Cp273");
		encodingMap.put("CP273", "Cp273");
		encodingMap.put("CSIBM273", "Cp273");
		encodingMap.put("EBCDIC-CP-DK", "Cp277");
		encodingMap.put("EBCDIC-CP-NO", "Cp277");
		encodingMap.put("IBM277", "Cp277");
		encodingMap.put("CSIBM277", "Cp277");
		encodingMap.put("EBCDIC-CP-FI", "Cp278");
		encodingMap.put("EBCDIC-CP-SE", "Cp278");
		encodingMap.put("IBM278", "Cp278");
		encodingMap.put("CP278", "Cp278");
		encodingMap.put("CSIBM278", "Cp278");
		encodingMap.put("EBCDIC-CP-IT", "Cp280");
		encodingMap.put("IBM280", "Cp280");
		encodingMap.put("CP280", "Cp280");
		encodingMap.put("CSIBM280", "Cp280");
		encodingMap.put("EBCDIC-CP-ES", "Cp284");
		encodingMap.put("IBM284", "Cp284");
		encodingMap.put("CP284", "Cp284");
		encodingMap.put("CSIBM284", "Cp284");
		encodingMap.put("EBCDIC-CP-GB", "Cp285");
		encodingMap.put("IBM285", "Cp285");
		encodingMap.put("CP285", "Cp285");
		encodingMap.put("CSIBM285", "Cp285");
		encodingMap.put("EBCDIC-CP-FR", "Cp297");
		encodingMap.put("IBM297", "Cp297");
		encodingMap.put("CP297", "Cp297");
		encodingMap.put("CSIBM297", "Cp297");
		encodingMap.put("EBCDIC-CP-AR1", "Cp420");
		encodingMap.put("IBM420", "Cp420");
		encodingMap.put("CP420", "Cp420");
		encodingMap.put("CSIBM420", "Cp420");
		encodingMap.put("EBCDIC-CP-HE", "Cp424");
		encodingMap.put("IBM424", "Cp424");
		encodingMap.put("CP424", "Cp424");
		encodingMap.put("CSIBM424", "Cp424");
		encodingMap.put("IBM437", "Cp437");
		encodingMap.put("CP437", "Cp437");
		encodingMap.put("437", "Cp437");
		encodingMap.put("CSPC8CODEPAGE437", "Cp437");
		encodingMap.put("EBCDIC-CP-BE", "Cp500");
		encodingMap.put("EBCDIC-CP-CH", "Cp500");
		encodingMap.put("IBM500", "Cp500");
		encodingMap.put("CP500", "Cp500");
		encodingMap.put("CSIBM500", "Cp500");
		encodingMap.put("IBM775", "Cp775");
		encodingMap.put("CP775", "Cp775");
		encodingMap.put("CSPC775BALTIC", "Cp775");
		encodingMap.put("IBM850", "Cp850");
		encodingMap.put("CP850", "Cp850");
		encodingMap.put("850", "Cp850");
		encodingMap.put("CSPC850MULTILINGUAL", "Cp850");
		encodingMap.put("IBM852", "Cp852");
		encodingMap.put("852", "Cp852");
		encodingMap.put("CP852", "Cp852");
		encodingMap.put("CSPCP852", "Cp852");
		encodingMap.put("IBM855", "Cp855");
		encodingMap.put("CP855", "Cp855");
		encodingMap.put("855", "Cp855");
		encodingMap.put("CSIBM855", "Cp855");
		encodingMap.put("IBM857", "Cp857");
		encodingMap.put("CP857", "Cp857");
		encodingMap.put("857", "Cp857");
		encodingMap.put("CSIBM857", "Cp857");
		encodingMap.put("IBM860", "Cp860");
		encodingMap.put("CP860", "Cp860");
		encodingMap.put("860", "Cp860");
		encodingMap.put("CSIBM860", "Cp860");
		encodingMap.put("IBM861", "Cp861");
		encodingMap.put("CP861", "Cp861");
		encodingMap.put("861", "Cp861");
		encodingMap.put("CSIBM861", "Cp861");
		encodingMap.put("CP-IS", "Cp861");
		encodingMap.put("IBM862", "Cp862");
		encodingMap.put("CP862", "Cp862");
		encodingMap.put("862", "Cp862");
		encodingMap.put("CSPC862LATINHEBREW", "Cp862");
		encodingMap.put("IBM863", "Cp863");
		encodingMap.put("CP863", "Cp863");
		encodingMap.put("863", "Cp863");
		encodingMap.put("CSIBM863", "Cp863");
		encodingMap.put("IBM864", "Cp864");
		encodingMap.put("CP864", "Cp864");
		encodingMap.put("CSIBM864", "Cp864");
		encodingMap.put("IBM865", "Cp865");
		encodingMap.put("CP865", "Cp865");
		encodingMap.put("865", "Cp865");
		encodingMap.put("CSIBM865", "Cp865");
		encodingMap.put("IBM866", "Cp866");
		encodingMap.put("866", "Cp866");
		encodingMap.put("CP866", "Cp866");
		encodingMap.put("CSIBM866", "Cp866");
		encodingMap.put("IBM868", "Cp868");
		encodingMap.put("CP868", "Cp868");
		encodingMap.put("CP-AR", "Cp868");
		encodingMap.put("CSIBM868", "Cp868");
		encodingMap.put("IBM869", "Cp869");
		encodingMap.put("CP869", "Cp869");
		encodingMap.put("869", "Cp869");
		encodingMap.put("CP-GR", "Cp869");
		encodingMap.put("CSIBM869", "Cp869");
		encodingMap.put("EBCDIC-CP-ROECE", "Cp870");
		encodingMap.put("EBCDIC-CP-YU", "Cp870");
		encodingMap.put("IBM870", "Cp870");
		encodingMap.put("CP870", "Cp870");
		encodingMap.put("CSIBM870", "Cp870");
		encodingMap.put("EBCDIC-CP-IS", "Cp871");
		encodingMap.put("IBM871", "Cp871");
		encodingMap.put("CP871", "Cp871");
		encodingMap.put("CSIBM871", "Cp871");
		encodingMap.put("EBCDIC-CP-AR2", "Cp918");
		encodingMap.put("IBM918", "Cp918");
		encodingMap.put("CP918", "Cp918");
		encodingMap.put("CSIBM918", "Cp918");
		encodingMap.put("IBM1026", "Cp1026");
		encodingMap.put("CP1026", "Cp1026");
		encodingMap.put("CSIBM1026", "Cp1026");

		encodingMap.put("WINDOWS-1250", "Cp1250");
		encodingMap.put("X-CP1250", "Cp1250");
		encodingMap.put("WINDOWS-1251", "Cp1251");
		encodingMap.put("X-CP1251", "Cp1251");

		encodingMap.put("CP1047", "Cp1047");
		encodingMap.put("IBM1047", "Cp1047");
		encodingMap.put("CP1047", "Cp1047");
		encodingMap.put("IBM1047", "Cp1047");

		encodingMap.put("WINDOWS-1252", "Cp1252");
		encodingMap.put("WINDOWS-1253", "Cp1253");
		encodingMap.put("WINDOWS-1254", "Cp1254");
		encodingMap.put("WINDOWS-1255", "Cp1255");
		encodingMap.put("LOGICAL", "Cp1255");
		encodingMap.put("WINDOWS-1256", "Cp1256");
		encodingMap.put("WINDOWS-1257", "Cp1257");
		encodingMap.put("WINDOWS-1258", "Cp1258");

		encodingMap.put("GB2312", "EUC_CN");
		encodingMap.put("CHINESE", "EUC_CN");
		encodingMap.put("CSGB2312", "EUC_CN");
		encodingMap.put("CSISO58GB231280", "EUC_CN");
		encodingMap.put("GB_2312-80", "EUC_CN");
		encodingMap.put("ISO-IR-58", "EUC_CN");
		encodingMap.put("EUC-CN", "EUC_CN");
		encodingMap.put("EUC-JP", "EUC_JP");
		encodingMap.put("CSEUCPKDFMTJAPANESE", "EUC_JP");
		encodingMap.put("EXTENDED_UNIX_CODE_PACKED_FORMAT_FOR_JAPANESE", "EUC_JP");
		encodingMap.put("X-EUC", "EUC_JP");
		encodingMap.put("X-EUC-JP", "EUC_JP");
		encodingMap.put("KS_C_5601-1987", "EUC_KR");
		encodingMap.put("EUC-KR", "EUC_KR");
		encodingMap.put("KOREAN", "EUC_KR");
		encodingMap.put("KS_C_5601", "EUC_KR");
		encodingMap.put("CSKSC56011987", "EUC_KR");
		encodingMap.put("CSEUC-KR", "EUC_KR");
		encodingMap.put("EUC-TW", "EUC_TW");
		encodingMap.put("GBK", "GBK");
		encodingMap.put("ISO-2022-CN", "ISO2022CN");
		encodingMap.put("CSISO2022CN", "ISO2022CN");
		encodingMap.put("ISO-2022-KR", "ISO2022KR");
		encodingMap.put("CSISO2022KR", "ISO2022KR");
		encodingMap.put("ISO-2022-JP", "ISO2022JP");
		encodingMap.put("CSISO2022JP", "ISO2022JP");
		encodingMap.put("KOI8-R", "KOI8_R");
		encodingMap.put("CSKOI8-R", "KOI8_R");
		encodingMap.put("KOI", "KOI8_R");

		encodingMap.put("WINDOWS-874", "MS874");
		encodingMap.put("TIS-620", "TIS620");
		encodingMap.put("SHIFT_JIS", "MS932");
		encodingMap.put("MS_KANJI", "MS932");
		encodingMap.put("X-MS-CP932", "MS932");
		encodingMap.put("X-SJIS", "MS932");
		encodingMap.put("CSSHIFTJIS", "MS932");
		encodingMap.put("CSWINDOWS31J", "MS932");
		encodingMap.put("WINDOWS-949", "MS949");
		encodingMap.put("WINDOWS-950", "MS950");
		encodingMap.put("UTF-8", "UTF8");
		encodingMap.put("UNICODE-1-1-UTF-8", "UTF8");
		encodingMap.put("UNICODE-2-0-UTF-8", "UTF8");
		encodingMap.put("X-UNICODE-2-0-UTF-8", "UTF8");
		encodingMap.put("JUTF8", "UTF8");

		encodingMap.put("IBM00858", "Cp858");
		encodingMap.put("CCSID00858", "Cp858");
		encodingMap.put("CP00858", "Cp858");
		encodingMap.put("PC-MULTILINGUAL-850+EURO", "Cp858");

		encodingMap.put("IBM00924", "Cp924");
		encodingMap.put("CCSID00924", "Cp924");
		encodingMap.put("CP00924", "Cp924");
		encodingMap.put("EBCDIC-LATIN9--EURO", "Cp924");

		encodingMap.put("IBM01140", "Cp1140");
		encodingMap.put("CCSID01140", "Cp1140");
		encodingMap.put("CP01140", "Cp1140");
		encodingMap.put("EBCDIC-US-37+EURO", "Cp1140");

		encodingMap.put("IBM01141", "Cp1141");
		encodingMap.put("CCSID01141", "Cp1141");
		encodingMap.put("CP01141", "Cp1141");
		encodingMap.put("EBCDIC-DE-273+EURO", "Cp1141");

		encodingMap.put("IBM01142", "Cp1142");
		encodingMap.put("CCSID01142", "Cp1142");
		encodingMap.put("CP01142", "Cp1142");
		encodingMap.put("EBCDIC-DK-277+EURO", "Cp1142");
		encodingMap.put("EBCDIC-NO-277+EURO", "Cp1142");

		encodingMap.put("IBM01143", "Cp1143");
		encodingMap.put("CCSID01143", "Cp1143");
		encodingMap.put("CP01143", "Cp1143");
		encodingMap.put("EBCDIC-FI-278+EURO", "Cp1143");
		encodingMap.put("EBCDIC-SE-278+EURO", "Cp1143");

		encodingMap.put("IBM01144", "Cp1144");
		encodingMap.put("CCSID01144", "Cp1144");
		encodingMap.put("CP01144", "Cp1144");
		encodingMap.put("EBCDIC-IT-280+EURO", "Cp1144");

		encodingMap.put("IBM01145", "Cp1145");
		encodingMap.put("CCSID01145", "Cp1145");
		encodingMap.put("CP01145", "Cp1145");
		encodingMap.put("EBCDIC-ES-284+EURO", "Cp1145");

		encodingMap.put("IBM01146", "Cp1146");
		encodingMap.put("CCSID01146", "Cp1146");
		encodingMap.put("CP01146", "Cp1146");
		encodingMap.put("EBCDIC-GB-285+EURO", "Cp1146");

		encodingMap.put("IBM01147", "Cp1147");
		encodingMap.put("CCSID01147", "Cp1147");
		encodingMap.put("CP01147", "Cp1147");
		encodingMap.put("EBCDIC-FR-297+EURO", "Cp1147");

		encodingMap.put("IBM01148", "Cp1148");
		encodingMap.put("CP01148", "Cp1148");
		encodingMap.put("CCSID01148", "Cp1148");
		encodingMap.put("EBCDIC-INTERNATIONAL-500+EURO", "Cp1148");

		encodingMap.put("IBM01149", "Cp1149");
		encodingMap.put("CCSID01149", "Cp1149");
		encodingMap.put("CP01149", "Cp1149");
		encodingMap.put("EBCDIC-IS-871+EURO", "Cp1149");

		// ---- Create table that maps J1.1.6 names
		encodingMap116.put("ISO-8859-1", "8859_1");
		// Only the labels listed here override encodingMap for such a JVM; any other label still
		// falls back to encodingMap.
		encodingMap116.put("ISO_8859-1", "8859_1");
		encodingMap116.put("ISO_8859-1:1987", "8859_1");
		encodingMap116.put("ISO-ir-100", "8859_1");
		encodingMap116.put("LATIN1", "8859_1");
		encodingMap116.put("L1", "8859_1");
		encodingMap116.put("IBM819", "8859_1");
		encodingMap116.put("CP819", "8859_1");
		encodingMap116.put("CSISOLATIN1", "8859_1");
		encodingMap116.put("ISO-8859-2", "8859_2");
		encodingMap116.put("ISO_8859-2", "8859_2");
		encodingMap116.put("ISO_8859-2:1987", "8859_2");
		encodingMap116.put("8859-2", "8859_2");
		encodingMap116.put("ISO-IR-101", "8859_2");
		encodingMap116.put("LATIN2", "8859_2");
		encodingMap116.put("L2", "8859_2");
		encodingMap116.put("CSISOLATIN2", "8859_2");
		encodingMap116.put("ISO-8859-3", "8859_3");
		encodingMap116.put("ISO_8859-3", "8859_3");
		encodingMap116.put("ISO_8859-3:1988", "8859_3");
		encodingMap116.put("ISO-IR-109", "8859_3");
		encodingMap116.put("LATIN3", "8859_3");
		encodingMap116.put("L3", "8859_3");
		encodingMap116.put("CSISOLATIN3", "8859_3");
		encodingMap116.put("ISO-8859-4", "8859_4");
		encodingMap116.put("ISO_8859-4", "8859_4");
		encodingMap116.put("ISO_8859-4:1988", "8859_4");
		encodingMap116.put("ISO-IR-110", "8859_4");
		encodingMap116.put("LATIN4", "8859_4");
		encodingMap116.put("L4", "8859_4");
		encodingMap116.put("CSISOLATIN4", "8859_4");
		encodingMap116.put("ISO-8859-5", "8859_5");
		encodingMap116.put("ISO_8859-5", "8859_5");
		encodingMap116.put("ISO_8859-5:1988", "8859_5");
		encodingMap116.put("ISO-IR-144", "8859_5");
		encodingMap116.put("CYRILLIC", "8859_5");
		encodingMap116.put("CSISOLATINCYRILLIC", "8859_5");
		encodingMap116.put("ISO-8859-6", "8859_6");
		encodingMap116.put("ISO_8859-6", "8859_6");
		encodingMap116.put("ISO_8859-6:1987", "8859_6");
		encodingMap116.put("ISO-IR-127", "8859_6");
		encodingMap116.put("ECMA-114", "8859_6");
		encodingMap116.put("ARABIC", "8859_6");
		encodingMap116.put("ASMO-708", "8859_6");
		encodingMap116.put("CSISOLATINARABIC", "8859_6");
		encodingMap116.put("ISO-8859-7", "8859_7");
		encodingMap116.put("ISO_8859-7", "8859_7");
		encodingMap116.put("ISO_8859-7:1987", "8859_7");
		encodingMap116.put("ISO-IR-126", "8859_7");
		encodingMap116.put("ECMA-118", "8859_7");
		encodingMap116.put("ELOT_928", "8859_7");
		encodingMap116.put("GREEK", "8859_7");
		encodingMap116.put("GREEK8", "8859_7");
		encodingMap116.put("CSISOLATINGREEK", "8859_7");
		encodingMap116.put("ISO-8859-8", "8859_8");
		encodingMap116.put("ISO_8859-8", "8859_8");
		encodingMap116.put("ISO_8859-8:1988", "8859_8");
		encodingMap116.put("ISO-IR-138", "8859_8");
		encodingMap116.put("HEBREW", "8859_8");
		encodingMap116.put("VISUAL", "8859_8");
		encodingMap116.put("ISO-8859-8 VISUAL", "8859_8");
		encodingMap116.put("CSISOLATINHEBREW", "8859_8");
		encodingMap116.put("ISO-8859-9", "8859_9");
		encodingMap116.put("ISO_8859-9", "8859_9");
		encodingMap116.put("ISO_8859-9:1989", "8859_9");
		encodingMap116.put("ISO-IR-148", "8859_9");
		encodingMap116.put("LATIN5", "8859_9");
		encodingMap116.put("L5", "8859_9");
		encodingMap116.put("CSISOLATIN5", "8859_9");
		encodingMap116.put("SHIFT_JIS", "SJIS");
		encodingMap116.put("MS_KANJI", "SJIS");
		encodingMap116.put("X-MS-CP932", "SJIS");
		encodingMap116.put("X-SJIS", "SJIS");
		encodingMap116.put("CSSHIFTJIS", "SJIS");
		encodingMap116.put("CSWINDOWS31J", "SJIS");
		encodingMap116.put("ISO-2022-JP", "JIS");
		encodingMap116.put("EUC-JP", "EUCJIS");
		encodingMap116.put("EUC-KR", "KSC5601");

	}
}
