/*
 * Exposes a fixed set of DTD declaration nodes as a read-only DOM NamedNodeMap. The low two bits
 * of flags select the mode. Mode 1 answers lookups from the in-memory hash and items array that
 * the constructors fill. Mode 2 forwards each lookup to native methods, using the owner document's
 * context and the cstate handle. Every mutating method throws NO_MODIFICATION_ALLOWED_ERR with
 * code 21010.
 */
package oracle.xdo11g.parser.v2;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class DTDDecl implements NamedNodeMap, Serializable
{
  Hashtable hash;             // items by node name
  int size;                   // item count
  Node[] items;               // item list, used in the in-memory mode
  /**
   * doc and cstate are set only by the native-mode constructor; the in-memory mode leaves them
   * unset.
   */
  XMLDocument doc;
  long cstate;
  // low two bits select the mode: 1 in-memory tables, 2 native node map
  int flags;

  /**
   * No tables are allocated, so in this mode getNamedItem and item return null and getLength 0.
   */
  DTDDecl()
  {
    flags |= 1;
  }

  /**
   * items keeps the Vector order. If two nodes share a name, both stay in items and size counts
   * both, but the hash keeps only the later one. For example, two nodes named "a" give size 2, and
   * getNamedItem("a") returns the second.
   */
  DTDDecl(Vector items)
  {
    int i=0; 
    Node n;

    this.hash = new Hashtable(20);
    this.size = items.size();
    this.items = new Node[size];
    for (Enumeration e=items.elements(); e.hasMoreElements(); )
      this.hash.put((n=this.items[i++]=(Node)e.nextElement()).getNodeName(), n);
    flags |= 1;
  }

  DTDDecl(Hashtable h)
  {
    int i=0;
    // The given table is stored by reference. Later changes to h show up in getNamedItem but not
    // in items or size.
    this.hash = h;
    this.size = h.size();
    this.items = new Node[this.size];
    for (Enumeration e=this.hash.elements(); e.hasMoreElements();)
      this.items[i++] = (Node)e.nextElement();
    flags |= 1;
  }

  /**
   * Entities are added after h's nodes. On a name clash the entity wins in the hash, while items
   * and size still hold both.
   */
  DTDDecl(Hashtable h, Hashtable entities)
  {
    int i=0; 
    Node n;

    this.hash = new Hashtable(20);
    this.size = h.size()+entities.size();
    this.items = new Node[size];
    for (Enumeration e=h.elements(); e.hasMoreElements();)
      this.hash.put((n=this.items[i++]=(Node)e.nextElement()).getNodeName(), n);
    for (Enumeration e=entities.elements(); e.hasMoreElements();)
      this.hash.put((n=this.items[i++]=(Node)e.nextElement()).getNodeName(), n);
    flags |= 1;
  }

  DTDDecl(XMLDocument doc, long cstate)
  {
    this.doc = doc;
    this.cstate = cstate;
    flags |= 2;
  }

  public Node getNamedItem (String key) 
  {
    long ref;
    switch (flags&3)
    {
    case 1:       return hash == null ? null : (Node)hash.get(key);
    // A zero reference falls through to default and returns null, meaning no such item.
    case 2:       if ((ref=xdbGetNamedItem (doc.xdbGetCtx(), cstate, 
                                            key)) != 0)
                    return doc.xdbGetNodeFromId (ref);
    default:      return null;
    }
  }

  public Node setNamedItem (Node  arg) throws DOMException
  {
    throw new
      XMLDOMException ( (short) DOMException.NO_MODIFICATION_ALLOWED_ERR,
			21010,
			XMLDocument.defErr);
  }

  public Node removeNamedItem (String key) throws DOMException
  {
    throw new
      XMLDOMException ( (short) DOMException.NO_MODIFICATION_ALLOWED_ERR,
			21010,
			XMLDocument.defErr);
  }

  public Node getNamedItemNS(String namepaceURI,
			     String localName) 
  {
    // Namespace lookup is not supported in either mode; this always returns null.
    return null;
  }

  public Node setNamedItemNS(Node arg)
    throws DOMException
  {
    throw new
      XMLDOMException ( (short) DOMException.NO_MODIFICATION_ALLOWED_ERR,
			21010,
			XMLDocument.defErr);
  }

  public Node removeNamedItemNS(String namespaceURI,
				String localName)
    throws DOMException
  { 
    throw new
      XMLDOMException ( (short) DOMException.NO_MODIFICATION_ALLOWED_ERR,
			21010,
			XMLDocument.defErr);
  }


  public Node item (int index) 
  {
    long ref;
    switch (flags&3)
    {
    // An index out of range returns null rather than throwing.
    case 1:       return ( index<size && index>=0 ? items[index] : null );
    case 2:       if ((ref=xdbGetNodeMapItem (doc.xdbGetCtx(), cstate, 
                                              index)) !=0)
                    return doc.xdbGetNodeFromId (ref);
    default:      return null;
    }
  }
  public int getLength () 
  {
    switch (flags&3)
    {
    case 1:       return size;
    case 2:       return xdbGetNodeMapLength (doc.xdbGetCtx(), cstate);
    // Reached only when flags&3 is 0 or 3, which none of the constructors produce.
    default:      return -1;
    }
  }

  private native long  xdbGetNamedItem(long ctx, long nmap, String key);
  private native long  xdbGetNodeMapItem(long ctx, long nmap, int index);
  private native int   xdbGetNodeMapLength(long ctx, long nmap);
}
