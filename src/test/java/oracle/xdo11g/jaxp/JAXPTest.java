/*
 * Tests that JAXP entry points work with the processor: a document builder factory chosen by class
 * name, and transformers built from a compiled XSLStylesheet that write to a stream, a file, a DOM
 * and SAX results. Most tests share the XSL stylesheet, so each expected output follows from two
 * inputs: the parameter p and the number of b elements in the source. The temporary directory
 * holds the file result and the target of a document() call under secure processing.
 */
package oracle.xdo11g.jaxp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.xdo11g.parser.v2.XSLProcessor;
import oracle.xdo11g.parser.v2.XSLStylesheet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class JAXPTest {

    /**
     * Emits one out element whose p attribute is the parameter, or the string none when it is
     * unset, and whose text is the count of b elements anywhere in the input; for <a><b/><b/></a>
     * with p=Hi that gives <out p="Hi">2</out>.
     */
    static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:param name=\"p\" select=\"'none'\"/>"
        + "<xsl:template match=\"/\"><out p=\"{$p}\"><xsl:value-of select=\"count(//b)\"/></out></xsl:template>"
        + "</xsl:stylesheet>";

    @TempDir
    Path dir;

    /**
     * Compiles the stylesheet text with the given processor, so a test can configure the processor
     * first, as the secure-processing test does.
     */
    static XSLStylesheet sheet(XSLProcessor p, String xsl) throws Exception {
        return p.newXSLStylesheet(new StringReader(xsl));
    }

    @Test
    void documentBuilderFactory() throws Exception {
        // Naming the factory class explicitly makes JAXP use this factory rather than whichever
        // one its lookup would find.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance(JXDocumentBuilderFactory.class.getName(), null);
        Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader("<a><b/></a>")));
        assertEquals("a", d.getDocumentElement().getNodeName());
        // The single child is the b element, because the source has no whitespace text nodes.
        assertEquals(1, d.getDocumentElement().getChildNodes().getLength());
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        assertTrue(f.getFeature(XMLConstants.FEATURE_SECURE_PROCESSING));
        // An unknown feature name must be refused with ParserConfigurationException, not silently
        // accepted.
        assertThrows(ParserConfigurationException.class, () -> f.setFeature("urn:unknown", true));
    }

    @Test
    void transformStreamWithParameterAndOutputProperty() throws Exception {
        Transformer t = sheet(new XSLProcessor(), XSL).newTransformer();
        t.setParameter("p", "Hi");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        assertEquals("Hi", t.getParameter("p"));
        assertEquals("yes", t.getOutputProperty(OutputKeys.OMIT_XML_DECLARATION));
        StringWriter w = new StringWriter();
        t.transform(new StreamSource(new StringReader("<a><b/><b/></a>")), new StreamResult(w));
        // No declaration appears because OMIT_XML_DECLARATION is yes; trim drops any trailing line
        // end.
        assertEquals("<out p=\"Hi\">2</out>", w.toString().trim());

        // cleared settings fall back to the stylesheet's
        t.clearParameters();
        t.setOutputProperties(null);
        Path out = dir.resolve("o.xml");
        // This run writes to a file, and the source <a/> has no b, so the body is <out
        // p="none">0</out> and the declaration is back.
        t.transform(new StreamSource(new StringReader("<a/>")), new StreamResult(out.toFile()));
        String s = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        assertTrue(s.startsWith("<?xml") && s.contains("<out p=\"none\">0</out>"), s);
    }

    @Test
    void transformToDOMAndSAXResults() throws Exception {
        Transformer t = sheet(new XSLProcessor(), XSL).newTransformer();
        // The source DOM is built by this package's own factory and passed to the transformer as a
        // DOMSource.
        Document src = new JXDocumentBuilderFactory().newDocumentBuilder()
            .parse(new InputSource(new StringReader("<a><b/></a>")));
        DOMResult r = new DOMResult();
        t.transform(new DOMSource(src), r);
        // A DOMResult created without a node receives a new Document made by the transformer, so
        // the cast to Document holds.
        Node out = ((Document)r.getNode()).getDocumentElement();
        assertEquals("out", out.getNodeName());
        assertEquals("1", out.getTextContent());

        StringBuilder names = new StringBuilder();
        // The same transformer runs a second time; the handler only records qNames, and the
        // stylesheet emits one element, so the recorded string is exactly out.
        t.transform(new DOMSource(src), new SAXResult(new DefaultHandler() {
            public void startElement(String uri, String local, String qName, org.xml.sax.Attributes a) {
                names.append(qName);
            }
        }));
        assertEquals("out", names.toString());
    }

    @Test
    void disableOutputEscapingCoversEveryItemOfAValueOf() throws Exception {
        Transformer t = sheet(new XSLProcessor(), "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/\"><out><xsl:value-of select=\"('&lt;a&gt;', '&lt;b&gt;')\" separator=\"&amp;\""
            + " disable-output-escaping=\"yes\"/></out></xsl:template></xsl:stylesheet>").newTransformer();
        // The default JDK factory supplies an identity TransformerHandler, so the unescaped text
        // must survive the trip through SAX events into a second serializer.
        TransformerHandler h = ((SAXTransformerFactory) TransformerFactory.newDefaultInstance()).newTransformerHandler();
        StringWriter w = new StringWriter();
        h.setResult(new StreamResult(w));
        t.transform(new StreamSource(new StringReader("<a/>")), new SAXResult(h));
        // Both items of the sequence and the & separator must come out unescaped; endsWith skips
        // the declaration the handler writes first.
        assertTrue(w.toString().endsWith("<out><a>&<b></out>"), w.toString());
    }

    @Test
    void secureProcessingReachesTheTransformer() throws Exception {
        Files.write(dir.resolve("other.xml"), "<o/>".getBytes(StandardCharsets.UTF_8));
        XSLProcessor p = new XSLProcessor();
        // The feature is set on the processor before the stylesheet is compiled, and the test
        // checks that it still applies to the transformer created later.
        p.setAttribute(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
        XSLStylesheet ss = sheet(p, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/\"><xsl:copy-of select=\"document('" + dir.resolve("other.xml").toUri()
            + "')\"/></xsl:template></xsl:stylesheet>");
        Transformer t = ss.newTransformer();
        // document() points at a local file that exists, so the expected TransformerException is
        // meant to come from the secure-processing setting rather than from a missing file.
        assertThrows(TransformerException.class,
            () -> t.transform(new StreamSource(new StringReader("<a/>")), new StreamResult(new StringWriter())));
    }
}
