/*
 * Exercises the XSLT processor end to end: each test compiles a stylesheet through XSLProcessor,
 * runs it over a small parsed source document and compares the serialized result. sheet wraps a
 * body in HEAD and the chosen version, parse builds the source DOM and run writes the result to a
 * byte stream and decodes it as UTF-8. The tests cover output to a stream, a fragment and a SAX
 * handler, parameters, imports and keys, 2.0 grouping, functions and side documents, reuse of one
 * compiled sheet, extension element errors and several expression and serialization edge cases.
 */
package oracle.xdo11g.xslt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLDocumentFragment;
import oracle.xdo11g.parser.v2.XSLExtensionElement;
import oracle.xdo11g.parser.v2.XSLProcessor;
import oracle.xdo11g.parser.v2.XSLStylesheet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class XSLTTest {

    /**
     * Ends with version= so sheet can append the quoted version and the closing >.
     * exclude-result-prefixes keeps the xs and f namespace declarations off literal result
     * elements, which lets expected strings such as <out>...</out> carry no xmlns attributes.
     */
    static final String HEAD = "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
        + "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:f=\"urn:f\" exclude-result-prefixes=\"xs f\" version=";

    /**
     * JUnit gives each test a fresh directory; stylesheets loaded from files and
     * xsl:result-document output resolve their relative hrefs against it.
     */
    @TempDir
    Path dir;

    static XMLDocument parse(String xml) throws Exception {
        DOMParser p = new DOMParser();
        p.parse(new StringReader(xml));
        return p.getDocument();
    }

    static XSLStylesheet sheet(XSLProcessor p, String version, String body) throws Exception {
        // Example: version "2.0" and body B give HEAD + "\"2.0\">" + B + "</xsl:stylesheet>".
        return p.newXSLStylesheet(new StringReader(HEAD + "\"" + version + "\">" + body + "</xsl:stylesheet>"));
    }

    static String run(XSLProcessor p, XSLStylesheet ss, String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.processXSL(ss, parse(xml), out);
        // Always decodes as UTF-8, so a sheet that asks for another encoding must be run through
        // processXSL directly, as byteOrderMarkComesFirst does for UTF-16.
        return out.toString("UTF-8");
    }

    @Test
    void processToStreamFragmentAndContentHandler() throws Exception {
        XSLProcessor p = new XSLProcessor();
        String src = "<list><item>b</item><item>a</item></list>";
        XSLStylesheet text = sheet(p, "1.0", "<xsl:output method=\"text\"/><xsl:template match=\"/\">"
            + "<xsl:for-each select=\"list/item\"><xsl:sort select=\".\"/><xsl:value-of select=\".\"/>"
            + "</xsl:for-each></xsl:template>");
        // xsl:sort orders the items by string value, so b then a becomes ab, and the text method
        // adds no markup or declaration.
        assertEquals("ab", run(p, text, src));

        XSLStylesheet xml = sheet(p, "1.0", "<xsl:template match=\"/\"><out>"
            + "<xsl:copy-of select=\"list/item\"/></out></xsl:template>");
        // The same processor and compiled sheet can also return the result as a fragment, whose
        // first child is out holding the two copied items.
        XMLDocumentFragment f = p.processXSL(xml, parse(src));
        assertEquals("out", f.getFirstChild().getNodeName());
        assertEquals(2, f.getFirstChild().getChildNodes().getLength());

        List<String> names = new ArrayList<>();
        // With a SAX handler the result arrives as events; startElement records each qualified
        // name in document order.
        p.processXSL(xml, parse(src), new DefaultHandler() {
            public void startElement(String uri, String local, String qName, Attributes atts) {
                names.add(qName);
            }
        });
        assertEquals(List.of("out", "item", "item"), names);
    }

    @Test
    void parameters() throws Exception {
        XSLProcessor p = new XSLProcessor();
        XSLStylesheet ss = sheet(p, "1.0", "<xsl:output method=\"text\"/><xsl:param name=\"a\" select=\"'d'\"/>"
            + "<xsl:template match=\"/\"><xsl:value-of select=\"$a\"/></xsl:template>");
        // Nothing has been set yet, so the param's own select default 'd' applies.
        assertEquals("d", run(p, ss, "<r/>"));
        // The value is an XPath expression, so a string needs its own inner quotes.
        ss.setParam("a", "'s'");
        assertEquals("s", run(p, ss, "<r/>"));
        // the processor's parameters take the place of the stylesheet's
        p.setParam("", "a", "concat('p', 1 + 1)");
        // The expression is evaluated, not copied: 1 + 1 is 2, so concat gives p2.
        assertEquals("p2", run(p, ss, "<r/>"));
    }

    @Test
    void xslt10Features() throws Exception {
        // base.xsl holds only the template for n, reached from main.xsl through xsl:import; the
        // bracketed [2] in the result shows apply-templates found it.
        Files.write(dir.resolve("base.xsl"), (HEAD + "\"1.0\"><xsl:template match=\"n\">[<xsl:value-of select=\".\"/>]"
            + "</xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("main.xsl"), (HEAD + "\"1.0\"><xsl:import href=\"base.xsl\"/>"
            + "<xsl:key name=\"k\" match=\"n\" use=\"@g\"/>"
            + "<xsl:attribute-set name=\"as\"><xsl:attribute name=\"x\">1</xsl:attribute></xsl:attribute-set>"
            + "<xsl:template match=\"/\"><out xsl:use-attribute-sets=\"as\">"
            + "<xsl:for-each select=\"r/n\"><xsl:sort select=\".\" data-type=\"number\" order=\"descending\"/>"
            + "<xsl:value-of select=\".\"/>,</xsl:for-each>|<xsl:value-of select=\"count(key('k','a'))\"/>|"
            + "<xsl:for-each select=\"r/n\"><xsl:number format=\"(i)\"/></xsl:for-each>|"
            + "<xsl:apply-templates select=\"r/n[1]\"/></out></xsl:template></xsl:stylesheet>")
            .getBytes(StandardCharsets.UTF_8));
        XSLProcessor p = new XSLProcessor();
        // Loading from a URL gives the sheet a base against which the relative href base.xsl
        // resolves.
        XSLStylesheet ss = p.newXSLStylesheet(dir.resolve("main.xsl").toUri().toURL());
        String out = run(p, ss, "<r><n g=\"a\">2</n><n g=\"b\">10</n><n g=\"a\">1</n></r>");
        // Numeric descending sort gives 10,2,1; key k with value a matches the two n with g="a",
        // so 2; xsl:number counts each n among its siblings as (i)(ii)(iii); r/n[1] is the n
        // holding 2. endsWith allows for an XML declaration ahead of out.
        assertTrue(out.endsWith("<out x=\"1\">10,2,1,|2|(i)(ii)(iii)|[2]</out>"), out);
    }

    @Test
    void xslt20Features() throws Exception {
        XSLProcessor p = new XSLProcessor();
        // The relative href side.txt of xsl:result-document resolves against this base URL.
        p.setBaseURL(dir.toUri().toURL());
        XSLStylesheet ss = sheet(p, "2.0", "<xsl:output method=\"xml\" omit-xml-declaration=\"yes\" use-character-maps=\"m\"/>"
            + "<xsl:character-map name=\"m\"><xsl:output-character character=\"~\" string=\"TILDE\"/></xsl:character-map>"
            + "<xsl:function name=\"f:twice\"><xsl:param name=\"v\"/><xsl:sequence select=\"$v * 2\"/></xsl:function>"
            + "<xsl:template match=\"/\"><out><xsl:for-each-group select=\"r/p\" group-by=\"@c\">"
            + "<g k=\"{current-grouping-key()}\"><xsl:value-of select=\"sum(current-group())\"/></g>"
            + "</xsl:for-each-group><xsl:value-of select=\"f:twice(21)\"/>~</out>"
            + "<xsl:result-document href=\"side.txt\" method=\"text\">side</xsl:result-document></xsl:template>");
        String out = run(p, ss, "<r><p c=\"x\">1</p><p c=\"y\">2</p><p c=\"x\">3</p></r>");
        // Groups come in order of first appearance: x sums 1 + 3 = 4, then y gives 2; f:twice(21)
        // is 42; the character map writes ~ as TILDE. The result-document text goes to side.txt,
        // not into this stream.
        assertEquals("<out><g k=\"x\">4</g><g k=\"y\">2</g>42TILDE</out>", out.trim());
        assertEquals("side", new String(Files.readAllBytes(dir.resolve("side.txt")), StandardCharsets.UTF_8));
    }

    /** A compiled stylesheet must serialize each run by its own rules, whatever ran before. */
    @Test
    void reusedStylesheetKeepsItsOutputSettings() throws Exception {
        XSLProcessor p = new XSLProcessor();
        p.setBaseURL(dir.toUri().toURL());
        // The h branch builds an html root, which under the XSLT default output rules selects the
        // html method; the other branch writes a text side document and then an XML doc.
        XSLStylesheet ss = sheet(p, "2.0", "<xsl:template match=\"/\"><xsl:choose>"
            + "<xsl:when test=\"h\"><html><br/></html></xsl:when>"
            + "<xsl:otherwise><xsl:result-document href=\"t.txt\" method=\"text\">t</xsl:result-document>"
            + "<doc><br/></doc></xsl:otherwise></xsl:choose></xsl:template>");
        // An html result carries no XML declaration.
        assertFalse(run(p, ss, "<h/>").contains("<?xml"));
        String xml = run(p, ss, "<x/>");
        // The next run of the same sheet must return to XML: a declaration, and br written as the
        // empty element <br/>.
        assertTrue(xml.startsWith("<?xml") && xml.contains("<br/>"), xml);
        // A further XML run checks that the text method of the previous run's side document did
        // not carry over to the main output.
        assertTrue(run(p, ss, "<x/>").contains("<doc><br/></doc>"));
    }

    /**
     * Named by class in the stylesheet's ora:element; processAction always throws, so any run that
     * reaches my:fail fails.
     */
    public static class Failing extends XSLExtensionElement {
        public void processAction(oracle.xdo11g.parser.v2.XSLTContext context)
            throws oracle.xdo11g.parser.v2.XSLException {
            throw new oracle.xdo11g.parser.v2.XSLException("failed on purpose");
        }
    }

    @Test
    void extensionElementErrorIsAnXSLException() throws Exception {
        XSLProcessor p = new XSLProcessor();
        // Written out in full rather than through sheet, since the root needs the extension
        // namespaces and extension-element-prefixes.
        XSLStylesheet ss = p.newXSLStylesheet(new StringReader(
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
            + "xmlns:ora=\"http://www.oracle.com/XSL/Transform/java\" xmlns:my=\"urn:my\" "
            + "extension-element-prefixes=\"my\"><ora:extlib language=\"Java\" implements=\"urn:my\">"
            + "<ora:element name=\"fail\" classname=\"" + Failing.class.getName() + "\"/></ora:extlib>"
            + "<xsl:template match=\"/\"><my:fail/></xsl:template></xsl:stylesheet>"));
        // Checks that the type reaching the caller is XSLException and, below, that the
        // extension's own message is kept in it.
        oracle.xdo11g.parser.v2.XSLException e = assertThrows(oracle.xdo11g.parser.v2.XSLException.class,
            () -> run(p, ss, "<r/>"));
        assertTrue(e.getMessage().contains("failed on purpose"), e.getMessage());
    }

    /** xs: constructor functions still reach the built-ins when the stylesheet declares an xsl:function. */
    @Test
    void constructorFunctionsBesideXslFunction() throws Exception {
        XSLProcessor p = new XSLProcessor();
        // f:id is declared so that user function lookup is in play while xs:date and xs:decimal
        // must still resolve to constructors.
        XSLStylesheet ss = sheet(p, "2.0", "<xsl:output method=\"text\"/>"
            + "<xsl:function name=\"f:id\"><xsl:param name=\"v\"/><xsl:sequence select=\"$v\"/></xsl:function>"
            + "<xsl:template match=\"/\"><xsl:value-of select=\"xs:date('2024-01-31'), xs:decimal('1.5') + 1, f:id(2),"
            + " function-available('f:none')\"/></xsl:template>");
        // 1.5 + 1 as a decimal is 2.5; f:none is undeclared, so false; value-of joins the four
        // items with single spaces.
        assertEquals("2024-01-31 2.5 2 false", run(p, ss, "<r/>"));
    }

    /** max() and min() inside a sequence give their value and leave the rest of the sequence intact. */
    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void maxMinInSequence() throws Exception {
        XSLProcessor p = new XSLProcessor();
        XSLStylesheet ss = sheet(p, "2.0", "<xsl:output method=\"text\"/><xsl:template match=\"/\">"
            + "<xsl:value-of select=\"max((3, 9)), 1\"/>;<xsl:value-of select=\"max((3, 9, 4)), abs(-7)\"/>;"
            + "<xsl:value-of select=\"min((9, 3)), 1\"/></xsl:template>");
        // max((3, 9)), 1 gives 9 then 1; the abs(-7) item follows the max of three as 7; min gives
        // 3. The timeout runs the test in its own thread and fails it after 30 seconds.
        assertEquals("9 1;9 7;3 1", run(p, ss, "<r/>"));
    }

    /** castable as works in a sequence after a union has been evaluated. */
    @Test
    void castableAfterUnion() throws Exception {
        XSLProcessor p = new XSLProcessor();
        XSLStylesheet ss = sheet(p, "2.0", "<xsl:output method=\"text\"/><xsl:template match=\"/\">"
            + "<xsl:value-of select=\"count(//b | //b), 'x' castable as xs:integer\"/></xsl:template>");
        // A union with itself drops duplicates, so the count is 3, not 6; 'x' cannot be cast to an
        // integer, so false.
        assertEquals("3 false", run(p, ss, "<r><b/><b/><b/></r>"));
    }

    @Test
    void performSort() throws Exception {
        XSLProcessor p = new XSLProcessor();
        XSLStylesheet ss = sheet(p, "2.0", "<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/>"
            + "<xsl:template match=\"/\"><ps><xsl:perform-sort select=\"//t\"><xsl:sort select=\".\"/>"
            + "</xsl:perform-sort></ps><ps2><xsl:perform-sort select=\"r/u\"><xsl:sort select=\".\"/>"
            + "</xsl:perform-sort></ps2><n><xsl:value-of select=\"count(r/t)\"/></n></xsl:template>");
        // perform-sort returns the t nodes in order a, b, c and the u nodes as x, y; count(r/t)
        // being 3 shows the source still has its three t elements.
        assertEquals("<ps><t>a</t><t>b</t><t>c</t></ps><ps2><u>x</u><u>y</u></ps2><n>3</n>",
            run(p, ss, "<r><t>b</t><t>c</t><t>a</t><u>y</u><u>x</u></r>").trim());
    }

    /** A version attribute on a literal result element is copied to the output, not taken as the XSLT version. */
    @Test
    void versionAttributeOnLiteralResultElement() throws Exception {
        XSLProcessor p = new XSLProcessor();
        XSLStylesheet ss = sheet(p, "1.0", "<xsl:output omit-xml-declaration=\"yes\"/>"
            + "<xsl:template match=\"/\"><out version=\"v1\"/></xsl:template>");
        // version on out is an ordinary attribute; trim removes whitespace around the serialized
        // element.
        assertEquals("<out version=\"v1\"/>", run(p, ss, "<r/>").trim());
    }

    /** A doubled brace in an attribute value template gives one brace, with or without an expression. */
    @Test
    void doubledBracesInAttributeValueTemplate() throws Exception {
        XSLProcessor p = new XSLProcessor();
        XSLStylesheet ss = sheet(p, "1.0", "<xsl:output omit-xml-declaration=\"yes\"/>"
            + "<xsl:template match=\"/\"><out a=\"x{{y}}\" b=\"{{{name(*)}}}\"/></xsl:template>");
        // x{{y}} has no expression and gives x{y}; {{{name(*)}}} reads as a literal brace, the
        // expression name(*), which is r for the root element, and a literal closing brace.
        assertEquals("<out a=\"x{y}\" b=\"{r}\"/>", run(p, ss, "<r/>").trim());
    }

    /** byte-order-mark="yes" writes one U+FEFF, ahead of the XML declaration. */
    @Test
    void byteOrderMarkComesFirst() throws Exception {
        XSLProcessor p = new XSLProcessor();
        XSLStylesheet ss = sheet(p, "2.0", "<xsl:output method=\"xml\" byte-order-mark=\"yes\"/>"
            + "<xsl:template match=\"/\"><out/></xsl:template>");
        String out = run(p, ss, "<r/>");
        // indexOf from position 1 finding nothing shows the mark is written exactly once, at the
        // very start.
        assertTrue(out.startsWith("\uFEFF<?xml") && out.indexOf('\uFEFF', 1) == -1, out);
        // UTF-16 under 2.0 has a mark by default; the decoder takes it, so none may remain
        XSLStylesheet utf16 = sheet(p, "2.0", "<xsl:output method=\"xml\" encoding=\"UTF-16\"/>"
            + "<xsl:template match=\"/\"><out/></xsl:template>");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        p.processXSL(utf16, parse("<r/>"), bytes);
        out = new String(bytes.toByteArray(), StandardCharsets.UTF_16);
        // A second mark would survive decoding as U+FEFF ahead of the declaration and fail this
        // check.
        assertTrue(out.startsWith("<?xml"), out);
    }
}
