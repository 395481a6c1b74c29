/*
 * Builds an XML tree from SAX-style events under the root held in result, which setFragmentRoot
 * installs in the base DocumentBuilder. The root is a fresh document fragment, except with the
 * XMLElement constructor, where it is the given element. Start and end document events reach the
 * base class only after setIsTransformer(true), and characters is redirected when output escaping
 * is disabled inside a variable context.
 */
package oracle.xdo11g.xslt;

import java.sql.Connection;

import oracle.xdo11g.parser.v2.DocumentBuilder;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLDocumentFragment;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLText;

import org.xml.sax.SAXException;

/*
 * An extension of DocumentBuilder class to build document for XSL Document
 * that is designed for XML document creation
 *
 */
public class XSLDocumentBuilder extends DocumentBuilder
{
  XMLElement      result = null;
  boolean disableOutEsc = false;
  boolean inVariableCtx = false;

  private boolean isTransformer = false;
  
  public XSLDocumentBuilder()
  {
    super();
    docf = doc = new XMLDocument();
    doc.setNodeFlag(1048576);
    doc.setDocOrdered(true);
    result = (XMLDocumentFragment)doc.createDocumentFragment();
    this.setFragmentRoot(result);
  }

  public XSLDocumentBuilder(Connection conn)
  {
    super();
    docf = doc = new XMLDocument(conn, 0L);
    result = (XMLDocumentFragment)doc.createDocumentFragment();
    this.setFragmentRoot(result);
  }

  /**
   * With this constructor result is an element, not a fragment, so getResultFragment returns null
   * until reset replaces it with a fragment.
   */
  public XSLDocumentBuilder(XMLElement root)
  {
    super();
    this.result = root;
    this.setFragmentRoot(result);
    docf = doc = root.getDocument();
  }

  public void reset()
  {
    // The document is saved before super.reset and put back afterwards, so the builder keeps the
    // same document and the new fragment is created in it.
    XMLDocument doc = this.doc;
    super.reset();
    this.doc = doc;
    this.docf = doc;
    this.result = (XMLDocumentFragment)
      this.doc.createDocumentFragment();
    this.disableOutEsc = false;
    this.inVariableCtx = false;
    this.setFragmentRoot(result);
  }
  
  protected void setIsTransformer(boolean value) {
    isTransformer = value;
  }

  // Return the resulted fragment
  // Warning: Make sure you don't append more children to the returned
  // fragment since you might have not finished building the resulted Tree
  public XMLDocumentFragment getResultFragment()
  {
    if (result instanceof XMLDocumentFragment) {
      return ((XMLDocumentFragment)result);
    }
    else {
      return null;
    }
  }
  public void startDocument() throws SAXException
  {
    if(isTransformer) {
      super.startDocument();
    }
  }

  public void endDocument() throws SAXException
  {
    if(isTransformer) {
      super.endDocument();
    }
  }
  public void characters(char[] s, int pos, int len) throws SAXException
  {
    // Only when both flags are true is the text node made here and marked with DISABLEOUTESC_PROP;
    // otherwise the base class handles the characters.
    if(disableOutEsc && inVariableCtx) {
      XMLText textNode;
      textNode = (XMLText)docf.createTextNode(s, pos, len);
      addChild(textNode);
      textNode.setProperty(XSLConstants.DISABLEOUTESC_PROP, Boolean.TRUE);
    }
    else
      super.characters(s,pos,len);
  }

  void setDisableOutEsc(boolean disableOutEsc)
  {
    this.disableOutEsc = disableOutEsc;
  }

  void setVariableContext(boolean inVariableCtx)
  {
    this.inVariableCtx = inVariableCtx;
  }

}
