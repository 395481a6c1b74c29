/*
 * Tests the asynchronous DOMBuilder, SAXBuilder and XSLTransformer. Each test starts a run with
 * parse or processXSL and then expects getters such as getDocument, getResult and getDoctype to
 * wait for that run to end. Completion and errors are caught by listeners into CompletableFutures,
 * which are read with a ten-second bound. assertTimeoutPreemptively guards the cases where a
 * failed run, or a getter called from the same caller, could leave the test blocked. The last test
 * checks how LSParserFilter answers prune the tree that SAXBuilder builds.
 */
package oracle.xdo11g.async;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XSLProcessor;
import oracle.xdo11g.parser.v2.XSLStylesheet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSParserFilter;
import org.w3c.dom.traversal.NodeFilter;

class AsyncTest {

    /**
     * The stylesheet writes one out element holding the count of b elements anywhere in the input,
     * so the transform tests read their result as that number.
     */
    static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:template match=\"/\"><out><xsl:value-of select=\"count(//b)\"/></out></xsl:template>"
        + "</xsl:stylesheet>";

    static XMLDocument parse(String xml) throws Exception {
        DOMParser p = new DOMParser();
        p.parse(new StringReader(xml));
        return p.getDocument();
    }

    /**
     * Empty started and error callbacks let each anonymous listener override only the over
     * callback.
     */
    static abstract class BuilderListener implements DOMBuilderListener {
        public void domBuilderStarted(DOMBuilderEvent e) {}
        public void domBuilderError(DOMBuilderEvent e) {}
    }

    static abstract class TransformerListener implements XSLTransformerListener {
        public void xslTransformerStarted(XSLTransformerEvent e) {}
        public void xslTransformerError(XSLTransformerEvent e) {}
    }

    @Test
    void domBuilderParse() throws Exception {
        DOMBuilder b = new DOMBuilder(7);
        CompletableFuture<XMLDocument> over = new CompletableFuture<>();
        b.addDOMBuilderListener(new BuilderListener() {
            public void domBuilderOver(DOMBuilderEvent e) {
                // The listener may fire on another thread, so the test reads this future with a
                // timeout instead of assuming the event has already arrived.
                over.complete(((DOMBuilder)e.getSource()).getDocument());
            }
        });
        b.parse(new StringReader("<a><b/></a>"));
        // the getter waits for the run that was just started
        assertNotNull(b.getDocument());
        assertEquals("a", over.get(10, TimeUnit.SECONDS).getDocumentElement().getNodeName());
    }

    @Test
    void domBuilderFailingParseReportsAndDoesNotBlock() throws Exception {
        DOMBuilder b = new DOMBuilder();
        // Sends the builder's error output to a buffer, so the expected failure prints nothing.
        b.setErrorStream(new java.io.ByteArrayOutputStream());
        CompletableFuture<Exception> error = new CompletableFuture<>();
        b.addDOMBuilderErrorListener(e -> error.complete(e.getException()));
        // The input '<a>' is never closed, so the parse fails. getResult must still return, and
        // the error listener must still receive an exception.
        b.parse(new StringReader("<a>"));
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> b.getResult());
        assertNotNull(error.get(10, TimeUnit.SECONDS));
    }

    @Test
    void domBuilderGetDoctypeWaitsForTheParse() throws Exception {
        DOMBuilder b = new DOMBuilder();
        // parse and getDoctype from one caller; the old getDoctype held the lock the worker needs
        DTD dtd = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            b.parse(new StringReader("<!DOCTYPE a [<!ELEMENT a EMPTY>]><a/>"));
            return b.getDoctype();
        });
        // The DOCTYPE names the root a, so the DTD taken from the finished parse reports that
        // name.
        assertEquals("a", dtd.getName());
    }

    @Test
    void xslTransformerProcessXSL() throws Exception {
        XSLStylesheet ss = new XSLProcessor().newXSLStylesheet(new StringReader(XSL));
        XSLTransformer t = new XSLTransformer(3);
        CompletableFuture<DocumentFragment> over = new CompletableFuture<>();
        t.addXSLTransformerListener(new TransformerListener() {
            public void xslTransformerOver(XSLTransformerEvent e) {
                over.complete(((XSLTransformer)e.getSource()).getResult());
            }
        });
        t.processXSL(ss, parse("<a><b/><b/></a>"));
        DocumentFragment f = t.getResult();
        assertNotNull(f);
        // The input has two b elements, so the out element, which is the fragment's first child,
        // holds the text 2.
        assertEquals("2", f.getFirstChild().getTextContent());
        // The fragment handed to the listener must be the same object that the caller received.
        assertSame(f, over.get(10, TimeUnit.SECONDS));
    }

    @Test
    void xslTransformerFailingRunReportsAndDoesNotBlock() throws Exception {
        XSLStylesheet ss = new XSLProcessor().newXSLStylesheet(new StringReader(XSL));
        XSLTransformer t = new XSLTransformer();
        t.setErrorStream(new java.io.ByteArrayOutputStream());
        CompletableFuture<Exception> error = new CompletableFuture<>();
        t.addXSLTransformerErrorListener(e -> error.complete(e.getException()));
        // The unclosed input makes the transform's own parse fail.
        t.processXSL(ss, new StringReader("<a>"), null);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> t.getResult());
        assertNotNull(error.get(10, TimeUnit.SECONDS));
    }

    @Test
    void domBuilderParsesASecondDocument() throws Exception {
        DOMBuilder b = new DOMBuilder();
        // the second parse waits for the first run, which sends its events meanwhile
        String second = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            b.parse(new StringReader("<a/>"));
            // The second parse is started while the first may still be running. getDocument must
            // then return the z document, not the a document.
            b.parse(new StringReader("<z/>"));
            return b.getDocument().getDocumentElement().getNodeName();
        });
        assertEquals("z", second);
    }

    @Test
    void xslTransformerRunsASecondTime() throws Exception {
        XSLStylesheet ss = new XSLProcessor().newXSLStylesheet(new StringReader(XSL));
        XSLTransformer t = new XSLTransformer();
        t.processXSL(ss, parse("<a><b/></a>"));
        assertEquals("1", t.getResult().getFirstChild().getTextContent());
        // The same transformer and stylesheet count 1 and then 3, so nothing from the first run
        // carries into the second.
        t.processXSL(ss, parse("<a><b/><b/><b/></a>"));
        assertEquals("3", t.getResult().getFirstChild().getTextContent());
    }

    @Test
    void saxBuilderParse() throws Exception {
        SAXBuilder b = new SAXBuilder();
        CompletableFuture<XMLDocument> over = new CompletableFuture<>();
        b.addDOMBuilderListener(new BuilderListener() {
            public void domBuilderOver(DOMBuilderEvent e) {
                over.complete(((SAXBuilder)e.getSource()).getDocument());
            }
        });
        b.parse(new StringReader("<a><b/></a>"));
        // The root a has exactly one child, b.
        assertEquals(1, b.getDocument().getDocumentElement().getChildNodes().getLength());
        assertEquals("a", over.get(10, TimeUnit.SECONDS).getDocumentElement().getNodeName());
    }

    static final String LIBRARY = "<library><shelf name=\"A\"><book>Dune</book><book>Emma</book><skip>drop me</skip></shelf>"
        + "<shelf name=\"B\"><book>SPQR</book></shelf></library>";

    /** Builds LIBRARY through a filter that gives the named element the two answers. */
    static XMLDocument filtered(String name, short startAnswer, short acceptAnswer) throws Exception {
        SAXBuilder b = new SAXBuilder();
        b.setBuilderFilter(new LSParserFilter() {
            public short startElement(Element e) {
                // Only elements with the given name get the two answers. Every other element is
                // accepted at both callbacks.
                return e.getNodeName().equals(name) ? startAnswer : FILTER_ACCEPT;
            }
            public short acceptNode(Node n) {
                return n.getNodeName().equals(name) ? acceptAnswer : FILTER_ACCEPT;
            }
            public int getWhatToShow() {
                // Under DOM Level 3 Load and Save, SHOW_ELEMENT limits acceptNode to element
                // nodes.
                return NodeFilter.SHOW_ELEMENT;
            }
        });
        b.parse(new StringReader(LIBRARY));
        return b.getDocument();
    }

    static String counts(XMLDocument d) {
        // The result reads 'shelves books skips'. The unfiltered LIBRARY would give 2 3 1.
        return d.getElementsByTagName("shelf").getLength() + " " + d.getElementsByTagName("book").getLength()
            + " " + d.getElementsByTagName("skip").getLength();
    }

    @Test
    void saxBuilderFilterRejectsAndSkips() throws Exception {
        short accept = LSParserFilter.FILTER_ACCEPT, reject = LSParserFilter.FILTER_REJECT;
        // Rejecting skip, at either callback, removes only that element and its text.
        assertEquals("2 3 0", counts(filtered("skip", accept, reject)));
        assertEquals("2 3 0", counts(filtered("skip", reject, accept)));
        // Rejecting shelf at startElement drops each shelf with all of its content, so no book or
        // skip remains.
        assertEquals("0 0 0", counts(filtered("shelf", reject, accept)));
        XMLDocument skipped = filtered("shelf", LSParserFilter.FILTER_SKIP, accept);
        // FILTER_SKIP drops only the shelf elements and keeps their children. Those children move
        // up under library: Dune, Emma, skip and SPQR, which is four.
        assertEquals("0 3 1", counts(skipped));
        assertEquals(4, skipped.getDocumentElement().getChildNodes().getLength());
    }
}
