/*
 * Tests DTD support in the parser: validating DOM and SAX parses, default attribute values,
 * printing and reparsing declarations, conversion to XML Schema, declaration queries, SAX
 * declaration events, building a DTD from those events, and Java serialization. Most tests go
 * through parse, which turns validation on, so a document that breaks its subset makes the parse
 * throw XMLParseException. SUBSET and DOC give one small grammar and a valid instance reused
 * throughout, and doc wraps any other subset and body the same way. The oraxml test runs the
 * command-line tool as a separate process and checks its exit code and output.
 */
package oracle.xdo11g.parser.v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.ext.DeclHandler;

class DTDTest {

  /**
   * r holds one a followed by any number of b; a is empty and b holds text only; a has x with
   * default d, and t, which is required and must be p or q. DOC is a valid instance of it.
   */
  static final String SUBSET =
    "<!ELEMENT r (a,b*)><!ELEMENT a EMPTY><!ELEMENT b (#PCDATA)>"
    + "<!ATTLIST a x CDATA \"d\" t (p|q) #REQUIRED>";
  static final String DOC = "<!DOCTYPE r [" + SUBSET + "]><r><a t=\"p\"/><b>hi</b></r>";

  static XMLDocument parse(String xml) throws Exception {
    DOMParser p = new DOMParser();
    // Mode 2 is the one under which the tests below expect DTD rules to be enforced and defaults
    // to be filled in.
    p.setValidationMode(2);
    p.parse(new StringReader(xml));
    return p.getDocument();
  }

  static String doc(String subset, String body) {
    return "<!DOCTYPE r [" + subset + "]>" + body;
  }

  /** Runs oraxml in a child JVM, since it ends with System.exit; returns exit code + output. */
  private static String oraxml(String... args) throws Exception {
    // The class path adds the location oraxml was loaded from, so the child process finds the tool
    // even when it sits outside the test class path.
    List<String> cmd = new ArrayList<>(List.of(
      new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", System.getProperty("java.class.path") + File.pathSeparator
             + new File(oraxml.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
      "oracle.xdo11g.parser.v2.oraxml"));
    cmd.addAll(List.of(args));
    Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // All output is read before waitFor, since a child writing more than the pipe buffers would
    // otherwise block; the result has the form exit code, colon, output, such as 0: followed by
    // the tool's text.
    String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return pr.waitFor() + ":" + out;
  }

  @Test
  void oraxmlDtdValidatesFile(@TempDir Path dir) throws Exception {
    Path ok = Files.writeString(dir.resolve("ok.xml"), DOC);
    String res = oraxml("-dtd", ok.toString());
    assertTrue(res.startsWith("0:"), res);
    assertTrue(res.contains("parsed without errors using DTD validation mode"), res);

    // This body lacks the required a before b, so the tool must exit with 1.
    Path bad = Files.writeString(dir.resolve("bad.xml"), doc(SUBSET, "<r><b/></r>"));
    res = oraxml("-dtd", bad.toString());
    assertTrue(res.startsWith("1:"), res);
  }

  @Test
  void validatingParseFillsDefaults() throws Exception {
    XMLDocument d = parse(DOC);
    XMLElement a = (XMLElement) d.getDocumentElement().getFirstChild();
    // x is absent from the source, so its value d comes from the DTD default and the attribute is
    // marked not specified; t was written and is specified.
    assertEquals("d", a.getAttribute("x"));
    assertFalse(((XMLAttr) a.getAttributeNode("x")).getSpecified());
    assertTrue(((XMLAttr) a.getAttributeNode("t")).getSpecified());
  }

  @Test
  void validatingParseReportsContentAndAttributeErrors() {
    // Each case breaks one rule of SUBSET: b without the leading a, a without the required t, a t
    // value outside p|q, and an a inside b, which allows only text.
    String[][] cases = {
      { "<r><b/></r>", "Invalid element 'b' in content of 'r'" },
      { "<r><a/></r>", "REQUIRED attribute 't' is not specified" },
      { "<r><a t=\"z\"/></r>", "'z' should be one of the declared enumerated values" },
      { "<r><a t=\"p\"/><b><a t=\"p\"/></b></r>", "Invalid element 'a' in content of 'b'" },
    };
    for (String[] c : cases) {
      XMLParseException e = assertThrows(XMLParseException.class, () -> parse(doc(SUBSET, c[0])), c[0]);
      assertTrue(e.getMessage().contains(c[1]), e.getMessage());
    }
  }

  @Test
  void fixedCdataAttributeKeepsItsValue() throws Exception {
    String subset = "<!ELEMENT r EMPTY><!ATTLIST r k CDATA #FIXED 'p'>";
    assertEquals("p", parse(doc(subset, "<r k='p'/>")).getDocumentElement().getAttribute("k"));
    // A #FIXED attribute may appear only with its fixed value; q differs from p, so the parse
    // fails.
    XMLParseException e = assertThrows(XMLParseException.class, () -> parse(doc(subset, "<r k='q'/>")));
    assertTrue(e.getMessage().contains("FIXED type Attribute value not equal"), e.getMessage());
  }

  @Test
  void saxParserValidates() throws Exception {
    SAXParser p = new SAXParser();
    p.setValidationMode(2);
    List<String> types = new ArrayList<>();
    p.setContentHandler(new DefaultHandler() {
      public void startElement(String u, String l, String q, Attributes atts) {
        for (int i = 0; i < atts.getLength(); i++)
          types.add(atts.getQName(i) + "=" + atts.getValue(i) + ":" + atts.getType(i));
      }
    });
    p.parse(new StringReader(DOC));
    // Attributes arrive with the specified t first and the defaulted x after it; the enumerated t
    // is reported with type NMTOKEN.
    assertEquals(List.of("t=p:NMTOKEN", "x=d:CDATA"), types);

    SAXParser bad = new SAXParser();
    bad.setValidationMode(2);
    // r with no children misses the required a, so the SAX parse fails as well.
    assertThrows(XMLParseException.class, () -> bad.parse(new StringReader(doc(SUBSET, "<r/>"))));
  }

  @Test
  void printedDtdParsesAgainToSameModel() throws Exception {
    XMLDocument d = parse(DOC);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    d.print(out);
    String text = out.toString("UTF-8");
    // The printer writes models in its own form, b* as (b)*, and gives each attribute its own
    // ATTLIST.
    assertTrue(text.contains("<!ELEMENT r (a,(b)*)>"), text);
    assertTrue(text.contains("<!ATTLIST a x CDATA \"d\">"), text);
    assertTrue(text.contains("<!ATTLIST a t (p|q) #REQUIRED>"), text);
    assertTrue(text.contains("<!ELEMENT b (#PCDATA)>"), text);

    // Parsing the printed text must give the same internal subset, so printing is stable after one
    // round, and the declarations must still be enforced: a second a in place of b breaks the
    // model.
    XMLDocument again = parse(text);
    assertEquals(((DTD) d.getDoctype()).getInternalSubset(),
                 ((DTD) again.getDoctype()).getInternalSubset());
    assertThrows(XMLParseException.class, () -> parse(text.replace("<b>hi</b>", "<a t='q'/>")));
  }

  @Test
  void printedModelsKeepTheirMeaning() throws Exception {
    // each model with a valid and an invalid child sequence; the printed model must parse
    // again and accept and reject the same sequences
    String[][] cases = {
      { "(c,d*,(e|f)+)", "<c/><f/><e/>", "<c/><d/>" },
      { "((c,d)|e)+", "<c/><d/><e/>", "<c/>" },
      { "(c?,d)", "<d/>", "<c/>" },
      { "(c+)?", "", "<d/>" },
      { "(#PCDATA|c)*", "x<c/>y", "<d/>" },
    };
    String leaves = "<!ELEMENT c EMPTY><!ELEMENT d EMPTY><!ELEMENT e EMPTY><!ELEMENT f EMPTY>";
    for (String[] c : cases) {
      String subset = "<!ELEMENT r " + c[0] + ">" + leaves;
      // The printed subset comes from parsing the valid body once; it must then accept that body
      // and reject the invalid one, and the original model must reject it too, so both forms
      // agree.
      String printed = ((DTD) parse(doc(subset, "<r>" + c[1] + "</r>")).getDoctype()).getInternalSubset();
      parse(doc(printed, "<r>" + c[1] + "</r>"));
      assertThrows(XMLParseException.class, () -> parse(doc(printed, "<r>" + c[2] + "</r>")), printed);
      assertThrows(XMLParseException.class, () -> parse(doc(subset, "<r>" + c[2] + "</r>")), c[0]);
    }
  }

  static final String XS = "http://www.w3.org/2001/XMLSchema";

  /** The xs:TAG element of the schema whose attribute ATTR has value VALUE. */
  static Element xs(XMLDocument xsd, String tag, String attr, String value) {
    // Returns the first match in document order; fail throws, and its generic return type lets the
    // call stand as the return value.
    NodeList l = xsd.getElementsByTagNameNS(XS, tag);
    for (int i = 0; i < l.getLength(); i++)
      if (((Element) l.item(i)).getAttribute(attr).equals(value))
        return (Element) l.item(i);
    return fail("no xs:" + tag + " " + attr + "=" + value);
  }

  @Test
  void convertDTD2Schema() throws Exception {
    XMLDocument xsd = ((DTD) parse(DOC).getDoctype()).convertDTD2Schema();
    assertEquals("xs:schema", xsd.getDocumentElement().getNodeName());
    // The sequence lies two levels below r's xs:element, and its children refer to a and b in
    // model order.
    Element seq = (Element) xs(xsd, "element", "name", "r").getFirstChild().getFirstChild();
    assertEquals("xs:sequence", seq.getNodeName());
    assertEquals("a", ((Element) seq.getFirstChild()).getAttribute("ref"));
    Element b = (Element) seq.getLastChild();
    // b* becomes a reference with minOccurs 0 and maxOccurs unbounded.
    assertEquals(List.of("b", "0", "unbounded"),
                 List.of(b.getAttribute("ref"), b.getAttribute("minOccurs"), b.getAttribute("maxOccurs")));
    assertEquals("xs:string", xs(xsd, "element", "name", "b").getAttribute("type"));
    Element x = xs(xsd, "attribute", "name", "x");
    // A CDATA attribute maps to xs:string and keeps its default; the enumeration on t becomes a
    // restriction of xs:NMTOKEN with one enumeration each for p and q.
    assertEquals(List.of("xs:string", "d"), List.of(x.getAttribute("type"), x.getAttribute("default")));
    Element t = xs(xsd, "attribute", "name", "t");
    assertEquals("required", t.getAttribute("use"));
    assertEquals("xs:NMTOKEN", ((Element) t.getElementsByTagNameNS(XS, "restriction").item(0)).getAttribute("base"));
    assertEquals(2, t.getElementsByTagNameNS(XS, "enumeration").getLength());
  }

  @Test
  void convertDTD2SchemaNotationAndFixedEnumeration() throws Exception {
    String subset = "<!NOTATION gif SYSTEM \"gif\"><!ELEMENT r EMPTY>"
      + "<!ATTLIST r n NOTATION (gif) #IMPLIED k (u|v) #FIXED \"u\">";
    XMLDocument xsd = ((DTD) parse(doc(subset, "<r/>")).getDoctype()).convertDTD2Schema();
    Element n = xs(xsd, "attribute", "name", "n");
    // A NOTATION attribute becomes an enumeration of its notation names, here gif; the #FIXED
    // value of k goes into a fixed attribute rather than a use of fixed.
    assertEquals("gif", ((Element) n.getElementsByTagNameNS(XS, "enumeration").item(0)).getAttribute("value"));
    Element k = xs(xsd, "attribute", "name", "k");
    assertEquals("u", k.getAttribute("fixed"));
    assertNotEquals("fixed", k.getAttribute("use"));
  }

  @Test
  void dtdQueriesAndDomValidation() throws Exception {
    XMLDocument d = parse(DOC);
    DTD dtd = (DTD) d.getDoctype();
    ElementDecl r = dtd.findElementDecl("r");
    assertEquals(List.of("a", "b"), r.getContentElements());
    XMLElement root = (XMLElement) d.getDocumentElement();
    // With a and one b already in the root, only more b elements may follow, so b is the sole
    // expected element.
    assertEquals(List.of("b"), r.expectedElements(root));
    ElementDecl a = dtd.findElementDecl("a");
    assertEquals(2, a.getAttrDecls().getLength());
    assertEquals("d", a.findAttrDecl("x").getDefaultValue());
    // a is declared EMPTY, so it has no content element list and, below, no parse tree.
    assertNull(a.getContentElements());

    // The model (a,b*) parses into a COMMA node whose first child is a and whose last child is the
    // ASTERISK node for b*.
    XMLNode tree = (XMLNode) r.getParseTree();
    assertEquals("COMMA", tree.getNodeName());
    assertEquals(ElementDecl.COMMA, tree.getNodeType());
    assertEquals("a", tree.getFirstChild().getNodeName());
    assertEquals(ElementDecl.ASTERISK, tree.getLastChild().getNodeType());
    assertNull(a.getParseTree());

    assertTrue(d.validateElementContent(root));
    // A second a after b breaks (a,b*), so content validation now fails.
    root.appendChild(d.createElement("a"));
    assertFalse(d.validateElementContent(root));

    XMLElement ae = (XMLElement) root.getFirstChild();
    // Removing an attribute that has a DTD default brings the default back instead of leaving the
    // attribute absent.
    ae.setAttribute("x", "changed");
    ae.removeAttribute("x");
    assertEquals("d", ae.getAttribute("x"));
  }

  @Test
  void declHandlerEvents() throws Exception {
    List<String> events = new ArrayList<>();
    SAXParser p = new SAXParser();
    p.setProperty("http://xml.org/sax/properties/declaration-handler", new DeclHandler() {
      public void elementDecl(String name, String model) { events.add(name + " " + model); }
      public void attributeDecl(String e, String a, String type, String mode, String value) {
        events.add(e + " " + a + " " + type + " " + mode + " " + value);
      }
      public void internalEntityDecl(String name, String value) { events.add(name + "=" + value); }
      public void externalEntityDecl(String name, String pub, String sys) { events.add(name + "@" + sys); }
    });
    p.parse(new StringReader(DOC));
    // Events follow declaration order in the subset; models come in the printed form, x has mode
    // null and value d, and t has mode #REQUIRED and no value.
    assertEquals(List.of("r (a,(b)*)", "a EMPTY", "b (#PCDATA)",
                         "a x CDATA null d", "a t (p|q) #REQUIRED null"), events);
  }

  @Test
  void dtdBuilderRebuildsDeclarationsFromSaxEvents() throws Exception {
    DTDBuilder b = new DTDBuilder();
    b.startDTD("r", null, null);
    // The attribute of r is declared before r's element; the built subset must still hold exactly
    // one ELEMENT r declaration, counted as pieces after split minus one.
    b.attributeDecl("r", "k", "NOTATION (g|h)", "#IMPLIED", null);
    b.elementDecl("r", "(a|b)*");
    b.internalEntityDecl("ge", "general");
    // A leading % marks a parameter entity; findEntity's second argument picks parameter entities,
    // so pe and ext are found only there and ge only among general ones.
    b.internalEntityDecl("%pe", "param");
    b.externalEntityDecl("%ext", null, "ext.dtd");
    DTD dtd = b.getDoctype();
    String subset = dtd.getInternalSubset();
    assertEquals(1, subset.split("<!ELEMENT r ").length - 1, subset);
    assertEquals(List.of("a", "b"), dtd.findElementDecl("r").getContentElements());
    assertEquals(List.of("g", "h"), dtd.findElementDecl("r").findAttrDecl("k").getEnumerationValues());
    assertNotNull(dtd.findEntity("ge", false));
    assertNotNull(dtd.findEntity("pe", true));
    assertNull(dtd.findEntity("ge", true));
    assertNotNull(dtd.findEntity("ext", true));
  }

  @Test
  void saxSerializerWritesQuotedDeclarations() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLSAXSerializer ser = new XMLSAXSerializer(out);
    SAXParser p = new SAXParser();
    // One serializer receives content, lexical and declaration events, so the DOCTYPE, its
    // declarations and the entity declaration are all written out.
    p.setContentHandler(ser);
    p.setProperty("http://xml.org/sax/properties/lexical-handler", ser);
    p.setProperty("http://xml.org/sax/properties/declaration-handler", ser);
    p.parse(new StringReader("<!DOCTYPE r [<!ELEMENT r (#PCDATA)><!ATTLIST r x (m|n) \"m\">"
                             + "<!ENTITY e \"text\">]><r>&e;</r>"));
    String s = out.toString("UTF-8");
    // the output must itself be a valid document with the same declarations
    XMLDocument d = parse(s);
    ElementDecl r = ((DTD) d.getDoctype()).findElementDecl("r");
    assertEquals("m", r.findAttrDecl("x").getDefaultValue());
    assertEquals(List.of("m", "n"), r.findAttrDecl("x").getEnumerationValues());
    // The reference to e is expanded to its text when the output is parsed back.
    assertEquals("text", d.getDocumentElement().getTextContent());
  }

  @Test
  void declarationMapsOfADtdWithoutThemAreEmpty() throws Exception {
    DTD dtd = (DTD) parse(doc("<!ELEMENT r EMPTY>", "<r/>")).getDoctype();
    // A DTD with only an element declaration still returns empty maps: no entities, and lookups
    // give null.
    assertEquals(0, dtd.getEntities().getLength());
    assertNull(dtd.getEntities().getNamedItem("e"));
    assertNull(dtd.getNotations().getNamedItem("n"));
  }

  @Test
  void dtdSerializationRoundTrip() throws Exception {
    DTD dtd = (DTD) parse(DOC).getDoctype();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Java serialization writes the DTD object and reads a new one back from the bytes; the
    // internal subset and a's attribute declarations must survive, including t's presence and
    // values and x's default.
    try (ObjectOutputStream oo = new ObjectOutputStream(buf)) {
      oo.writeObject(dtd);
    }
    DTD back;
    try (ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray()))) {
      back = (DTD) oi.readObject();
    }
    assertEquals(dtd.getInternalSubset(), back.getInternalSubset());
    AttrDecl t = back.findElementDecl("a").findAttrDecl("t");
    assertEquals(1, t.getAttrPresence());
    assertEquals(List.of("p", "q"), t.getEnumerationValues());
    assertEquals("d", back.findElementDecl("a").findAttrDecl("x").getDefaultValue());
  }
}
