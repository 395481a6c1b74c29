/*
 * Tests the input readers behind DOMParser and SAXParser: encoding detection from byte order marks
 * and declarations, expansion of character and entity references, line end handling, external
 * entities and DTDs, locator data, and well-formedness errors. Two parse helpers give a string or
 * raw bytes to a fresh DOMParser, and errors collects every formatted message of a failed parse so
 * a test can look for an error code. Several tests use inputs much longer than the rest so that
 * line counts, surrogate pairs and error positions are checked deep into the input, and the last
 * test reads back a document printed in an EBCDIC encoding.
 */
package oracle.xdo11g.parser.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.Locator2;

class ReadersTest {

  /**
   * A string arrives as characters, so no byte encoding is detected; the byte-array overload below
   * exercises detection.
   */
  static XMLDocument parse(String xml) throws Exception {
    DOMParser p = new DOMParser();
    p.parse(new StringReader(xml));
    return p.getDocument();
  }

  static XMLDocument parse(byte[] xml) throws Exception {
    DOMParser p = new DOMParser();
    p.parse(new ByteArrayInputStream(xml));
    return p.getDocument();
  }

  /** The formatted messages of a failed parse, e.g. "... XML-20121: (Fatal Error) ...". */
  static String errors(String xml) {
    XMLParseException e = assertThrows(XMLParseException.class, () -> parse(xml));
    StringBuilder b = new StringBuilder();
    // Every message is collected, not only the first, so the expected code may appear in any of
    // them.
    for (int i = 0; i < e.getNumMessages(); i++)
      b.append(e.formatErrorMessage(i)).append('\n');
    return b.toString();
  }

  @Test
  void domParseExpandsCharacterAndEntityReferences() throws Exception {
    Element a = parse("<a x='1&#x41;\n&#10;' y=\"&lt;&quot;\">t&amp;&lt;&#60;&#x1F600;</a>")
      .getDocumentElement();
    // a literal line end in an attribute becomes a space, a referenced one stays
    assertEquals("1A \n", a.getAttribute("x"));
    assertEquals("<\"", a.getAttribute("y"));
    assertEquals("t&<<\uD83D\uDE00", a.getTextContent());
  }

  @Test
  void encodingsAreDetectedAndDecoded() throws Exception {
    // The body mixes CRLF, a lone CR and LF, a character outside the BMP and an accented letter;
    // each of the three line ends reads back as LF.
    String body = "<a>1\r\n2\r3\n\uD83D\uDE00\u00e9</a>";
    String text = "1\n2\n3\n\uD83D\uDE00\u00e9";
    // Each row gives the charset of the bytes and what comes before the body: nothing, a byte
    // order mark, or a declaration naming UTF-16 without a mark.
    String[][] cases = {
      { "UTF-8", "" }, { "UTF-8", "\ufeff" }, { "UTF-16LE", "\ufeff" }, { "UTF-16BE", "\ufeff" },
      { "UTF-32BE", "" }, { "UTF-32LE", "\ufeff" },
      { "UTF-16BE", "<?xml version='1.0' encoding='UTF-16'?>" },
      { "UTF-16LE", "<?xml version='1.0' encoding='UTF-16'?>" } };
    for (String[] c : cases) {
      XMLDocument d = parse((c[1] + body).getBytes(c[0]));
      assertEquals(text, d.getDocumentElement().getTextContent(), c[0] + " " + c[1]);
    }

    // With a declared single-byte encoding, the document reports both the encoding and the version
    // from the declaration.
    XMLDocument d = parse("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9</a>"
                          .getBytes("ISO-8859-1"));
    assertEquals("\u00e9", d.getDocumentElement().getTextContent());
    assertEquals("ISO-8859-1", d.getEncoding());
    assertEquals("1.0", d.getVersion());

    // the declaration itself is read with a provisional decoder, then the rest switches
    d = parse("<?xml version='1.0' encoding='Shift_JIS'?><a>\u65e5\u672c</a>".getBytes("MS932"));
    assertEquals("\u65e5\u672c", d.getDocumentElement().getTextContent());
  }

  @Test
  void internalExternalEntitiesAndExternalDtd(@TempDir Path dir) throws Exception {
    // The internal entity holds markup, so the children of a are the text x, the element b and the
    // text y, and the text content joins to xy.
    Element a = parse("<!DOCTYPE a [<!ENTITY e \"x<b/>y\">]><a>&e;</a>").getDocumentElement();
    assertEquals("b", a.getFirstChild().getNextSibling().getNodeName());
    assertEquals("xy", a.getTextContent());

    // The parameter entity p expands to the declaration of b, so both elements are declared once
    // the DTD is read.
    Files.write(dir.resolve("a.dtd"), ("<?xml encoding=\"UTF-8\"?>\n"
      + "<!ENTITY % p \"<!ELEMENT b EMPTY>\">\n<!ELEMENT a (b)*>\n%p;\n").getBytes("UTF-8"));
    DOMParser p = new DOMParser();
    // parseDTD reads a separate DTD file with a as the root name, and getDoctype returns the
    // result.
    p.parseDTD(dir.resolve("a.dtd").toUri().toURL(), "a");
    DTD dtd = (DTD) p.getDoctype();
    assertTrue(dtd.findElementDecl("a") != null && dtd.findElementDecl("b") != null);

    // an external entity in another encoding; its text declaration does not leak into the
    // document's own declaration
    Files.write(dir.resolve("e.ent"), "<?xml encoding=\"ISO-8859-1\"?>\u00e9<c/>"
                .getBytes("ISO-8859-1"));
    Files.write(dir.resolve("d.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<!DOCTYPE a SYSTEM \"a.dtd\" [<!ENTITY e SYSTEM \"e.ent\">]><a>&e;<b/></a>")
      .getBytes("UTF-8"));
    p = new DOMParser();
    // RESOLVE_ENTITY_DEFAULT is set so that the external entity is fetched and expanded.
    p.setAttribute(XMLParser.RESOLVE_ENTITY_DEFAULT, Boolean.TRUE);
    p.parse(dir.resolve("d.xml").toUri().toURL());
    a = p.getDocument().getDocumentElement();
    assertEquals("\u00e9", a.getTextContent());
    // The entity yields é and then the element c; the document's own b follows.
    assertEquals("c", a.getFirstChild().getNextSibling().getNodeName());
    assertEquals("UTF-8", p.getXMLProperty("oracle.xdo11g.parser.doc.xmlDeclEncoding"));
  }

  @Test
  void saxLocator2AndEntityEvents(@TempDir Path dir) throws Exception {
    Files.write(dir.resolve("e.ent"), "<?xml encoding='UTF-8'?><c/>".getBytes("UTF-8"));
    Files.write(dir.resolve("d.xml"), "<!DOCTYPE a [<!ENTITY e SYSTEM 'e.ent'>]>\n<a>&e;</a>"
                .getBytes("UTF-8"));
    StringBuilder ev = new StringBuilder();
    DefaultHandler2 h = new DefaultHandler2() {
      Locator loc;
      public void setDocumentLocator(Locator l) {
        loc = l;
        // d.xml has no declaration, so the reported encoding is UTF-8.
        ev.append(((Locator2) l).getEncoding()).append(' ');
      }
      public void startElement(String u, String l, String q, Attributes at) {
        ev.append('<').append(q).append('@').append(loc.getLineNumber()).append('>');
      }
      public void startEntity(String n) {
        ev.append("{").append(n);
      }
      public void endEntity(String n) {
        ev.append("}").append(n);
      }
    };
    SAXParser p = new SAXParser();
    p.setAttribute(XMLParser.RESOLVE_ENTITY_DEFAULT, Boolean.TRUE);
    p.setContentHandler(h);
    p.setProperty("http://xml.org/sax/properties/lexical-handler", h);
    p.parse(dir.resolve("d.xml").toUri().toURL());
    assertEquals("UTF-8 <a@2>{e<c@1>}e", ev.toString());
  }

  @Test
  void sax1HandlerGetsTheXmlDeclaration() throws Exception {
    StringBuilder decl = new StringBuilder();
    SAXParser p = new SAXParser();
    // The parser calls setXMLDecl on this SAX 1 handler with the three values from the
    // declaration.
    p.setDocumentHandler(new DefaultXMLDocumentHandler() {
      public void setXMLDecl(String version, String encoding, String standalone) {
        decl.append(version).append(' ').append(encoding).append(' ').append(standalone);
      }
    });
    p.parse(new ByteArrayInputStream("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?><a/>"
                                     .getBytes("ISO-8859-1")));
    assertEquals("1.0 ISO-8859-1 yes", decl.toString());
  }

  @Test
  void errorsReportTheirLineAndTruncatedInputFails() {
    XMLParseException e = assertThrows(XMLParseException.class, () -> parse("<a>\n<b>\n</a>"));
    assertEquals(3, e.getLineNumber());
    // Input that ends inside text or inside a comment must give XML-20193; the timeout fails the
    // test if the parse hangs instead.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
      assertTrue(errors("<a>text").contains("XML-20193"));
      assertTrue(errors("<a><!-- x").contains("XML-20193"));
    });
  }

  @Test
  void inputsLongerThanTheBuffersKeepTextAndLines() throws Exception {
    StringBuilder b = new StringBuilder("<a>");
    for (int i = 0; i < 12000; i++)
      b.append("line").append(i).append("\r\n");
    String text = b.substring(3).replace("\r\n", "\n");
    for (String cs : new String[] { "UTF-8", "UTF-16", "UTF-32LE" }) {
      byte[] ok = (b + "</a>").getBytes(cs);
      assertEquals(text, parse(ok).getDocumentElement().getTextContent(), cs);
      byte[] bad = (b + "</b>").getBytes(cs);
      XMLParseException e = assertThrows(XMLParseException.class, () -> parse(bad));
      assertEquals(12001, e.getLineNumber(), cs);
      assertEquals(4, e.getColumnNumber(), cs);
    }
  }

  @Test
  void surrogatePairsAcrossTheBufferEndStayWhole() throws Exception {
    // The text is 20000 pairs, 40000 chars, and each pair must come back whole in both UTF-16 and
    // UTF-32LE.
    String text = "\uD83D\uDE00".repeat(20000);
    for (String cs : new String[] { "UTF-16", "UTF-32LE" })
      assertEquals(text, parse(("<a>" + text + "</a>").getBytes(cs)).getDocumentElement().getTextContent(), cs);
  }

  @Test
  void wellFormednessErrorsRaisedByTheReader() throws Exception {
    // A self-referencing entity, a NUL character reference, ]]> in content, -- inside a comment, a
    // name starting with a digit and standalone=maybe each produce the code checked.
    assertTrue(errors("<!DOCTYPE a [<!ENTITY e \"&e;\">]><a>&e;</a>").contains("XML-20251"));
    assertTrue(errors("<a>&#0;</a>").contains("XML-20171"));
    assertTrue(errors("<a>]]></a>").contains("XML-20211"));
    assertTrue(errors("<a><!-- -- --></a>").contains("XML-20211"));
    assertTrue(errors("<a><1/></a>").contains("XML-20280"));
    assertTrue(errors("<?xml version='1.0' standalone='maybe'?><a/>").contains("XML-20206"));
    XMLParseException e = assertThrows(XMLParseException.class, () ->
      parse("<?xml version='1.0' encoding='no-such-set'?><a/>".getBytes("UTF-8")));
    assertTrue(e.formatErrorMessage(0).contains("XML-20231"));
    // a UTF-16 document cannot declare UTF-8
    e = assertThrows(XMLParseException.class, () ->
      parse("\ufeff<?xml version='1.0' encoding='UTF-8'?><a/>".getBytes("UTF-16BE")));
    assertTrue(e.formatErrorMessage(0).contains("XML-20230"));
    // bytes that are not UTF-8 in a document without a declaration
    IOException io = assertThrows(IOException.class, () -> parse("<a>\u00e9</a>".getBytes("ISO-8859-1")));
    assertTrue(io.getMessage().contains("UTF8"));
  }

  @Test
  void printedInAnEbcdicEncodingReadsBack() throws Exception {
    XMLDocument d = parse("<a x='1'>text \u00e9</a>");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    d.print(out, "EBCDIC-CP-US");
    byte[] bytes = out.toByteArray();
    // the output really is EBCDIC: it starts with "<?xm" in code page 037
    assertEquals(0x4c, bytes[0] & 0xff);
    assertEquals(0x6f, bytes[1] & 0xff);
    XMLDocument back = parse(bytes);
    assertEquals("text \u00e9", back.getDocumentElement().getTextContent());
    assertEquals("EBCDIC-CP-US", back.getEncoding().toUpperCase());
    // The reader's encodingMap must map EBCDIC-CP-US to a name that the Java runtime accepts as a
    // charset.
    assertInstanceOf(Charset.class, Charset.forName((String) XMLReader.encodingMap.get("EBCDIC-CP-US")));
  }
}
