package oracle.xdo11g.parser.v2;

import java.io.Serializable;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * NodeFactory is the base class for XML Parser node factories. 
 * A node factory is an object which is capable of 
 * producing objects of the DOM interfaces 
 * defined at XMLNode package namespace. An instance of this class 
 * can be passed to the parser.
 */
public class NodeFactory implements Serializable
{
  // This is our default document instance.
  // It is used for creating our elements, attributes,
  // comments etc.
  XMLDocument defaultDoc;

 /**
  * Creates a node factory with its own default document.
  */
  public NodeFactory()
  {
    defaultDoc = new XMLDocument();
    // Only this constructor sets flag 1048576 on its own default document. The protected
    // constructor leaves the given document as it is.
    defaultDoc.setNodeFlag(1048576);    
  }

 /**
  * Creates a node factory using the given default document.
  */
  protected NodeFactory(XMLDocument doc)
  {
    defaultDoc = doc;
  }

  /**
   * This method should return <code>true</code> if this
   * NodeFactory supports Namespaces, otherwise it must 
   * return <code>false</code>.
   *
   * @return "true" if this NodeFactory supports Namespaces
   */
  public boolean isNamespaceAware()
  {
    // Because this returns false, NFDocument calls createElement(String) and
    // createAttribute(String, String), keeping any prefix inside the name and dropping the
    // namespace URI. A subclass that overrides the NS methods must also return true here for them
    // to be used.
    return false;
  }

  /**
   * Creates an empty XMLDocument instance.
   * It can be called at main DOM parser constructor, to
   * create Document by factory. 
   * 
   * @return Document document instance.
   */
  public XMLDocument createDocument()
  {
    // Creates new document and returns it.
    defaultDoc = defaultDoc.createDocument();
    // defaultDoc is replaced, so every later create call on this factory builds nodes from the new
    // document.
    return defaultDoc;
  }

  /**
   * Creates an empty XMLElement instance.  
   * Should override this method, to wrap DOM Element into 
   * another object if needed.
   * 
   * @return XMLElement element instance.
   */
  public XMLElement createElement(String tagName)
  {
    return (XMLElement)(defaultDoc.createElement(tagName));
  }

  /**
   * Creates an empty XMLElement instance, which is namespace-aware.
   * Should override this method, to wrap DOM Element into 
   * another object if needed.
   * 
   * @param localName Local name - part of QName with namespace prefix cut
   * @param prefix Namespace prefix
   * @param namespaceURI Namespace URI
   * @return XMLElement XML element instance
   */
  public XMLElement createElementNS(String localName, String prefix, String namespaceURI)
  {
    // If prefix is null or empty string, then the qualified name is the same
    // as the local name.  Otherwise, prepend the prefix, ':' to it.
    String qualifiedName = localName;

    // A null or empty prefix gives the bare local name. Otherwise local "x" with prefix "p" gives
    // "p:x".
    if ((prefix != null) && !prefix.isEmpty()) {
        qualifiedName = prefix + ":" + localName;
    }
    return (XMLElement)(defaultDoc.createElement(namespaceURI, qualifiedName));
  }

  /**
   * Creates an empty XMLText instance.  
   * Should override this method, to wrap DOM Text into 
   * another object if needed.
   * 
   * @param data Element contents as a Unicode string
   * @return XMLText Text instance
   */
  public XMLText createTextNode(String data)
  {
    return (XMLText)(defaultDoc.createTextNode(data));
  }

  /**
   * Creates an empty XMLCDATA instance.  
   * Should override this method, to wrap DOM CDATASection into 
   * another object if needed.
   * 
   * @param data CDATA data
   * @return XMLCDATA CDATA instance
   */
  public XMLCDATA createCDATASection(String data)
  {
    return (XMLCDATA)(defaultDoc.createCDATASection(data));
  }

  /**
   * Creates an empty XMLComment instance.  
   * Should override this method, to wrap DOM Comment into 
   * another object if needed.
   *
   * @param data Comment text
   * @return XMLComment comment instance
   */
  public XMLComment createComment(String data)
  {
    return (XMLComment)(defaultDoc.createComment(data));
  }

  /**
   * Creates an empty XMLProcessingInstruction instance.  
   * Should override this method, to wrap DOM PI into 
   * another object if needed.
   * 
   * @param target Target
   * @param data Parsed data
   * @return XMLPI Processing instruction instance
   */
  public XMLPI createProcessingInstruction(String target, String data)
  {
    return (XMLPI)(defaultDoc.createProcessingInstruction(target, data));
  }

  /**
   * Creates an empty XMLAttr instance (Attribute).
   * Should override this method, to wrap DOM Attr into 
   * another object if needed.
   * 
   * @param s Attribute name
   * @param value Attribute value
   * @return XMLAttr Attribute instance
   */
  public XMLAttr createAttribute(String s, String value)
  {
    XMLAttr attr = (XMLAttr)(defaultDoc.createAttribute(s));
    // The value is set after creation because createAttribute(String) takes only the name.
    attr.setNodeValue(value);
    return attr;
  }

  /**
   * Creates an empty XMLAttr instance (Attribute). It is Namespace-aware version.
   * Should override this method, to wrap DOM Attr into 
   * another object if needed.
   * 
   * @param localname Local name - part of QName with namespace prefix cut.
   * @param prefix Namespace prefix
   * @param nsuri Namespace URI
   * @param value Attribute's value
   * @return XMLAttr attribute instance
   */
  public XMLAttr createAttributeNS(String localname, String prefix, String nsuri,
		  	String value)
  {
    String qName = localname;

    // This uses the same prefix rule as createElementNS.
    if ((prefix != null) && !prefix.isEmpty())
      qName = prefix + ":" + localname;
    XMLAttr attr = (XMLAttr)(defaultDoc.createAttribute(nsuri, qName, value));
    return attr;
  }

  /**
   * Creates an empty XMLAttr instance (Attribute), same as createAttributeNS.
   * Should override this method, to wrap DOM Attr into 
   * another object if needed.
   * 
   * @param localname Local name
   * @param prefix Namespace prefix
   * @param nsuri Namespace URI
   * @param value Attribute value
   * @return XMLAttr attribute instance
   */
  public XMLAttr createAttribute(String localname, String prefix, String nsuri,
                                 String value)
  {
    // call 4-param method
    return createAttributeNS(localname, prefix, nsuri, value);
  }

  /**
   * Creates an empty XMLDocumentFragment instance.  
   * Should override this method, to wrap DOM DocumentFragmentType into 
   * another object if needed.
   * 
   * @return XMLDocumentFragment document fragment instance
   */
  public XMLDocumentFragment createDocumentFragment()
  {
    return (XMLDocumentFragment)(defaultDoc.createDocumentFragment());
  }

  /**
   * Creates an empty XMLEntityReference instance.  
   * Should override this method, to wrap DOM EntityReference into 
   * another object if needed.
   * 
   * @param name Entity name
   * @return XMLEntityReference entity reference instance
   */
  public XMLEntityReference createEntityReference(String name)
  {
    return (XMLEntityReference)(defaultDoc.createEntityReference(name));
  }


  /**
   * Creates the default Document instance that is used as the parser's
   * local workspace.
   */
  final XMLDocument createNFDocument()
  {
    // The returned document routes the parser's node creation through this factory's overridable
    // methods.
    return (XMLDocument) new NFDocument(this);
  }

  // Custom document class - uses NodeFactory's createxxx() functions
  class NFDocument extends XMLDocument
  {
    NodeFactory nf;
    XMLDocument doc;

    NFDocument(NodeFactory nf)
    {
      // doc stays null until createDocument runs. Until then, created nodes get setDocument(null)
      // and createDoctype returns null.
      super();
      this.nf = nf;
    }

    XMLDocument createDocument()
    {
      // nf.createDocument also replaces the factory's defaultDoc, so the factory and this document
      // agree on the target.
      this.doc = nf.createDocument();
      return doc;
    }

    DTD createDoctype(String root, String pubId, String sysId)
    {
      return (doc != null) ?
        doc.createDoctype(root, pubId, sysId)
      : null;
    }

    public Element createElement(String nsuri, String name)
      throws DOMException
    {
      XMLElement e = null;
      // The qualified name is split into prefix and local part only for a namespace-aware factory.
      if (nf.isNamespaceAware())
        e = nf.createElementNS(XMLUtil.getLocalName(name),
                               XMLUtil.getPrefix(name),
                               nsuri);
      else
        e = nf.createElement(name);

      // An overriding factory may return null. The null is passed on without setting a document.
      if (e != null)
        e.setDocument(doc);
      return e;
    }

    public Text createTextNode(char[] c, int start, int offset)
    {
      // The third argument is a character count, not an end index. For example, c "abcdef", start
      // 2 and offset 3 give "cde".
      XMLText t = nf.createTextNode(new String(c, start, offset));
      if (t != null)
        t.setDocument(doc);
      return t;
    }

    public CDATASection createCDATASection(String data)
      throws DOMException
    {
      XMLCDATA t = nf.createCDATASection(data);
      if (t != null)
        t.setDocument(doc);
      return t;
    }

    public Comment createComment(String data)
    {
      XMLComment c = nf.createComment(data);
      if (c != null)
        c.setDocument(doc);
      return c;
    }

    public ProcessingInstruction createProcessingInstruction(String target,
                                                             String data)
      throws DOMException
    {
      XMLPI p = nf.createProcessingInstruction(target, data);
      if (p != null)
        p.setDocument(doc);
      return p;
    }

    public Attr createAttribute(String nsuri, String name, String value)
      throws DOMException
    {
      XMLAttr a = null;
      if (nf.isNamespaceAware())
        a = nf.createAttributeNS(XMLUtil.getLocalName(name),
                                 XMLUtil.getPrefix(name),
                                 nsuri, value);
      else
        a = nf.createAttribute(name, value);
      if (a != null)
        a.setDocument(doc);
      return a;
    }

    public DocumentFragment createDocumentFragment()
    {
      XMLDocumentFragment df = nf.createDocumentFragment();
      if (df != null)
        df.setDocument(doc);
      return df;
    }
    public EntityReference createEntityReference(String name)
      throws DOMException
    {
      XMLEntityReference er = nf.createEntityReference(name);
      if (er != null)
        er.setDocument(doc);
      return er;
    }
  }
}
