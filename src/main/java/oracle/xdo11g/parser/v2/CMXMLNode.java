package oracle.xdo11g.parser.v2;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * An extension of XMLElement node that defines an element in the content model of a DTD element declaration.
 **/
class CMXMLNode extends XMLElement 
{
  /**
   * Builds a detached node whose node type and name are set directly, not derived from DOM rules.
   */
  CMXMLNode (String name, int type) 
  {
    super ();
    this.type = (short) type;
    this.name = name;
  }

  /**
   * These overrides are empty, so DOM type, ownership, ancestry, read-only and permission checks
   * never reject changes to this node.
   */
  void checkChildType (int type) throws DOMException 
  {
  }

  void checkDocument (Node node) 
  {
  }

  void checkAncestry (Node node) 
  {
  }

  void checkReadOnly () 
  {
  }

  void checkNodePermissions (XMLNode node, XMLNode result) 
  {
  }

  public short getNodeType () 
  {
    return type;
  }

  public String getNodeName () 
  {
    return name;
  }

  /**
   * These shadow any fields of the same name in the superclass; the getters above read these
   * copies.
   */
  short type;
  String name;
}
