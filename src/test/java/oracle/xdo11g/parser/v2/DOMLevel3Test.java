/*
 * Exercises the parser's DOM Level 3 support: Load and Save parsing and serialization, bootstrap
 * lookup, validation calls without a schema, mutation and custom events, ranges, node iterators,
 * tree walkers, cloning, base URI resolution and parser filters. Each test builds its own tree
 * through parse, which runs a fresh DOMParser over a string, so no test sees another's document.
 * Range results are compared through xml, which flattens printed output to one line so expected
 * strings need no indentation. The bootstrap test changes a JVM-wide system property and restores
 * it before it returns.
 */
package oracle.xdo11g.parser.v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSParserFilter;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;
import org.w3c.dom.validation.ExceptionVAL;

class DOMLevel3Test {

  /**
   * A new DOMParser is made per call, so parser state never carries over between documents; the
   * result is the parser's document after a complete parse.
   */
  static XMLDocument parse(String xml) throws Exception {
    DOMParser p = new DOMParser();
    p.parse(new StringReader(xml));
    return p.getDocument();
  }

  /**
   * For a fragment, concatenates each child's own text, since only the children carry markup; for
   * any other node, prints it and deletes every line break with the spaces after it, so indented
   * output such as a newline and two spaces before <b/> collapses to <a><b/></a>.
   */
  static String xml(Node n) throws Exception {
    StringBuilder b = new StringBuilder();
    if (n instanceof DocumentFragment) {
      for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        b.append(xml(c));
      return b.toString();
    }
    StringWriter w = new StringWriter();
    ((XMLNode) n).print(w);
    return w.toString().replaceAll("\\R *", "");
  }

  @Test
  void loadAndSave() throws Exception {
    XMLDOMImplementation impl = new XMLDOMImplementation();
    LSInput in = impl.createLSInput();
    in.setStringData("<a><b/></a>");
    // A synchronous LSParser with no schema type returns the finished document straight from
    // parse.
    Document d = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null).parse(in);
    assertEquals("b", d.getDocumentElement().getFirstChild().getNodeName());

    LSSerializer ser = impl.createLSSerializer();
    // The serialized string is passed as the failure message so a mismatch shows the actual
    // output, a pattern repeated through these tests.
    assertTrue(ser.writeToString(d).contains("<a><b/></a>"), ser.writeToString(d));

    LSOutput out = impl.createLSOutput();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    out.setByteStream(bytes);
    assertTrue(ser.write(d, out));
    assertTrue(bytes.toString("UTF-8").contains("<a><b/></a>"), bytes.toString("UTF-8"));

    // This output carries only a system id and no stream; the test expects NOT_SUPPORTED_ERR
    // rather than a file being written at that URI.
    LSOutput uriOnly = impl.createLSOutput();
    uriOnly.setSystemId("file:///tmp/never-written.xml");
    DOMException e = assertThrows(DOMException.class, () -> ser.write(d, uriOnly));
    assertEquals(DOMException.NOT_SUPPORTED_ERR, e.code);
  }

  @Test
  void bootstrap() throws Exception {
    XMLDOMImplementationSource src = new XMLDOMImplementationSource();
    // Any unknown feature name, wherever it stands in the string, makes the lookup give an empty
    // list or null, while names may appear with or without a version, as in Core XML 3.0 LS.
    assertEquals(1, src.getDOMImplementationList("XML 1.0 LS 3.0").getLength());
    assertTrue(src.getDOMImplementationList("XML 1.0 LS 3.0").item(0) instanceof XMLDOMImplementation);
    assertEquals(0, src.getDOMImplementationList("Foo").getLength());
    assertNull(src.getDOMImplementation("Foo"));
    assertNull(src.getDOMImplementation("bogus XML"));
    assertNull(src.getDOMImplementation("XML 1.0 bogus LS"));
    assertNotNull(src.getDOMImplementation("Core XML 3.0 LS"));

    // DOMImplementationRegistry reads its source class names from this system property; the old
    // value is saved so the finally block can restore or clear it and leave the JVM as other tests
    // expect.
    String old = System.getProperty(DOMImplementationRegistry.PROPERTY);
    System.setProperty(DOMImplementationRegistry.PROPERTY, XMLDOMImplementationSource.class.getName());
    try {
      DOMImplementation impl = DOMImplementationRegistry.newInstance().getDOMImplementation("Core 3.0");
      assertTrue(impl instanceof XMLDOMImplementation);
    } finally {
      if (old == null)
        System.clearProperty(DOMImplementationRegistry.PROPERTY);
      else
        System.setProperty(DOMImplementationRegistry.PROPERTY, old);
    }
  }

  @Test
  void domValidationWithoutSchema() throws Exception {
    XMLDocument d = parse("<a x='1'>hi</a>");
    // Without a schema, turning on continuous checking throws NO_SCHEMA_AVAILABLE_ERR, while the
    // query methods below still return plain result codes instead of throwing.
    ExceptionVAL e = assertThrows(ExceptionVAL.class, () -> d.setContinuousValidityChecking(true));
    assertEquals(ExceptionVAL.NO_SCHEMA_AVAILABLE_ERR, e.code);
    XMLElement a = (XMLElement) d.getDocumentElement();
    assertEquals(7, a.canSetAttribute("x", "2"));
    assertEquals(5, a.nodeValidity((short) 1));
    assertEquals(7, d.validateDocument());

    XMLText t = (XMLText) a.getFirstChild();
    // The text node holds "hi", two characters, so offset 99 lies past its end and canInsertData
    // throws INDEX_SIZE_ERR.
    DOMException ie = assertThrows(DOMException.class, () -> t.canInsertData(99, "x"));
    assertEquals(DOMException.INDEX_SIZE_ERR, ie.code);
  }

  @Test
  void mutationEventsRangesAndTraversal() throws Exception {
    XMLDocument d = parse("<r><a/><b><c/></b><d/></r>");
    Element r = d.getDocumentElement();
    List<String> seen = new ArrayList<>();
    ((EventTarget) r).addEventListener("DOMNodeInserted",
        ev -> seen.add(((Node) ev.getTarget()).getNodeName() + "<" + ((MutationEvent) ev).getRelatedNode().getNodeName()),
        false);
    // Appending n under a fires DOMNodeInserted at n; it bubbles up to r, where the non-capturing
    // listener records target n and related node a, the new parent, giving "n<a".
    r.getFirstChild().appendChild(d.createElement("n"));
    assertEquals(List.of("n<a"), seen);

    // A fresh copy of the tree is needed, since the one above now has n inside a.
    XMLDocument t = parse("<r><a/><b><c/></b><d/></r>");
    // For a NodeIterator, FILTER_SKIP drops only b itself and its child c is still visited, so the
    // element order r, a, c, d prints as "racd".
    NodeFilter skipB = n -> n.getNodeName().equals("b") ? NodeFilter.FILTER_SKIP : NodeFilter.FILTER_ACCEPT;
    NodeIterator it = t.createNodeIterator(t.getDocumentElement(), NodeFilter.SHOW_ELEMENT, skipB, true);
    StringBuilder names = new StringBuilder();
    for (Node n = it.nextNode(); n != null; n = it.nextNode())
      names.append(n.getNodeName());
    assertEquals("racd", names.toString());

    // In a TreeWalker, FILTER_REJECT hides b together with its subtree, so from a the next sibling
    // is d and c is never reached.
    NodeFilter rejectB = n -> n.getNodeName().equals("b") ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
    TreeWalker w = t.createTreeWalker(t.getDocumentElement(), NodeFilter.SHOW_ELEMENT, rejectB, true);
    assertEquals("a", w.firstChild().getNodeName());
    assertEquals("d", w.nextSibling().getNodeName());
    assertEquals("r", w.parentNode().getNodeName());

    // This range works on the first tree d, where a now holds the inserted n; selecting from
    // before a to after b and extracting moves both into the fragment and leaves d as r's first
    // child.
    Range range = d.createRange();
    range.setStartBefore(r.getFirstChild());
    range.setEndAfter(r.getFirstChild().getNextSibling());
    DocumentFragment frag = range.extractContents();
    assertEquals("a", frag.getFirstChild().getNodeName());
    assertEquals("b", frag.getLastChild().getNodeName());
    assertEquals("d", r.getFirstChild().getNodeName());
  }

  @Test
  void cloneImportAndAdoptCopyTheSubtree() throws Exception {
    // a has two children, element b and text u, plus attribute x.
    Element a = parse("<a x='1'><b>t</b>u</a>").getDocumentElement();
    assertEquals(2, a.cloneNode(true).getChildNodes().getLength());
    // A shallow clone copies the attributes but no children.
    Node shallow = a.cloneNode(false);
    assertEquals(0, shallow.getChildNodes().getLength());
    assertEquals("1", ((Element) shallow).getAttribute("x"));
    // getTextContent concatenates descendant text, t from b and then u, so both the imported copy
    // and the adopted node must bring the whole subtree into other.
    XMLDocument other = new XMLDocument();
    assertEquals("tu", other.importNode(a, true).getTextContent());
    assertEquals("tu", other.adoptNode(a).getTextContent());
  }

  @Test
  void baseURIResolvesDotDotSegmentsOfXmlBase() throws Exception {
    Element a = parse("<a xml:base='http://h/a/./b/c/'><b xml:base='../x/../../d/e'/></a>")
        .getDocumentElement();
    assertEquals("http://h/a/d/e", a.getFirstChild().getBaseURI());
  }

  @Test
  void loadAndSaveWriteTheNodeInTheOutputEncodingAndReportErrors() throws Exception {
    XMLDOMImplementation impl = new XMLDOMImplementation();
    LSSerializer ser = impl.createLSSerializer();
    XMLDocument d = parse("<?xml version='1.0' encoding='UTF-8'?><a><b>t</b><!--c-->caf\u00e9</a>");
    Node b = d.getDocumentElement().getFirstChild();
    // Serializing a single node writes just that node with no XML declaration: element b gives its
    // markup and its text child gives only the character data.
    assertEquals("<b>t</b>", ser.writeToString(b));
    assertEquals("t", ser.writeToString(b.getFirstChild()));
    // With comments off, the comment node is left out of every later write, including those in the
    // loop below.
    ser.getDomConfig().setParameter("comments", false);
    assertFalse(ser.writeToString(d).contains("<!--"), ser.writeToString(d));

    LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
    // Each encoding is written to bytes and parsed back; getTextContent skips the comment, so the
    // text is t plus café, and the é checks that a non-ASCII character survives both ISO-8859-1
    // and UTF-16.
    for (String encoding : new String[] {"ISO-8859-1", "UTF-16"}) {
      LSOutput out = impl.createLSOutput();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      out.setByteStream(bytes);
      out.setEncoding(encoding);
      assertTrue(ser.write(d, out));
      LSInput in = impl.createLSInput();
      in.setByteStream(new ByteArrayInputStream(bytes.toByteArray()));
      assertEquals("tcaf\u00e9", parser.parse(in).getDocumentElement().getTextContent(), encoding);
    }

    List<Short> severities = new ArrayList<>();
    // From here each parse failure goes to this handler and parse returns null instead of
    // throwing: the unclosed b and the missing file each add one fatal error, and the good parse
    // afterwards shows the parser still works after failures.
    parser.getDomConfig().setParameter("error-handler", (DOMErrorHandler) e -> severities.add(e.getSeverity()));
    LSInput bad = impl.createLSInput();
    bad.setStringData("<a><b></a>");
    assertNull(parser.parse(bad));
    LSInput missing = impl.createLSInput();
    missing.setSystemId("file:///no/such/dir/missing.xml");
    assertNull(parser.parse(missing));
    assertEquals(List.of(DOMError.SEVERITY_FATAL_ERROR, DOMError.SEVERITY_FATAL_ERROR), severities);
    LSInput good = impl.createLSInput();
    good.setStringData("<a/>");
    assertEquals("a", parser.parse(good).getDocumentElement().getNodeName());
  }

  @Test
  void eventsStopPropagationAndPreventDefault() throws Exception {
    XMLDocument d = parse("<r><a><b/></a></r>");
    EventTarget r = (EventTarget) d.getDocumentElement();
    EventTarget a = (EventTarget) d.getDocumentElement().getFirstChild();
    EventTarget b = (EventTarget) d.getDocumentElement().getFirstChild().getFirstChild();
    List<String> seen = new ArrayList<>();
    a.addEventListener("bubble", ev -> { seen.add("a"); ev.stopPropagation(); }, false);
    ((EventTarget) d).addEventListener("bubble", ev -> seen.add("doc"), false);
    r.addEventListener("capture", ev -> { seen.add("r"); ev.stopPropagation(); }, true);
    b.addEventListener("capture", ev -> seen.add("b"), false);
    r.addEventListener("cancel", ev -> { seen.add("r"); ev.preventDefault(); }, true);
    b.addEventListener("cancel", ev -> seen.add("b"), false);
    a.addEventListener("cancel", ev -> seen.add("a"), false);

    // All three events are dispatched at b and bubble. bubble: b has no listener for it, a records
    // a and stops propagation, so the document listener never runs. capture: r's capturing
    // listener records r and stops it before the target, so b's listener is skipped. cancel: r
    // records r and calls preventDefault, propagation goes on to b and then a, and dispatchEvent
    // returns false only for this cancelled event.
    for (String type : new String[] {"bubble", "capture", "cancel"}) {
      Event ev = d.createEvent("Events");
      ev.initEvent(type, true, true);
      assertEquals(!type.equals("cancel"), b.dispatchEvent(ev), type);
    }
    assertEquals(List.of("a", "r", "r", "b", "a"), seen);
  }

  @Test
  void rangesOverPartlySelectedNodes() throws Exception {
    String src = "<r><p>Hello <b>bold</b> world</p><p>Second</p></r>";
    XMLDocument d = parse(src);
    // p's children are text "Hello ", element b and text " world"; the second p holds the text
    // "Second".
    Node p = d.getDocumentElement().getFirstChild(), hello = p.getFirstChild(), bold = hello.getNextSibling();
    Node world = bold.getNextSibling(), second = p.getNextSibling().getFirstChild();
    Range range = ((DocumentRange) d).createRange();
    // Offset 2 in "Hello " starts at "llo " and offset 3 in "Second" ends after "Sec"; cloning
    // copies both partly selected p elements with only their selected parts, and b whole.
    range.setStart(hello, 2);
    range.setEnd(second, 3);
    assertEquals("<p>llo <b>bold</b> world</p><p>Sec</p>", xml(range.cloneContents()));
    // From offset 2 of " world" to r's offset 2, which is past both p elements, toString joins
    // only the text: "orld" plus "Second".
    range.setStart(world, 2);
    range.setEnd(d.getDocumentElement(), 2);
    assertEquals("orldSecond", range.toString());
    range.collapse(true);
    // selectNode puts the boundaries around bold inside its parent: p is the container and bold is
    // p's child at index 1, so the offsets are 1 and 2.
    range.selectNode(bold);
    assertEquals("bold", range.toString());
    assertEquals(List.of(p, 1, 2), List.of(range.getStartContainer(), range.getStartOffset(), range.getEndOffset()));

    Range other = d.createRange();
    range.setStart(hello, 0);
    range.setEnd(second, 3);
    other.setStart(hello, 2);
    other.setEnd(hello, 4);
    // range spans Hello at 0 to Second at 3, and other lies inside Hello from 2 to 4.
    // START_TO_START puts range's start before other's start, -1; END_TO_END puts range's end
    // after other's end, 1; START_TO_END compares range's end with other's start, 1; END_TO_START
    // compares range's start with other's end, -1.
    List<Short> order = new ArrayList<>();
    for (short how : new short[] {Range.START_TO_START, Range.END_TO_END, Range.START_TO_END, Range.END_TO_START})
      order.add(range.compareBoundaryPoints(how, other));
    assertEquals(List.of((short) -1, (short) 1, (short) 1, (short) -1), order);

    // Offsets 1 to 6 of " world" select exactly "world"; surroundContents wraps it in em and the
    // range then spans the em, so toString still gives "world".
    range.setStart(world, 1);
    range.setEnd(world, 6);
    range.surroundContents(d.createElement("em"));
    assertEquals("world", range.toString());

    XMLDocument e = parse(src);
    range = e.createRange();
    range.setStart(e.getDocumentElement().getFirstChild().getFirstChild(), 2);
    // The end lies in the first p's last text " world" at offset 3, so the extracted part ends in
    // " wo"; the pieces left in the original text nodes, "He" and "rld", stay in the one p as
    // "Herld", and the range collapses to where the content was.
    range.setEnd(e.getDocumentElement().getFirstChild().getLastChild(), 3);
    assertEquals("llo <b>bold</b> wo", xml(range.extractContents()));
    assertEquals("<r><p>Herld</p><p>Second</p></r>", xml(e.getDocumentElement()));
    assertTrue(range.getCollapsed());

    XMLDocument f = parse(src);
    range = f.createRange();
    range.setStart(f.getDocumentElement().getFirstChild().getFirstChild(), 2);
    range.setEnd(f.getDocumentElement().getLastChild().getFirstChild(), 3);
    // Deleting across both p elements keeps the unselected head and tail: "He" in the first and
    // "ond" in the second, with everything between gone.
    range.deleteContents();
    assertEquals("<r><p>He</p><p>ond</p></r>", xml(f.getDocumentElement()));
  }

  @Test
  void rangesExtractKeepThePartlySelectedNodes() throws Exception {
    String a = "<r><p>Hello <b>bold</b> world</p><p>Second</p></r>", b = "<r><a>x</a><p><q>1</q><s>2</s><t>3</t></p></r>";
    XMLDocument d = parse(a);
    Range range = d.createRange();
    range.setStart(d.getDocumentElement().getFirstChild().getFirstChild(), 2);
    range.setEnd(d.getDocumentElement().getLastChild().getFirstChild(), 3);
    assertEquals("<p>llo <b>bold</b> world</p><p>Sec</p>", xml(range.extractContents()));

    for (boolean extract : new boolean[] {true, false}) {
      XMLDocument e = parse(b);
      Node q = e.getDocumentElement().getLastChild().getFirstChild();
      range = e.createRange();
      range.setStart(e.getDocumentElement().getFirstChild().getFirstChild(), 0);
      range.setEnd(e.getDocumentElement().getLastChild().getLastChild().getFirstChild(), 1);
      if (extract) {
        DocumentFragment frag = range.extractContents();
        assertEquals("<a>x</a><p><q>1</q><s>2</s><t>3</t></p>", xml(frag));
        assertSame(q, frag.getLastChild().getFirstChild());
      } else
        range.deleteContents();
      assertEquals("<r><a></a><p><t></t></p></r>", xml(e.getDocumentElement()));
    }

    XMLDocument f = parse(a);
    Element r = f.getDocumentElement();
    range = f.createRange();
    range.setStart(r, 0);
    range.setEnd(r.getLastChild().getFirstChild(), 3);
    assertEquals("<p>Hello <b>bold</b> world</p><p>Sec</p>", xml(range.cloneContents()));
    range.setStart(r.getFirstChild().getLastChild(), 2);
    range.setEnd(r, 2);
    assertEquals("<p>orld</p><p>Second</p>", xml(range.cloneContents()));
  }

  @Test
  void rangesInsideACommentOrProcessingInstruction() throws Exception {
    XMLDocument d = parse("<r><!--hello--><?pi data?></r>");
    Node c = d.getDocumentElement().getFirstChild();
    Range range = d.createRange();
    range.setStart(c, 1);
    range.setEnd(c, 3);
    assertEquals("el", range.extractContents().getFirstChild().getNodeValue());
    assertEquals("<r><!--hlo--><?pi data?></r>", xml(d.getDocumentElement()));
    range.setStart(c.getNextSibling(), 0);
    range.setEnd(c.getNextSibling(), 2);
    assertEquals("da", range.cloneContents().getFirstChild().getNodeValue());
  }

  @Test
  void lsParserFilterRemovesProcessingInstructions() throws Exception {
    XMLDOMImplementation impl = new XMLDOMImplementation();
    LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
    parser.setFilter(new LSParserFilter() {
      public short acceptNode(Node n) { return n.getNodeName().startsWith("drop") ? FILTER_REJECT : FILTER_ACCEPT; }
      public short startElement(Element e) { return FILTER_ACCEPT; }
      public int getWhatToShow() { return NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_PROCESSING_INSTRUCTION; }
    });
    LSInput in = impl.createLSInput();
    in.setStringData("<r><?drop1 y?><a/><dropE/><?keep z?><?drop2 q?>t<?drop3 w?></r>");
    StringBuilder names = new StringBuilder();
    for (Node c = parser.parse(in).getDocumentElement().getFirstChild(); c != null; c = c.getNextSibling())
      names.append(c.getNodeName()).append(' ');
    assertEquals("a keep #text ", names.toString());
  }

  @Test
  void parseWithContextReturnsTheInsertedNode() throws Exception {
    XMLDOMImplementation impl = new XMLDOMImplementation();
    LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
    XMLDocument d = parse("<r><a/></r>");
    LSInput in = impl.createLSInput();
    in.setStringData("<n/>");
    Node n = parser.parseWithContext(in, d.getDocumentElement(), LSParser.ACTION_APPEND_AS_CHILDREN);
    assertSame(d.getDocumentElement().getLastChild(), n);

    XMLDocument whole = parse("<!--c--><r><a/></r>");
    in = impl.createLSInput();
    in.setStringData("<m>t</m>");
    n = parser.parseWithContext(in, whole, LSParser.ACTION_REPLACE_CHILDREN);
    assertSame(whole.getDocumentElement(), n);
    assertEquals("<m>t</m>", xml(whole));
  }

  @Test
  void nodeFactoryMayDropTheFirstAttribute() throws Exception {
    DOMParser p = new DOMParser();
    p.setNodeFactory(new NodeFactory() {
      public XMLAttr createAttribute(String name, String value) {
        return name.equals("x") ? null : super.createAttribute(name, value);
      }
    });
    p.parse(new StringReader("<a x='1' y='2' z='3'/>"));
    Element a = p.getDocument().getDocumentElement();
    assertEquals(2, a.getAttributes().getLength());
    assertEquals("2", a.getAttribute("y"));
    assertEquals("3", a.getAttribute("z"));
    assertFalse(a.hasAttribute("x"));
  }

  @Test
  void traversalAfterRemovalAndWithRejectingFilter() throws Exception {
    String src = "<r><s><a>t1</a><!--c1--><b><c>t2</c></b></s><s2><d/>t3<?pi x?></s2></r>";
    XMLDocument d = parse(src);
    NodeIterator it = d.createNodeIterator(d.getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, true);
    for (int i = 0; i < 5; i++)
      it.nextNode();
    Node b = d.getElementsByTagName("b").item(0);
    b.getParentNode().removeChild(b);
    assertEquals("s2", it.nextNode().getNodeName());

    XMLDocument e = parse(src);
    it = e.createNodeIterator(e.getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, true);
    for (int i = 0; i < 3; i++)
      it.nextNode();
    Node a = it.previousNode();
    a.getParentNode().removeChild(a);
    assertEquals("b", it.nextNode().getNodeName());

    NodeFilter rejectB = n -> n.getNodeName().equals("b") ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
    XMLDocument f = parse(src);
    TreeWalker w = f.createTreeWalker(f.getDocumentElement(), NodeFilter.SHOW_ELEMENT, rejectB, true);
    StringBuilder names = new StringBuilder();
    for (Node n = w.nextNode(); n != null; n = w.nextNode())
      names.append(n.getNodeName()).append(' ');
    for (Node n = w.previousNode(); n != null; n = w.previousNode())
      names.append(n.getNodeName()).append(' ');
    assertEquals("s a s2 d s2 a s r ", names.toString());
  }

  @Test
  void treeWalkerPassesOverASkippedNodeWithoutVisibleChildren() throws Exception {
    XMLDocument d = parse("<r><s>1</s><a/><s>2</s><b/><s>3</s></r>");
    NodeFilter skipS = n -> n.getNodeName().equals("s") ? NodeFilter.FILTER_SKIP : NodeFilter.FILTER_ACCEPT;
    TreeWalker w = d.createTreeWalker(d.getDocumentElement(), NodeFilter.SHOW_ELEMENT, skipS, true);
    assertEquals("a", w.firstChild().getNodeName());
    assertEquals("b", w.nextSibling().getNodeName());
    assertNull(w.nextSibling());
    assertEquals("b", w.getCurrentNode().getNodeName());
    assertEquals("r", w.parentNode().getNodeName());
    assertEquals("b", w.lastChild().getNodeName());
    assertEquals("a", w.previousSibling().getNodeName());
    assertNull(w.previousSibling());
    assertEquals("a", w.getCurrentNode().getNodeName());
  }

  @Test
  void documentOverAPlainConnectionReportsDomErrors() throws Exception {
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
      XMLDocument d = new XMLDocument(conn, 0);
      d.appendChild(d.createElement("a"));
      DOMException e = assertThrows(DOMException.class, () -> d.appendChild(d.createElement("b")));
      assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
    }
  }
}
