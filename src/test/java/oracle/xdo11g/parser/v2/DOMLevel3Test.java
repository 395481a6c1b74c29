package oracle.xdo11g.parser.v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;
import org.w3c.dom.validation.ExceptionVAL;

class DOMLevel3Test {

  static XMLDocument parse(String xml) throws Exception {
    DOMParser p = new DOMParser();
    p.parse(new StringReader(xml));
    return p.getDocument();
  }

  @Test
  void loadAndSave() throws Exception {
    XMLDOMImplementation impl = new XMLDOMImplementation();
    LSInput in = impl.createLSInput();
    in.setStringData("<a><b/></a>");
    Document d = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null).parse(in);
    assertEquals("b", d.getDocumentElement().getFirstChild().getNodeName());

    LSSerializer ser = impl.createLSSerializer();
    assertTrue(ser.writeToString(d).contains("<a><b/></a>"), ser.writeToString(d));

    LSOutput out = impl.createLSOutput();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    out.setByteStream(bytes);
    assertTrue(ser.write(d, out));
    assertTrue(bytes.toString("UTF-8").contains("<a><b/></a>"), bytes.toString("UTF-8"));

    LSOutput uriOnly = impl.createLSOutput();
    uriOnly.setSystemId("file:///tmp/never-written.xml");
    DOMException e = assertThrows(DOMException.class, () -> ser.write(d, uriOnly));
    assertEquals(DOMException.NOT_SUPPORTED_ERR, e.code);
  }

  @Test
  void bootstrap() throws Exception {
    XMLDOMImplementationSource src = new XMLDOMImplementationSource();
    assertEquals(1, src.getDOMImplementationList("XML 1.0 LS 3.0").getLength());
    assertTrue(src.getDOMImplementationList("XML 1.0 LS 3.0").item(0) instanceof XMLDOMImplementation);
    assertEquals(0, src.getDOMImplementationList("Foo").getLength());
    assertNull(src.getDOMImplementation("Foo"));
    assertNull(src.getDOMImplementation("bogus XML"));
    assertNull(src.getDOMImplementation("XML 1.0 bogus LS"));
    assertNotNull(src.getDOMImplementation("Core XML 3.0 LS"));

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
    ExceptionVAL e = assertThrows(ExceptionVAL.class, () -> d.setContinuousValidityChecking(true));
    assertEquals(ExceptionVAL.NO_SCHEMA_AVAILABLE_ERR, e.code);
    XMLElement a = (XMLElement) d.getDocumentElement();
    assertEquals(7, a.canSetAttribute("x", "2"));
    assertEquals(5, a.nodeValidity((short) 1));
    assertEquals(7, d.validateDocument());

    XMLText t = (XMLText) a.getFirstChild();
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
    r.getFirstChild().appendChild(d.createElement("n"));
    assertEquals(List.of("n<a"), seen);

    XMLDocument t = parse("<r><a/><b><c/></b><d/></r>");
    NodeFilter skipB = n -> n.getNodeName().equals("b") ? NodeFilter.FILTER_SKIP : NodeFilter.FILTER_ACCEPT;
    NodeIterator it = t.createNodeIterator(t.getDocumentElement(), NodeFilter.SHOW_ELEMENT, skipB, true);
    StringBuilder names = new StringBuilder();
    for (Node n = it.nextNode(); n != null; n = it.nextNode())
      names.append(n.getNodeName());
    assertEquals("racd", names.toString());

    NodeFilter rejectB = n -> n.getNodeName().equals("b") ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
    TreeWalker w = t.createTreeWalker(t.getDocumentElement(), NodeFilter.SHOW_ELEMENT, rejectB, true);
    assertEquals("a", w.firstChild().getNodeName());
    assertEquals("d", w.nextSibling().getNodeName());
    assertEquals("r", w.parentNode().getNodeName());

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
    Element a = parse("<a x='1'><b>t</b>u</a>").getDocumentElement();
    assertEquals(2, a.cloneNode(true).getChildNodes().getLength());
    Node shallow = a.cloneNode(false);
    assertEquals(0, shallow.getChildNodes().getLength());
    assertEquals("1", ((Element) shallow).getAttribute("x"));
    XMLDocument other = new XMLDocument();
    assertEquals("tu", other.importNode(a, true).getTextContent());
    assertEquals("tu", other.adoptNode(a).getTextContent());
  }
}
