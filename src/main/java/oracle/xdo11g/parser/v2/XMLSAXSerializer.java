/*
 * Serializes a stream of SAX events back into XML text, acting as a content, lexical and
 * declaration handler that writes each event to one XMLOutputStream as it arrives. Three shared
 * flags drive layout: firstElement, textPrinted and elemEmpty decide whether a newline and indent
 * come before markup, and whether an element closes with "/>" or with an end tag. The XML
 * declaration and the encoding are settled in startDocument, either from setProperty values or,
 * when the stored locator is an XMLLocator, from its version, encoding and standalone values.
 * While entityDepth is above zero, most event handlers return early, so only the entity reference
 * is written, and endDocument flushes everything.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class XMLSAXSerializer
        extends DefaultHandler
        implements XMLConstants, LexicalHandler, DeclHandler {
    /**
     * Property names accepted by setProperty; any other name there throws
     * IllegalArgumentException.
     */
    public static final String ENCODING =
        "oracle.xdo11g.parser.v2.XMLSAXSerializer.encoding";
    public static final String INDENT =
        "oracle.xdo11g.parser.v2.XMLSAXSerializer.indent";
    public static final String OMIT_XML_DECL =
        "oracle.xdo11g.parser.v2.XMLSAXSerializer.omit-xml-decl";


    /**
     * Both constructors wrap the target in an XMLOutputStream, and every write in this class goes
     * through it.
     */
    public XMLSAXSerializer(PrintWriter writer) {
        super();
        out = new XMLOutputStream(writer);
    }

    public XMLSAXSerializer(OutputStream stream) {
        super();
        out = new XMLOutputStream(stream);
    }

    /*
     * Supported properties are ENCODING (sets the output encoding and the
     * "encoding" attribute of the XML declaration), INDENT and OMIT_XML_DECL.
     * Any other name is rejected with an IllegalArgumentException.
     */
    public void setProperty(String name, Object value) {
        if (ENCODING.equals(name)) {
            try {
                // out.setEncoding runs before the field is assigned, so if it throws, the encoding
                // field keeps its old value. A non-String value fails the cast with
                // ClassCastException.
                out.setEncoding((String)value, true, true);
                encoding = (String)value;
            } catch (IOException ioe) {
                throw new IllegalArgumentException(ioe.getMessage());
            }
        } else if (INDENT.equals(name)) {
            // Only Boolean.TRUE selects style 1; false, null or any other object selects style 2.
            if (Boolean.TRUE.equals(value))
                out.setOutputStyle(1);
            else
                out.setOutputStyle(2);
        } else if (OMIT_XML_DECL.equals(name)) {
            // Omitting sets FALSE and not omitting sets TRUE. A TRUE set here makes startDocument
            // write the declaration even without an XMLLocator, and FALSE stops startDocument from
            // switching it on.
            if (Boolean.TRUE.equals(value))
                printXMLDecl = Boolean.FALSE;
            else
                printXMLDecl = Boolean.TRUE;
        } else
            throw new IllegalArgumentException();
    }

    /**
     * SAX parsers call this before startDocument, which is the only place the stored locator is
     * read.
     */
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    /**
     * finalFlush is called after the ordinary flush; endDocument reaches both through this method.
     */
    public void flush() throws IOException {
        out.flush();
        out.finalFlush();
    }

    public void startDocument() throws SAXException {

        String standalone = null;

        // The locator fills in only what the caller left open. printXMLDecl becomes TRUE only when
        // it is still null and a version is known, and the locator's encoding is used only when no
        // ENCODING property was set.
        if ((locator != null) && (locator instanceof XMLLocator)) {
            XMLLocator xmlLocator = (XMLLocator)locator;

            if ((xmlLocator.getXMLVersion() != null) &&
                (printXMLDecl != Boolean.FALSE))
                printXMLDecl = Boolean.TRUE;
            standalone = xmlLocator.getStandalone();
            if (encoding == null) {
                encoding = xmlLocator.getEncoding();
                if (encoding != null) {
                    // an empty encoding is treated as UTF-8
                    if (encoding.equals(""))
                        encoding = "UTF-8";
                    try {
                        out.setEncoding(encoding, true, true);
                    } catch (IOException ioe) {
                        throw new SAXException(ioe.getMessage());
                    }
                }
            }
        }
        try {
            // An identity comparison works here because printXMLDecl only ever holds null,
            // Boolean.TRUE or Boolean.FALSE. With null (no XMLLocator and no property), no
            // declaration is written. Example: encoding "UTF-8" and standalone "yes" give <?xml
            // version = '1.0' encoding = 'UTF-8' standalone = 'yes'?>.
            if (printXMLDecl == Boolean.TRUE) {
                out.writeChars("<?xml version = '1.0'");
                if (encoding != null)
                    out.writeChars(" encoding = '" + encoding + "'");
                if (standalone != null)
                    out.writeChars(" standalone = '" + standalone + "'");
                out.writeChars("?>");
            }
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void endDocument() throws SAXException {
        try {
            flush();
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void startElement(String namespaceURI, String localName,
                             String fullName, Attributes attr)
            throws SAXException {

        if (entityDepth > 0) {
            return;
        }

        try {
            // A newline and indent come before a tag only when it is not the first markup and no
            // text was just written, which keeps mixed content unchanged. Example for <a><b/></a>:
            // a is written bare, b on a new indented line, and </a> on its own line.
            if (!textPrinted && !firstElement) {
                out.writeNewLine();
                out.writeIndent();
            }
            firstElement = false;
            // elemEmpty stays true until content arrives, and endElement uses it to choose between
            // "/>" and an end tag.
            elemEmpty = true;
            textPrinted = false;
            out.writeChars("<");
            out.writeChars(fullName);
            printAttributes(localName, attr);
            out.writeChars(">");
            // The indent rises after the start tag and is lowered first thing in endElement, so an
            // end tag lines up with its start tag.
            out.addIndent(1);
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
        return;
    }

    public void endElement(String namespaceURI, String localName,
                           String fullName) throws SAXException {
        if (entityDepth > 0) {
            return;
        }

        try {
            // When nothing followed the start tag, out.pop(1) is called and "/>" is written
            // instead of an end tag.
            out.addIndent(-1);
            if (elemEmpty) {
                out.pop(1);
                out.writeChars("/>");
            } else {
                if (!textPrinted) {
                    out.writeNewLine();
                    out.writeIndent();
                }
                out.writeChars("</" + fullName + ">");
            }
            // Resetting elemEmpty to false means the parent, once a child has closed, is seen as
            // non-empty and gets a full end tag.
            elemEmpty = false;
            textPrinted = false;
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void processingInstruction(String name, String data)
            throws SAXException {
        if (entityDepth > 0) {
            return;
        }

        try {
            if (!textPrinted && !firstElement) {
                out.writeNewLine();
                out.writeIndent();
            }
            firstElement = false;
            // An instruction counts as content, so the enclosing element is closed with an end
            // tag. The target and data are written with one space between them and are not
            // escaped.
            elemEmpty = false;
            textPrinted = false;
            out.writeChars("<?");
            out.writeChars(name + " " + data);
            out.writeChars("?>");
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void characters(char ch[], int start, int length)
            throws SAXException {
        if (entityDepth > 0) {
            return;
        }

        elemEmpty = false;
        textPrinted = true;
        int end = start + length;

        try {
            for (int i = start; i < end; i++) {
                // Outside CDATA, only '&' and '<' are escaped, and '>' is written as is. Example:
                // "a<b&c" becomes "a&lt;b&amp;c". Inside CDATA every character is written raw.
                if (!inCDATA && (ch[i] == '&'))
                    out.writeChars("&amp;");
                else if (!inCDATA && (ch[i] == '<'))
                    out.writeChars("&lt;");
                else
                    out.write(ch[i]);
            }
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void startDTD(String name, String publicId, String systemId)
            throws SAXException {
        if (entityDepth > 0) {
            return;
        }
        try {
            // The DOCTYPE is left open: endDTD writes the closing ">", and any declarations in
            // between first open an internal subset through intSubset().
            out.writeChars("<!DOCTYPE ");
            out.writeChars(name);
            if (publicId != null) {
                out.writeChars(" PUBLIC ");
                out.writeQuotedString(publicId);
                out.writeChars(" ");
                out.writeQuotedString(systemId);
            } else if (systemId != null) {
                out.writeChars(" SYSTEM ");
                out.writeQuotedString(systemId);
            }
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    /**
     * Writes " [" and a newline the first time a declaration appears in the current DTD; the flag
     * makes every later call do nothing until endDTD resets it.
     */
    void intSubset() throws IOException {
        if (!intSubset) {
            intSubset = true;
            out.writeChars(" [");
            out.writeNewLine();
        }
    }

    public void endDTD() throws SAXException {

        if (entityDepth > 0) {
            return;
        }

        try {
            // Example with one element declaration: <!DOCTYPE a [, newline, <!ELEMENT a
            // (#PCDATA)>, newline, ]>. With no declarations, only ">" follows the DOCTYPE name and
            // ids.
            if (intSubset) {
                out.writeChars("]");
            }
            intSubset = false;
            out.writeChars(">");
            out.writeNewLine();
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    /**
     * Individual SAX parsers may differ as to which names, if any, are passed
     * to startEntity().  Entity names include:
     * <ul>
     *      <li>A normal XML entity name</li>
     *      <li>"[document]" which represents the document itself</li>
     *      <li>"[dtd]" which represents the document's dtd</li>
     *      <li>"[external-subset]" which represents the document's dtd external subset</li>
     *      <li>"[doctype]" which represents the document's doctype</li>
     * </ul>
     * At the outermost level every name except "[dtd]" is written as an
     * entity reference; all output inside an entity is suppressed.
     *
     * @param name Name of the entity to start
     * @exception SAXException wraps an I/O Exception, if one occurs
     */
    public void startEntity(String name) throws SAXException {

        // Example: text "&foo;" that expands to "bar" writes "&foo;", raises the depth to 1 so
        // characters("bar") is skipped, and endEntity brings the depth back to 0.
        if ((entityDepth == 0) && (!name.equals("[dtd]"))) {
            try {
                // The reference is content written inline like text, so the element is not empty.
                elemEmpty = false;
                textPrinted = true;
                out.writeChars("&" + name + ";");
            } catch (IOException ioe) {
                throw new SAXException(ioe.getMessage());
            }
        }
        // The depth is raised for "[dtd]" and for nested entities too, so external DTD
        // declarations and nested expansions are suppressed as well.
        entityDepth++;
    }

    public void endEntity(String name) throws SAXException {
        // No check is made here; every startEntity must be matched by one endEntity, or output
        // stays suppressed or the depth goes negative.
        entityDepth--;
    }

    public void startCDATA() throws SAXException {

        if (entityDepth > 0) {
            return;
        }

        try {
            // inCDATA switches off escaping in characters until endCDATA; the text of the section
            // is written between the markers exactly as received.
            inCDATA = true;
            elemEmpty = false;
            textPrinted = true;
            out.writeChars("<![CDATA[");
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void endCDATA() throws SAXException {

        if (entityDepth > 0) {
            return;
        }

        try {
            inCDATA = false;
            out.writeChars("]]>");
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void comment(char ch[], int start, int length) throws SAXException {

        if (entityDepth > 0) {
            return;
        }

        try {
            if (!textPrinted && !firstElement) {
                out.writeNewLine();
                out.writeIndent();
            }
            firstElement = false;
            elemEmpty = false;
            textPrinted = false;
            // Comment text is copied character by character without any escaping; layout follows
            // the same newline rules as elements.
            out.writeChars("<!--");
            int end = start + length;
            for (int i = start; i < end; i++) {
                out.write(ch[i]);
            }
            out.writeChars("-->");
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void elementDecl(String elementName, String model)
            throws SAXException {

        if (entityDepth > 0) {
            return;
        }
        try {
            // Every declaration handler calls intSubset() first, so the " [" opener is written
            // exactly once, before the first declaration.
            intSubset();
            out.writeChars("<!ELEMENT ");
            out.writeChars(elementName + " ");
            out.writeChars(model);
            out.writeChars(">");
            out.writeNewLine();
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void attributeDecl(String elementName, String attrName, String type,
                              String mode, String value) throws SAXException {

        if (entityDepth > 0) {
            return;
        }
        try {
            intSubset();
            out.writeChars("<!ATTLIST ");
            out.writeChars(elementName + " ");
            out.writeChars(" ");
            out.writeChars(attrName + " ");
            out.writeChars(type);
            // mode (for example #REQUIRED or #FIXED) and the default value are each written only
            // when they are non-null.
            if (mode != null) {
                out.writeChars(" " + mode);
            }
            if (value != null) {
                out.writeChars(" ");
                out.writeQuotedString(value);
            }
            out.writeChars(">");
            out.writeNewLine();
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void internalEntityDecl(String entityName, String value)
            throws SAXException {

        if (entityDepth > 0) {
            return;
        }
        try {
            intSubset();
            out.writeChars("<!ENTITY ");
            out.writeChars(entityName + " ");
            out.writeQuotedString(value);
            out.writeChars(">");
            out.writeNewLine();
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void externalEntityDecl(String entityName, String publicId,
                                   String systemId) throws SAXException {

        if (entityDepth > 0) {
            return;
        }
        try {
            intSubset();
            out.writeChars("<!ENTITY ");
            out.writeChars(entityName);
            // With a public id, the system id is written straight after it without a null check,
            // unlike notationDecl.
            if (publicId != null) {
                out.writeChars(" PUBLIC ");
                out.writeQuotedString(publicId);
                out.writeChars(" ");
                out.writeQuotedString(systemId);
            } else if (systemId != null) {
                out.writeChars(" SYSTEM ");
                out.writeQuotedString(systemId);
            }
            out.writeChars(">");
            out.writeNewLine();
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void notationDecl(String name, String publicId, String systemId)
            throws SAXException {

        if (entityDepth > 0) {
            return;
        }
        try {
            intSubset();
            out.writeChars("<!NOTATION ");
            out.writeChars(name);
            // For notations the system id is optional even after a public id, so each id is
            // written only when present.
            if (publicId != null) {
                out.writeChars(" PUBLIC ");
                out.writeQuotedString(publicId);
                if (systemId != null) {
                    out.writeChars(" ");
                    out.writeQuotedString(systemId);
                }
            } else if (systemId != null) {
                out.writeChars(" SYSTEM ");
                out.writeQuotedString(systemId);
            }
            out.writeChars(">");
            out.writeNewLine();
        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }
    }

    public void unparsedEntityDecl(String entityName, String publicId,
                                   String systemId, String notationName)
            throws SAXException {

        if (entityDepth > 0) {
            return;
        }

        try {
            intSubset();
            out.writeChars("<!ENTITY ");
            out.writeChars(entityName);
            if (publicId != null) {
                out.writeChars(" PUBLIC ");
                out.writeQuotedString(publicId);
                out.writeChars(" ");
                out.writeQuotedString(systemId);
            } else if (systemId != null) {
                out.writeChars(" SYSTEM ");
                out.writeQuotedString(systemId);
            }
            // NDATA and the notation name always follow the ids; this is what separates an
            // unparsed entity from an external parsed one.
            out.writeChars(" NDATA ");
            out.writeChars(notationName);
            out.writeChars(">");
            out.writeNewLine();

        } catch (IOException ioe) {
            throw new SAXException(ioe.getMessage());
        }

    }

    // ------ Private Methods ----------------------------------------------
    private void printAttributes(String name, Attributes attr)
            throws SAXException, IOException {

        // Each attribute is written as qname="value", using code 34 (the double quote) as the
        // delimiter.
        int length = attr.getLength();
        String value;
        char[] chAttVal;
        int j;

        for (int i = 0; i < length; i++) {
            out.writeChars(" ");
            out.writeChars(attr.getQName(i));
            value = attr.getValue(i);
            out.writeChars("=");
            out.write(34);
            j = value.length();
            chAttVal = new char[j];
            value.getChars(0, j, chAttVal, 0);
            for (j = 0; j < chAttVal.length; j++) {
                // Besides markup characters, CR, LF and tab are written as character references so
                // that attribute-value normalization on reparse does not turn them into spaces.
                // Example: a"b plus a newline becomes "a&quot;b&#xA;".
                if (chAttVal[j] == '&')
                    out.writeChars("&amp;");
                else if (chAttVal[j] == '<')
                    out.writeChars("&lt;");
                else if (chAttVal[j] == '\"')
                    out.writeChars("&quot;");
                else if (chAttVal[j] == '\r')
                    out.writeChars("&#xD;");
                else if (chAttVal[j] == '\n')
                    out.writeChars("&#xA;");
                else if (chAttVal[j] == '\t')
                    out.writeChars("&#x9;");
                else
                    out.write(chAttVal[j]);

            }
            out.write(34);
        }
    }

    //---------------------------------------------------------------------------
    //                                 Fields
    //---------------------------------------------------------------------------
    boolean                       elemEmpty = true;
    /**
     * True right after character data, CDATA or an entity reference; it stops the next tag from
     * getting a newline and indent.
     */
    boolean                       textPrinted = false;
    /**
     * True until the first element, instruction or comment, so the first one is not preceded by a
     * newline.
     */
    boolean                       firstElement = true;
    /**
     * Three states: null means undecided, TRUE means write the declaration, and FALSE means
     * omitted by the OMIT_XML_DECL property.
     */
    Boolean                       printXMLDecl = null;
    boolean                       inCDATA = false;
    /**
     * Set once the internal-subset " [" has been written for the current DTD, and cleared by
     * endDTD.
     */
    boolean                       intSubset = false;
    /**
     * Nesting level of the entities being expanded; anything above zero suppresses output.
     */
    int                           entityDepth = 0;
    /**
     * Set either from the ENCODING property or, in startDocument, from the locator; it is also
     * printed in the declaration.
     */
    String                        encoding = null;
    Locator                       locator = null;
    XMLOutputStream                  out;
}
