package oracle.xdo11g.xslt;

import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Represents a namespace node in the output.
 */
public class XSLNamespace extends XMLNode
{
  /**
   * constructor
   */
  public XSLNamespace (XMLDocument doc)
  {
    super (doc);
  }

  /**
   * this is where the data is actually set... this can be called more than
   * once so that XSLNamespace objects can be reused
   *
   * @param name name of the node
   * @param namespace namespace
   * @param parent parent of this namespace node
   */
  public void init (String name, String namespace, XMLElement parent) 
  {
    this.name = name;
    this.namespaceURI = namespace;
    this.parent = parent;
  }

  /**
   * return node name
   */
  public String getNodeName ()
  {
    return this.name;
  }

  /**
   * returns type of node
   */
  public short getNodeType ()
  {
    // 16 is not a DOM node type constant; this code uses it as this node's type.
    return 16;
  }

  /**
   * matches when no name is given or the name equals this node's name
   */
  public boolean checkTypeNSName (int type, String nsURI, String name)
  {
    // type and nsURI are ignored; the match depends only on the local name.
    if (name == null)
      return true;
    else
      return this.name.equals(name);
  }

  /**
   * returns string value of node
   */
  public String getNodeValue () 
    throws DOMException 
  {
    // The value of a namespace node is its URI; its name is the prefix.
    return this.namespaceURI;
  }

  /**
   * returns unqualified name of node
   */
  public String getLocalName ()
  {
    return this.name;
  }

  /** get parent */
  public Node getParentNode () 
  {
    return this.parent;
  }

  String name, namespaceURI;
  XMLElement parent;
}
