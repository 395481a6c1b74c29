/*
 * Tests the XPath engine through two entry points: the selectNodes, selectSingleNode and valueOf
 * methods of XMLDocument on a parsed DOM, and XPath 2.0 expressions and match patterns inside XSLT
 * 2.0 stylesheets run by transform20. Most tests use SRC, so the expected counts and strings can
 * be traced by hand; a few parse documents of their own.
 */
package oracle.xdo11g.xpath;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XSLException;
import oracle.xdo11g.parser.v2.XSLProcessor;
import oracle.xdo11g.parser.v2.XSLStylesheet;
import oracle.xdo11g.xqxp.XQException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XPathTest {

    /**
     * Three p elements with c values x, y, x and texts 1, 2, 3.
     */
    static final String SRC = "<r><p c=\"x\">1</p><p c=\"y\">2</p><p c=\"x\">3</p></r>";

    static XMLDocument parse(String xml) throws Exception {
        DOMParser p = new DOMParser();
        p.parse(new StringReader(xml));
        return p.getDocument();
    }

    /** Runs an XSLT 2.0 stylesheet (the children of xsl:stylesheet) over SRC; returns the text output. */
    static String transform20(String body) throws Exception {
        // The xs prefix is declared for sequence types, and text output makes the result the plain
        // concatenation of the values.
        String xsl = "<xsl:stylesheet version=\"2.0\" "
            + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
            + "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xsl:output method=\"text\"/>" + body + "</xsl:stylesheet>";
        XSLProcessor proc = new XSLProcessor();
        XSLStylesheet ss = proc.newXSLStylesheet(new StringReader(xsl));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        proc.processXSL(ss, parse(SRC), out);
        return out.toString("UTF-8");
    }

    /** Job: XPath on the DOM (selectNodes, selectSingleNode, valueOf). */
    @Test
    void domXPath() throws Exception {
        XMLDocument doc = parse(SRC);
        // Only the first and third p have c='x'.
        assertEquals(2, doc.selectNodes("//p[@c='x']").getLength());
        assertEquals("1", doc.selectSingleNode("//p").getFirstChild().getNodeValue());
        assertEquals("2", doc.valueOf("//p[2]"));
        // A union comes back in document order, so p[1] is first even though it is written second.
        NodeList u = doc.selectNodes("//p[3] | //p[1]");
        assertEquals(2, u.getLength());
        assertEquals("1", u.item(0).getTextContent());
        assertEquals("3", u.item(1).getTextContent());
        assertEquals(3, doc.selectNodes("//p[@c='x' or @c='y']").getLength());
        assertEquals("3", doc.valueOf("//p[last()]"));

        XMLDocument ns = parse("<a:r xmlns:a=\"urn:a\"><a:p>1</a:p><p>2</p></a:r>");
        // The resolver maps prefix q to urn:a, so //q:p selects the prefixed a:p with text "1",
        // not the unprefixed p with text "2"; without a resolver the undeclared prefix throws.
        assertEquals("1", ns.valueOf("//q:p", prefix -> "q".equals(prefix) ? "urn:a" : null));
        assertThrows(XSLException.class, () -> ns.selectNodes("//q:p"));

        XQException e = assertThrows(XQException.class, () -> doc.valueOf("count(//p)"));
        // The failure surfaces as XQException, and the underlying XPathException is reached
        // through getException.
        assertTrue(e.getException() instanceof XPathException);
    }

    /** Job: XPath 2.0 in an XSLT 2.0 stylesheet. */
    @Test
    void xslt20() throws Exception {
        // Traced on SRC: intersect keeps p1 and p3, giving 2; except leaves p2, giving 1; three p
        // elements give 'many'; an integer is not xs:string, giving false; then p1 and p3 match
        // the intersect template, giving [1] and [3], while p2 falls to the plain p template.
        String out = transform20("<xsl:template match=\"/\">"
            + "<xsl:value-of select=\"count(//p intersect //p[@c='x'])\"/>,"
            + "<xsl:value-of select=\"count(//p except //p[@c='x'])\"/>,"
            + "<xsl:value-of select=\"if (count(//p) gt 2) then 'many' else 'few'\"/>,"
            + "<xsl:value-of select=\"//p[1] instance of element()\"/>,"
            + "<xsl:value-of select=\"3 instance of xs:string\"/>,"
            + "<xsl:value-of select=\"//p[2] eq '2' and 'a' lt 'b'\"/>,"
            + "<xsl:value-of select=\"false() or true()\"/>;"
            + "<xsl:apply-templates select=\"r/p\"/></xsl:template>"
            + "<xsl:template match=\"p intersect r/p[@c='x']\">[<xsl:value-of select=\".\"/>]</xsl:template>"
            + "<xsl:template match=\"p\"><xsl:value-of select=\".\"/></xsl:template>");
        assertEquals("2,1,many,true,false,true,true;[1]2[3]", out);
    }

    /** Evaluation errors reach the caller, and 'or' does not evaluate its right side once the left is true. */
    @Test
    void domEvaluationErrors() throws Exception {
        XMLDocument doc = parse(SRC);
        // $v is never bound, so each entry point must pass the evaluation error to the caller.
        assertThrows(XPathException.class, () -> doc.selectNodes("$v"));
        assertThrows(XPathException.class, () -> doc.valueOf("$v"));
        assertThrows(XPathException.class, () -> doc.selectSingleNode("$v"));
        // $v is evaluated first here, so the error surfaces; in the next line the left side is
        // already true, so $v is never evaluated and all three p are kept.
        assertThrows(XPathException.class, () -> doc.selectNodes("//p[$v or true()]"));
        assertEquals(3, doc.selectNodes("//p[true() or $v]").getLength());
        // intersect needs nodes on both sides
        assertThrows(XPathException.class, () -> doc.selectNodes("//p[1] intersect 1"));
    }

    /** intersect/except fold to the left; instance of honours occurrence indicators. */
    @Test
    void setOperatorsAndSequenceTypes() throws Exception {
        XMLDocument doc = parse(SRC);
        // Folding from the left: (all p except p1) except p3 leaves only p2.
        NodeList nl = doc.selectNodes("//p except //p[1] except //p[3]");
        assertEquals(1, nl.getLength());
        assertEquals("2", nl.item(0).getTextContent());
        // (p1, p3) except p1 leaves p3, whose value is "3".
        assertEquals("3", doc.valueOf("//p intersect //p[@c='x'] except //p[1]"));

        // Two integers match xs:integer+ but not the exactly-one xs:integer, and the empty
        // sequence matches xs:integer?.
        String out = transform20("<xsl:template match=\"/\">"
            + "<xsl:value-of select=\"(1,2) instance of xs:integer+\"/>,"
            + "<xsl:value-of select=\"(1,2) instance of xs:integer\"/>,"
            + "<xsl:value-of select=\"() instance of xs:integer?\"/>"
            + "</xsl:template>");
        assertEquals("true,false,true", out);
    }

    /** An except pattern excludes its right side; equal priorities go to the later template. */
    @Test
    void exceptPattern() throws Exception {
        // p1 matches the intersect template and the plain p template, so it gets [1]; p2 matches
        // only except and p, so it gets (2); p3 matches all three, and the except template wins
        // over intersect because it is later.
        String out = transform20(
            "<xsl:template match=\"/\"><xsl:apply-templates select=\"r/p\"/></xsl:template>"
            + "<xsl:template match=\"p intersect p[@c='x']\">[<xsl:value-of select=\".\"/>]</xsl:template>"
            + "<xsl:template match=\"p except p[1]\">(<xsl:value-of select=\".\"/>)</xsl:template>"
            + "<xsl:template match=\"p\"><xsl:value-of select=\".\"/></xsl:template>");
        assertEquals("[1](2)(3)", out);
    }

    /** id() finds the elements with those ID values, in document order. */
    @Test
    void idFunction() throws Exception {
        // The internal DTD types both id attributes as ID, which is what lets id() find these
        // elements.
        XMLDocument doc = parse("<!DOCTYPE lib [<!ATTLIST book id ID #REQUIRED><!ATTLIST magazine id ID #REQUIRED>]>"
            + "<lib><book id=\"b1\"><title>A</title></book><book id=\"b2\"><title>B</title></book>"
            + "<magazine id=\"m1\"><title>M</title></magazine><book id=\"b3\"><title>C</title></book></lib>");
        NodeList nl = doc.selectNodes("id('b2')/title");
        assertEquals(1, nl.getLength());
        assertEquals("B", nl.item(0).getTextContent());
        assertEquals("C", doc.valueOf("id('b3')/title"));
        // The argument holds two space-separated IDs; m1 comes first in the result because the
        // magazine precedes book b3 in the document, even though b3 is listed first.
        nl = doc.selectNodes("id('b3 m1')");
        assertEquals(2, nl.getLength());
        assertEquals("m1", ((Element) nl.item(0)).getAttribute("id"));
        assertEquals("b3", ((Element) nl.item(1)).getAttribute("id"));
    }

    /** Descendant steps keep the results of every context node, also after a context node without children. */
    @Test
    void descendantAxesAfterChildlessContext() throws Exception {
        // The first a has no children; //b gives b3, b5 and b6; descendant-or-self gives the three
        // a elements plus those three b elements, so 6; b[1] is taken per parent, so b3 and b5;
        // //@id also reaches each a's own id, so all 6.
        XMLDocument doc = parse("<r><a id=\"1\"/><a id=\"2\"><b id=\"3\"/></a><a id=\"4\"><b id=\"5\"/><b id=\"6\"/></a></r>");
        assertEquals(3, doc.selectNodes("/r/a//b").getLength());
        assertEquals(6, doc.selectNodes("/r/a/descendant-or-self::*").getLength());
        NodeList nl = doc.selectNodes("/r/a//b[1]");
        assertEquals(2, nl.getLength());
        assertEquals("5", ((Element) nl.item(1)).getAttribute("id"));
        assertEquals(6, doc.selectNodes("/r/a//@id").getLength());
    }

    /** The following axis of an attribute starts with the children of its owner element. */
    @Test
    void followingAxisFromAttribute() throws Exception {
        XMLDocument doc = parse("<r><a x=\"1\"><b/>t</a><c/></r>");
        // From @x the following axis gives b, the text "t" and c, so 3 nodes, and its first
        // element is b.
        assertEquals(3, doc.selectNodes("/r/a/@x/following::node()").getLength());
        assertEquals("b", doc.selectSingleNode("/r/a/@x/following::*[1]").getNodeName());
    }

    /** element(name) selects and matches only elements of that name. */
    @Test
    void elementKindTestWithName() throws Exception {
        // element(p) counts the three p; element() also counts r, so 4. Apply-templates visits r
        // first, in document order: r matches only the * template, and p1 prefers the more
        // specific element(p) template.
        String out = transform20("<xsl:template match=\"/\">"
            + "<xsl:value-of select=\"count(//element(p))\"/>,"
            + "<xsl:value-of select=\"count(//element())\"/>;"
            + "<xsl:apply-templates select=\"r/p[1] | r\"/></xsl:template>"
            + "<xsl:template match=\"element(p)\">[p]</xsl:template>"
            + "<xsl:template match=\"*\">[*]</xsl:template>");
        assertEquals("3,4;[*][p]", out);
    }
}
