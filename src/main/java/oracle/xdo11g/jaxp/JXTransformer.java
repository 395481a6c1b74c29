package oracle.xdo11g.jaxp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.XMLConstants;
import oracle.xdo11g.parser.v2.XMLDocumentFragment;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XSLException;
import oracle.xdo11g.xslt.XSLOutput;
import oracle.xdo11g.xslt.XSLProcessor;
import oracle.xdo11g.xslt.XSLStylesheet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * JAXP Transformer over a compiled stylesheet. Each transformer has its own XSLProcessor, so it
 * runs one transformation at a time; the stylesheet may be shared.
 */
public class JXTransformer extends Transformer {

    private XSLStylesheet xss;
    /**
     * One processor per transformer. Parameters and output settings set here stay with this
     * transformer.
     */
    private XSLProcessor xslp;
    /**
     * Output settings made through this transformer; null while the stylesheet's apply.
     */
    private XSLOutput output;
    private URIResolver uriResolver;
    private ErrorListener errorListener;

    public JXTransformer(XSLStylesheet xss) {
        this.xss = xss;
        xslp = new XSLProcessor();
        xslp.setIsJAXP(true);
    }

    public void setSecure(Boolean b) {
        xslp.setAttribute(XMLConstants.FEATURE_SECURE_PROCESSING, b);
    }

    /**
     * Takes a DOMSource over this parser's own nodes as it is, and parses a stream or SAX source.
     * The result may be a stream (writer, byte stream or file system id), a DOM node or a
     * ContentHandler.
     */
    public void transform(Source source, Result result) throws TransformerException {
        try {
            XMLElement e = getSourceNode(source);
            if (result instanceof StreamResult) {
                StreamResult sr = (StreamResult)result;
                if (sr.getWriter() != null) {
                    // The wrapper is flushed so all output reaches the caller's writer. The writer
                    // itself is left open.
                    PrintWriter w = new PrintWriter(sr.getWriter());
                    xslp.processXSL(xss, e, w);
                    w.flush();
                }
                else if (sr.getOutputStream() != null)
                    xslp.processXSL(xss, e, sr.getOutputStream());
                else {
                    String id = sr.getSystemId();
                    // A system id that is not a file: URL is used directly as the file path.
                    String path = id;
                    if (id.startsWith("file:")) {
                        path = new URL(id).getFile();
                        try {
                            // getFile keeps percent escapes. A plus is escaped first because
                            // URLDecoder would turn it into a space. For example,
                            // file:/tmp/a%20b+c.xml becomes /tmp/a b+c.xml.
                            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
                        } catch (IllegalArgumentException ex) {
                            // a '%' that starts no escape is kept as it is
                        }
                    }
                    OutputStream out = new FileOutputStream(path);
                    try {
                        xslp.processXSL(xss, e, out);
                    } finally {
                        // This file was opened here, so it is closed here, even when the transform
                        // fails.
                        out.close();
                    }
                }
            }
            else if (result instanceof DOMResult) {
                DOMResult dr = (DOMResult)result;
                XMLDocumentFragment frag = xslp.processXSL(xss, e);
                Node n = dr.getNode();
                if (n == null) {
                    // The fragment's own document takes the result, so nothing is imported.
                    n = frag.getOwnerDocument();
                    n.appendChild(frag);
                    dr.setNode(n);
                }
                else {
                    Document d = (n instanceof Document) ? (Document)n : n.getOwnerDocument();
                    // The fragment belongs to the processor's document, so it is imported first. A
                    // null next sibling appends at the end, by DOM rules. When n is a Document, it
                    // is its own owner.
                    n.insertBefore(d.importNode(frag, true), dr.getNextSibling());
                }
            }
            else if (result instanceof SAXResult)
                xslp.processXSL(xss, e, ((SAXResult)result).getHandler());
            else
                throw new TransformerException("Unsupported Result: " + result);
        }
        catch (XSLException ex) {
            // Every failure goes through fail, so the error listener sees it as fatal before it is
            // thrown.
            fail(ex);
        }
        catch (IOException ex) {
            fail(ex);
        }
        catch (SAXException ex) {
            fail(ex);
        }
        catch (DOMException ex) {
            fail(ex);
        }
    }

    private XMLElement getSourceNode(Source source)
        throws TransformerException, SAXException, IOException {
        if (source instanceof DOMSource) {
            Node n = ((DOMSource)source).getNode();
            // Only this parser's nodes are accepted; a parsed XMLDocument is one too. Nodes from
            // another DOM implementation are rejected.
            if (n instanceof XMLElement)
                return (XMLElement)n;
            throw new TransformerException("Unsupported DOMSource node: " + n);
        }
        // JAXP returns null for a Source it cannot turn into an InputSource.
        InputSource in = SAXSource.sourceToInputSource(source);
        if (in == null)
            throw new TransformerException("Unsupported Source: " + source);
        DOMParser p = new DOMParser();
        // Whitespace-only text is kept in the parsed tree.
        p.setPreserveWhitespace(true);
        p.parse(in);
        return p.getDocument();
    }

    private void fail(Exception ex) throws TransformerException {
        // The exception is thrown even when the listener returns normally.
        TransformerException te = new TransformerException(ex);
        if (errorListener != null)
            errorListener.fatalError(te);
        throw te;
    }

    /**
     * A String value is passed on as a StringBuffer, so it is taken as the string itself and not
     * compiled as an XPath expression.
     */
    public void setParameter(String name, Object value) {
        try {
            // The name is given in {uri}local form.
            xslp.setParam(JXUtil.getURI(name), JXUtil.getLocalName(name),
                          (value instanceof String) ? new StringBuffer((String)value) : value);
        } catch (XSLException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public Object getParameter(String name) {
        try {
            Object value = xslp.getParam(name);
            // The StringBuffer made by setParameter goes back as a String, so the caller gets the
            // type it set.
            return (value instanceof StringBuffer) ? value.toString() : value;
        } catch (TransformerException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public void clearParameters() {
        try {
            // clearParameters cannot throw a checked exception, so a reset failure is dropped.
            xslp.resetParams();
        } catch (XSLException e) {
        }
    }

    public void setURIResolver(URIResolver resolver) {
        uriResolver = resolver;
        // Kept here as well, for getURIResolver.
        xslp.setURIResolver(resolver);
    }

    public URIResolver getURIResolver() {
        return uriResolver;
    }

    /**
     * The given properties override the stylesheet's; null goes back to the stylesheet's alone.
     */
    public void setOutputProperties(Properties oformat) {
        // Both are cleared first, so settings from earlier calls do not survive a new set.
        output = null;
        xslp.setXSLOutput(null);
        if (oformat != null)
            for (String name : oformat.stringPropertyNames())
                setOutputProperty(name, oformat.getProperty(name));
    }

    /**
     * Builds a new XSLOutput from the explicit settings and this one; an output made this way has
     * no character maps.
     */
    public void setOutputProperty(String name, String value) {
        Properties props = new Properties();
        // putAll copies only the explicit entries, not the defaults behind them, so defaults never
        // become explicit settings.
        props.putAll(getOutputProperties());
        props.put(name, value);
        try {
            output = new XSLOutput(xss);
        } catch (XSLException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        output.setProps(props);
        xslp.setXSLOutput(output);
    }

    /**
     * Explicit settings are the entries of the returned object; the method's defaults stand
     * behind them.
     */
    public Properties getOutputProperties() {
        if (output == null)
            return xss.getOutputProperties();
        // Defaults back the returned object: getProperty falls back to them for any key not set
        // explicitly.
        Properties props = new Properties(output.getDefaultProps());
        props.putAll(output.getProps());
        return props;
    }

    public String getOutputProperty(String name) {
        return getOutputProperties().getProperty(name);
    }

    public void setErrorListener(ErrorListener listener) {
        // A null listener is rejected, as the JAXP Transformer contract requires.
        if (listener == null)
            throw new IllegalArgumentException();
        errorListener = listener;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }
}
