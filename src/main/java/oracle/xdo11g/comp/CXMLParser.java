/*
 * Replays a binary XML infoset as SAX callbacks on the registered ContentHandler, reading it
 * through a CXMLStream built over either a named file or an existing ObjectInput. Both public
 * parse methods build that stream, take its InfosetReader and hand it to the package-level loop,
 * which maps each event code to one handler call or skips it. Start events push their qualified
 * name on a shared stack, so each end event reports the name its start pushed. The content handler
 * must be set before parsing, while the error handler is only stored and returned.
 */
package oracle.xdo11g.comp;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.Stack;

import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.util.QxName;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class CXMLParser implements CXMLConstants
{
    ContentHandler contentHandler;
    ErrorHandler errorHandler;

    /**
     * Holds the QxName of each open element, innermost on top; it is instance state, so it carries
     * over between parse calls on the same object.
     */
    Stack qnames = new Stack();

    public void setContentHandler(ContentHandler cH)
    {
        contentHandler = cH;
    }
    public ContentHandler getContentHandler()
    {
        return contentHandler;
    }
    public void setErrorHandler(ErrorHandler eH)
    {
        errorHandler = eH;
    }
    public ErrorHandler getErrorHandler()
    {
        return errorHandler;
    }

    public void parse(String fileName) throws IOException, SAXException
    {
        BufferedInputStream bufInput = null;
        CXMLStream cxmlStream = null;
        try
        {
            // The file must hold Java serialized data, because the ObjectInputStream constructor
            // reads a stream header at once and throws IOException otherwise.
            bufInput = new BufferedInputStream(new FileInputStream(fileName));
            cxmlStream = new CXMLStream();
            cxmlStream.setObjectInput(new ObjectInputStream(bufInput));
            parse(cxmlStream.getInfosetReader());
        }
        finally
        {
            // Runs even when parsing throws, closing the buffered file stream and then the
            // CXMLStream.
            if (bufInput != null)
            {
                bufInput.close();
            }
            if (cxmlStream != null)
            {
                cxmlStream.close();
            }
        }
    }
    /**
     * The caller supplies objInput; the finally block closes only the CXMLStream made here.
     */
    public void parse(ObjectInput objInput) throws IOException, SAXException
    {
        CXMLStream cxmlStream = null;
        try
        {
            cxmlStream = new CXMLStream();
            cxmlStream.setObjectInput(objInput);
            parse(cxmlStream.getInfosetReader());
        }
        finally
        {
            if (cxmlStream != null)
            {
                cxmlStream.close();
            }
        }
    }

    void parse(InfosetReader infoStream) throws IOException, SAXException
    {
        // hasNext is checked before each next, so an empty stream makes no callbacks, not even
        // startDocument.
        boolean moreEvents = infoStream.hasNext();
        while (moreEvents)
        {
            infoStream.next();
            switch (infoStream.getEventType())
            {
                case 1 : // start element
                    {
                        // The cast requires the reader to return a QxName here; any other type
                        // throws ClassCastException.
                        QxName qname = (QxName)infoStream.getQName();
                        qnames.push(qname);
                        contentHandler.startElement(qname.getNamespaceURI(), qname.getLocalPart(),
                                                    qname.getQName(), infoStream.getAttributes());
                        break;
                    }
                case 2 : // end element
                    {
                        // An end event with no open element makes pop throw EmptyStackException.
                        QxName qname = (QxName)qnames.pop();
                        if (qname != null)
                        {
                            contentHandler.endElement(qname.getNamespaceURI(), qname.getLocalPart(),
                                                      qname.getQName());
                        }
                        break;
                    }
                case 4 : // characters
                case 12 : // CDATA
                    {
                        // CDATA is reported as plain characters, so its boundaries do not reach
                        // the handler.
                        contentHandler.characters(infoStream.getData(), infoStream.getDataStart(),
                                                  infoStream.getDataLength());
                        break;
                    }
                case 3 : // processing instruction
                    {
                        QxName qname = (QxName)infoStream.getQName();
                        String value = infoStream.getValue();
                        // Only the local part of the name is passed as the instruction target.
                        contentHandler.processingInstruction(qname.getLocalPart(), value);
                        break;
                    }
                case 6 : // ignorable whitespace
                    {
                        contentHandler.ignorableWhitespace(infoStream.getData(),
                                                           infoStream.getDataStart(),
                                                           infoStream.getDataLength());
                        break;
                    }
                case 7 : // start document
                    {
                        contentHandler.startDocument();
                        break;
                    }
                case 8 : // end document
                    {
                        contentHandler.endDocument();
                        break;
                    }
                // These events are consumed with no callback and leave the name stack unchanged.
                case 9 :
                    {
                        break;
                    }
                case 5 :
                case 11 :
                case 15 :
                    {
                        break;
                    }
                case 14 :
                    {
                        // placeholder so the matching end event pops null and reports nothing
                        qnames.push(null);
                        break;
                    }
                default :
                // Any other code ends the parse at once, so code 10 gives "Error parsing stream
                // 10" without consulting the error handler.
                throw new SAXException("Error parsing stream " + infoStream.getEventType());
            }
            moreEvents = infoStream.hasNext();
        }
    }
}
