/*
 * Tests the paged DOM against the ordinary in-memory DOM. With PARTIAL_DOM set, a parse keeps
 * nodes in pages held in a FilePageManager file. The tests cover printing, subtrees printed from
 * the stream, namespaces, name tables and path-based importNode. Other tests cover the compressed
 * XML stream, which CXMLHandlerBase writes and CXMLParser replays, the BinaryStream write buffer,
 * Java serialization of a document, and an XSLT sort that must give the same output on paged and
 * normal input. Most comparisons print both documents with pretty printing off and expect the same
 * text.
 */
package oracle.xdo11g.parser.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.xdo11g.comp.CXMLHandlerBase;
import oracle.xdo11g.comp.CXMLParser;
import oracle.xdo11g.scalable.BinaryStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/** The paged (partial) DOM, compressed XML and the paged XSLT sort. */
class PagedDOMTest {

  @TempDir
  Path dir;

  File write(String name, String text) throws Exception {
    return Files.writeString(dir.resolve(name), text).toFile();
  }

  /**
   * Parses a file into a paged document whose pages go to dom.pg in the temporary directory; the
   * page manager is set before PARTIAL_DOM, and every call uses the same page file name.
   */
  XMLDocument partial(File f) throws Exception {
    DOMParser p = new DOMParser();
    p.setAttribute(DOMParser.PAGE_MANAGER, new FilePageManager(dir.resolve("dom.pg").toString(), "rw"));
    p.setAttribute(DOMParser.PARTIAL_DOM, Boolean.TRUE);
    p.parse(f.toURI().toURL());
    return p.getDocument();
  }

  /**
   * Prints a document through the given driver with pretty printing off and returns what reached
   * sw; the flush makes output held by the driver reach the writer before it is read.
   */
  static String print(XMLDocument d, XMLPrintDriver dr, StringWriter sw) throws Exception {
    dr.setFormatPrettyPrint(false);
    d.print(dr);
    dr.flush();
    return sw.toString();
  }

  @Test
  void partialDOMPrintsAsANormalParse() throws Exception {
    // The comment and processing instruction before the items check that these node kinds survive
    // paging, including the & inside the comment.
    StringBuilder sb = new StringBuilder("<root><!--a&b--><?pi x?>");
    for (int i = 0; i < 3000; i++)
      sb.append("<item id=\"" + i + "\"><name>n" + i + "</name><v>" + i * 7 % 1000 + "</v></item>");
    File f = write("big.xml", sb.append("</root>").toString());
    XMLDocument d = partial(f);
    // A non-empty page file shows that pages were really written.
    assertTrue(dir.resolve("dom.pg").toFile().length() > 0);
    assertEquals(3000, d.getDocumentElement().getElementsByTagName("item").getLength());
    StringWriter sw = new StringWriter();
    String paged = print(d, new ScalableDOMPrintDriver(new PrintWriter(sw)), sw);
    DOMParser p = new DOMParser();
    p.parse(f.toURI().toURL());
    StringWriter sw2 = new StringWriter();
    // The same file, parsed without paging and printed by the ordinary driver, must give exactly
    // the same text.
    assertEquals(print(p.getDocument(), new XMLPrintDriver(new PrintWriter(sw2)), sw2), paged);
    assertTrue(paged.contains("<!--a&b--><?pi x?>"), paged.substring(0, 80));
  }

  @Test
  void streamedElementsKeepTheIndent() throws Exception {
    XMLDocument d = partial(write("s.xml", "<r><a><b/><c>t</c></a><a><b/></a><d/></r>"));
    ((XMLElement) d.getDocumentElement()).setAttribute("z", "1");
    StringWriter sw = new StringWriter();
    XMLPrintDriver dr = new ScalableDOMPrintDriver(new PrintWriter(sw));
    d.print(dr);
    dr.flush();
    // Pretty printing stays on here: each child of r starts a new line indented by three spaces,
    // while the content of each a stays on one line; the substring skips anything printed before
    // <r.
    assertEquals("<r z=\"1\">\n   <a><b/><c>t</c></a>\n   <a><b/></a>\n   <d/>\n</r>\n",
                 sw.toString().substring(sw.toString().indexOf("<r")));
  }

  @Test
  void cxmlResultSetBeforePartialDomReceivesTheStream() throws Exception {
    File out = dir.resolve("r.cxml").toFile();
    DOMParser p = new DOMParser();
    // CXML_RESULT is given before PARTIAL_DOM, and the test checks that the file still receives
    // output.
    p.setAttribute(DOMParser.CXML_RESULT, out);
    p.setAttribute(DOMParser.PARTIAL_DOM, Boolean.TRUE);
    p.parse(write("c.xml", "<r><a>x</a></r>").toURI().toURL());
    assertEquals("x", p.getDocument().getDocumentElement().getTextContent());
    assertTrue(out.length() > 0);
    // A target inside a directory that does not exist is refused by setAttribute with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
                 () -> p.setAttribute(DOMParser.CXML_RESULT, dir.resolve("no/r.cxml").toFile()));
  }

  @Test
  void aFlushedWriteBufferIsNotWrittenAgain() throws Exception {
    BinaryStream s = new BinaryStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    s.setOutputStream(out);
    // Puts one byte in the buffer, writes the buffer out, then flushes. The output must hold
    // exactly one buffer's worth, so flush must not write the buffer a second time.
    s.getWriteBuffer()[0] = 7;
    s.flushWriBuffer();
    s.flush();
    assertEquals(BinaryStream.BUFSIZE, out.size());
  }

  @Test
  void streamedSubtreeDeclaresItsDefaultNamespace() throws Exception {
    XMLDocument d = partial(write("n.xml", "<r><a xmlns=\"urn:x\"><b><c/></b></a></r>"));
    StringWriter sw = new StringWriter();
    XMLPrintDriver dr = new ScalableDOMPrintDriver(new PrintWriter(sw));
    // Prints b on its own. Its default namespace comes from the ancestor a, so the printed output
    // must declare xmlns="urn:x" on b itself.
    dr.printElement((XMLElement) d.getDocumentElement().getFirstChild().getFirstChild(), true);
    dr.flush();
    assertEquals("<b xmlns=\"urn:x\"><c/></b>\n", sw.toString());
  }

  @Test
  void moreThan4096NamesAndNamespacesReadBack() throws Exception {
    StringBuilder sb = new StringBuilder("<root>");
    // Each of the 5000 elements has its own name and namespace URI, well over 4096 of each.
    for (int i = 0; i < 5000; i++)
      sb.append("<e" + i + " xmlns=\"urn:" + i + "\"/>");
    // e4999 appears again near the end, after every name has been added, together with text and a
    // final element, so reading them back needs the late entries.
    XMLDocument d = partial(write("names.xml", sb.append("<e4999 xmlns=\"urn:4999\">ok</e4999><last/></root>").toString()));
    Node last = d.getDocumentElement().getLastChild(), again = last.getPreviousSibling();
    assertEquals("last", last.getNodeName());
    assertEquals("e4999", again.getNodeName());
    assertEquals("urn:4999", again.getNamespaceURI());
    assertEquals("ok", again.getTextContent());
  }

  @Test
  void documentSerializesAndReadsBack() throws Exception {
    DOMParser p = new DOMParser();
    p.parse(new StringReader("<a x=\"1\"><b>hi &amp; there</b><!-- c --><?p d?><c/></a>"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Uses standard Java serialization; try-with-resources closes the stream before its bytes are
    // read.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(p.getDocument());
    }
    XMLDocument back = (XMLDocument) new ObjectInputStream(
      new ByteArrayInputStream(bytes.toByteArray())).readObject();
    StringWriter a = new StringWriter(), b = new StringWriter();
    assertEquals(print(p.getDocument(), new XMLPrintDriver(new PrintWriter(a)), a),
                 print(back, new XMLPrintDriver(new PrintWriter(b)), b));
  }

  @Test
  void cxmlStreamReplaysAsSAX() throws Exception {
    File cxml = dir.resolve("c.cxml").toFile();
    // try-with-resources closes the compressed stream before CXMLParser reopens the file by its
    // path.
    try (ObjectOutputStream out = new ObjectOutputStream(new java.io.FileOutputStream(cxml))) {
      SAXParser sp = new SAXParser();
      sp.setContentHandler(new CXMLHandlerBase(out));
      sp.parse(new StringReader("<a x=\"1\"><b>hi &amp; there</b><?p d?><c/></a>"));
    }
    CXMLParser cp = new CXMLParser();
    StringWriter sw = new StringWriter();
    cp.setContentHandler(new XMLSAXSerializer(new PrintWriter(sw, true)));
    cp.parse(cxml.getPath());
    // Removing each line end together with the whitespace around it leaves only the markup to
    // compare.
    assertEquals("<a x=\"1\"><b>hi &amp; there</b><?p d?><c/></a>", sw.toString().replaceAll("\\s*\n\\s*", ""));
  }

  @Test
  void pagedSortGivesTheSameOutput() throws Exception {
    StringBuilder sb = new StringBuilder("<r>");
    // Every 50th item closes the previous g (none before the first) and opens g number i/50, which
    // gives 400 groups. The key k = i*7919 mod 10007 scatters the items, and i and i+10007 share a
    // key.
    for (int i = 0; i < 20000; i++)
      sb.append(i % 50 == 0 ? (i > 0 ? "</g>" : "") + "<g g=\"" + i / 50 + "\">" : "")
        .append("<i k=\"" + i * 7919 % 10007 + "\"><n>" + i + "</n></i>");
    // The final </g> closes the last group, which the loop never closes.
    File f = write("sort.xml", sb.append("</g></r>").toString());
    String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
      + "<xsl:output method=\"text\"/><xsl:template match=\"/\"><xsl:for-each select=\"r/g/i\">"
      + "<xsl:sort select=\"@k\" data-type=\"number\"/>"
      + "<xsl:value-of select=\"concat(@k,':',n,':',../@g,',')\"/>"
      + "</xsl:for-each></xsl:template></xsl:stylesheet>";
    String[] out = new String[2];
    for (int m = 0; m < 2; m++) {
      // The fully qualified name selects the XSLProcessor of the xslt package instead of the class
      // with the same name in this package.
      oracle.xdo11g.xslt.XSLProcessor proc = new oracle.xdo11g.xslt.XSLProcessor();
      XMLDocument in;
      if (m == 1) {
        // In the paged run the processor gets its own page file, and the input is a paged document
        // as well.
        proc.setAttribute(DOMParser.PAGE_MANAGER, new FilePageManager(dir.resolve("sort.pg").toString(), "rw"));
        proc.setAttribute(DOMParser.PARTIAL_DOM, Boolean.TRUE);
        in = partial(f);
      } else {
        DOMParser p = new DOMParser();
        p.parse(f.toURI().toURL());
        in = p.getDocument();
      }
      XMLDocumentFragment res = proc.processXSL(proc.newXSLStylesheet(new StringReader(xsl)), in);
      StringWriter sw = new StringWriter();
      res.print(new PrintWriter(sw));
      out[m] = sw.toString();
    }
    assertTrue(dir.resolve("sort.pg").toFile().length() > 0);
    // Output is sorted by k, with equal keys in document order: i=0 and i=10007 both give k=0, in
    // groups 0 and 200, and k=1 comes from i=8967 in group 179, because 8967*7919 mod 10007 = 1.
    assertTrue(out[0].startsWith("0:0:0,0:10007:200,1:8967:179,"), out[0].substring(0, 40));
    assertEquals(out[0], out[1]);
  }

  @Test
  void importNodeStreamsThePath() throws Exception {
    XMLDocument d = partial(write("i.xml", "<root><!--c--><item><x><name>z</name></x><name>a</name></item>"
                                  + "<item><name>b</name></item></root>"));
    // item/name takes the name child of the first item, a, and not the nested x/name z.
    Node child = d.importNode(d.getDocumentElement(), "item/name");
    assertEquals("a", child.getTextContent());
    // //name reaches the first name in document order, the one inside x.
    assertEquals("z", d.importNode(d.getDocumentElement(), "//name").getTextContent());
    assertEquals(null, d.importNode(d.getDocumentElement(), "item/nope"));
  }

  @Test
  void descendantStepStaysInsideItsParent() throws Exception {
    XMLDocument d = partial(write("j.xml", "<root><item><name>a</name></item><x>out</x></root>"));
    // x is a sibling of item, not inside it, so item//x finds nothing.
    assertEquals(null, d.importNode(d.getDocumentElement(), "item//x"));
    assertEquals("a", d.importNode(d.getDocumentElement(), "item//name").getTextContent());
  }
}
