/*
 * Collects JAXP flags and a fixed set of named attributes, then applies them to each new builder.
 * newDocumentBuilder copies the standard flags onto the builder's DOMParser. It then forwards the
 * stored attributes, dropping the schema ones when not validating, and finally passes the
 * connection and DOM kind to the builder itself. setAttribute and getAttribute accept only the
 * names that isValidAttribute knows. SCHEMA_SOURCE becomes acceptable only after SCHEMA_LANGUAGE
 * has been stored as the XML Schema namespace, so call order matters. The only feature accepted is
 * secure processing.
 */
package oracle.xdo11g.jaxp;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xdo11g.parser.v2.DOMParser;

public class JXDocumentBuilderFactory extends DocumentBuilderFactory {

    public static final String ERROR_STREAM            = "oracle.xdo11g.parser.DOMParser.ErrorStream";
    public static final String ERROR_ENCODING          = "oracle.xdo11g.parser.DOMParser.ErrorEncoding";
    public static final String SHOW_WARNINGS           = "oracle.xdo11g.parser.DOMParser.ShowWarning";
    public static final String DEBUG_MODE              = "oracle.xdo11g.parser.DOMParser.DebugMode";
    public static final String NODE_FACTORY            = "oracle.xdo11g.parser.DOMParser.NodeFactory";
    public static final String DTD_OBJECT              = "oracle.xdo11g.parser.XMLParser.DTDObject";
    public static final String USE_DTD_ONLY_FOR_VALIDATION =
                                    "oracle.xdo11g.parser.XMLParser.UseDTDForValidation";
    public static final String SCHEMA_OBJECT           = "oracle.xdo11g.parser.XMLParser.SchemaObject";
    public static final String BASE_URL                = "oracle.xdo11g.parser.XMLParser.BaseURL";

    public static final String SCHEMA_LANGUAGE         = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    public static final String SCHEMA_SOURCE           = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    public static final String XSDRECNS                = "http://www.w3.org/2001/XMLSchema";

    /**
     * Created on the first accepted setAttribute; null means no attribute was ever set.
     */
    private Hashtable          attributes;
    private boolean            secureProcessing;

    public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
    {
        JXDocumentBuilder builder = new JXDocumentBuilder();
        DOMParser dp = builder.getDOMParser();

        // The parser is told only to stop expanding; when expansion is on, its own default
        // applies.
        if (!isExpandEntityReferences())
            dp.setAttribute("oracle.xdo11g.parser.XMLParser.ExpandEntityRef", Boolean.FALSE);
        dp.setValidationMode(isValidating());

        // Coalescing merges CDATA into text, so CDATA sections are retained only when coalescing
        // is off.
        dp.retainCDATASection(!isCoalescing());

        // Ignoring element-content whitespace resets preservation; otherwise whitespace is
        // preserved explicitly.
        if (isIgnoringElementContentWhitespace())
            dp.resetPreserveWhitespace();
        else
            dp.setPreserveWhitespace(true);

        if (attributes != null) {
            Object key;
            Enumeration e = attributes.keys();
            while (e.hasMoreElements()) {
                key=e.nextElement();
                // Example: with validation off, a stored schemaLanguage and schemaSource are both
                // skipped, while BASE_URL is still passed on.
                if (!isValidating() &&
                    ((key.equals(SCHEMA_LANGUAGE)||key.equals(SCHEMA_SOURCE))) )
                    continue; // un-validating. skip schema stuff
                // Every other key, including the connection and kind names, also reaches the
                // parser as an attribute.
                dp.setAttribute((String)key, attributes.get(key));
            }
            // DOM attributes
            builder.setConnection((Connection) attributes.get("oracle.xdo11g.parser.XMLDocument.Connection"));
            // An unset kind arrives as null and becomes THIN; a value that is not a String fails
            // the cast with ClassCastException.
            builder.setDOMKind((String) attributes.get("oracle.xdo11g.parser.XMLDocument.Kind") );
        }

        return builder;
    }

    public boolean isIgnoreElementContentWhitespace() {
        return isIgnoringElementContentWhitespace();
    }

    public void setIgnoreElementContentWhitespace(boolean whitespace) {
        setIgnoringElementContentWhitespace(whitespace);
    }

    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        if (isValidAttribute(name)) {
            if (attributes==null) attributes=new Hashtable(5);
            attributes.put(name, value);
        } else {
            // Unknown names are rejected, and so is SCHEMA_SOURCE while no XML Schema language is
            // stored.
            throw new IllegalArgumentException();
        }
    }

    public Object getAttribute(String name) throws IllegalArgumentException {
        if (isValidAttribute(name)) {
            // A valid name that was never set returns null.
            return (attributes!=null) ? attributes.get(name) : null;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Only secure processing is known; the parser reads nothing else, so the value is just kept.
     */
    public void setFeature(String name, boolean value) throws ParserConfigurationException {
        // Any other feature name fails with a ParserConfigurationException carrying that name.
        if (!javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING.equals(name))
            throw new ParserConfigurationException(name);
        secureProcessing = value;
    }

    public boolean getFeature(String name) throws ParserConfigurationException {
        if (!javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING.equals(name))
            throw new ParserConfigurationException(name);
        return secureProcessing;
    }

    private boolean isValidAttribute(String name) {
        // Interning lets the == tests below match, because string constants and literals are
        // interned; a null name throws NullPointerException here.
        String inname = name.intern();
        if (  inname == ERROR_STREAM ||
              inname == ERROR_ENCODING ||
              inname == SHOW_WARNINGS ||
              inname == DEBUG_MODE ||
              inname == NODE_FACTORY ||
              inname == DTD_OBJECT ||
              inname == SCHEMA_OBJECT ||
              inname == BASE_URL ||
              inname == "oracle.xdo11g.parser.XMLDocument.Connection" ||
              inname == "oracle.xdo11g.parser.XMLDocument.Kind" ||
              inname == USE_DTD_ONLY_FOR_VALIDATION ||
              inname == SCHEMA_LANGUAGE )
            return true;
        // Example: setAttribute(SCHEMA_LANGUAGE, XSDRECNS) followed by setAttribute(SCHEMA_SOURCE,
        // s) succeeds, but the reverse order throws on the source.
        if (inname == SCHEMA_SOURCE) {
            return (attributes!= null &&
                    XSDRECNS.equals(attributes.get(SCHEMA_LANGUAGE)) );
        }
        return false;
    }
}
