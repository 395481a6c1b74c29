/*
 * Filters SAX element events so that ignorable whitespace reaches the downstream handler only
 * inside elements whose whitespace is kept. setWSProperty first turns the stylesheet's strip-space
 * and preserve-space entries into a "strip all" flag and four lookup tables, keyed by namespace
 * URI or by namespace plus local name. While parsing, startElement and endElement keep a stack of
 * reusable Property objects, one per element depth, each caching the preserve decision for its
 * element. ignorableWhitespace checks the current Property. setWSProperty must therefore run
 * before parsing starts.
 */
package oracle.xdo11g.xslt;

import java.util.Hashtable;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.XMLMultiHandler;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.NSNameImpl;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * strip/preserve space.
 *
 * <li>xsl:strip-space shall list element types that from the elements to be 
 *   stripped. xsl:preserve-space provides an exception to xsl:strip-space.
 * <li>A Whitespace node shall be stripped if:
 *    <ul> 
 *    <li> the parent element shall match from xsl:strip-space elements, and
 *    <li> xsl:preserve-space does not apply to it, and
 *    <li> the value of its parent element's xml:space is "default".
 *    </ul>
 */


public class XMLStreamFilter extends XMLMultiHandler {
  
  /**
   * Fills every slot of the depth stack up front, so startElement can reuse an object instead of
   * allocating one per element.
   */
  XMLStreamFilter() {
    for(int i=0; i<maxSize; i++)  properties[i] = new Property();
  }

    // Builds the strip/preserve tables from the xsl:strip-space and
    // xsl:preserve-space elements.
    // maxPriority: import priority of the last "*" wildcard seen, -1 if none
    void setWSProperty(FastVector stripSpaceList) {
        int maxPriority = -1;
        int importPriority;
        WildCard vcd;
        XSLSpaceElem ssnode;
        XSLSpaceElem nsssnode;
        boolean strip;
        int length;
        int nNamespaces = 0;
        int nQNames = 0;
        float priority = -1000;
        // Walks the entries from last to first. The first entry that claims a namespace or name
        // wins, because a key that is already present is never overwritten.
        for (int i = stripSpaceList.size() - 1; i >= 0; i--) {
            ssnode = (XSLSpaceElem)stripSpaceList.elementAt(i);
            length = ssnode.length();
            strip = ssnode.strip();
            importPriority = ssnode.getImportPriority();
            for (int j = length - 1; j >= 0; j--) {
                vcd = (WildCard)ssnode.elementAt(j);
                if (vcd == null) {
                    continue;
                } else if (vcd.isAll()) {
                    // A plain "*" keeps only the highest import priority it has seen. Because the
                    // test is strict, an earlier entry with equal priority does not change
                    // stripAll.
                    if (maxPriority < importPriority) {
                        maxPriority = importPriority;
                        stripAll = ssnode.strip();
                    }
                } else if (vcd.isNS()) {
                    String ns = vcd.getNamespace();
                    // Namespace wildcards are ignored when their prefix resolved to nothing, or
                    // when a "*" with the same or higher import priority was already recorded.
                    if (ns == null || maxPriority >= importPriority)
                        continue;
                    if (strip) {
                        // A namespace already in the preserve table is not added to the strip
                        // table, and the reverse holds in the else branch, so a namespace lands in
                        // at most one table.
                        boolean wvb = (preserveNS == null || preserveNS.get(ns) == null);
                        if (wvb) {
                            stripNS = (stripNS == null) ? new Hashtable(20) : stripNS;
                            nsssnode = (XSLSpaceElem)stripNS.get(ns);
                            if (nsssnode == null)
                                stripNS.put(ns, ssnode);
                        }
                    } else {
                        boolean stb = (stripNS == null || stripNS.get(ns) == null);
                        if (stb) {
                            preserveNS = (preserveNS == null) ? new Hashtable(20) : preserveNS;
                            nsssnode = (XSLSpaceElem)preserveNS.get(ns);
                            if (nsssnode == null) preserveNS.put(ns, ssnode);
                        }
                    }
                } else {
                    // Named tests count only when they beat the strongest "*" seen so far. An
                    // unresolved namespace is keyed as the empty string.
                    if (maxPriority < importPriority) {
                        String ns = vcd.getNamespace();
                        ns = (ns == null) ? "" : ns;
                        String lp = vcd.getLocalName();
                        NSNameImpl nsn = new NSNameImpl();
                        nsn.setNamespace(ns);
                        nsn.setLocalName(lp);
                        // Skip if a namespace entry with higher import priority covers it
                        boolean inStripNS = stripNS != null && ns != null;
                        if (inStripNS) {
                            nsssnode = (XSLSpaceElem)stripNS.get(ns);
                            if (nsssnode != null &&
                                nsssnode.getImportPriority() > importPriority)
                                continue;
                        }
                        boolean inPreserveNS = preserveNS != null && ns != null;
                        if (inPreserveNS) {
                            nsssnode = (XSLSpaceElem)preserveNS.get(ns);
                            if (nsssnode != null &&
                                nsssnode.getImportPriority() > importPriority)
                                continue;
                        }

                        // Same first-wins rule as for namespaces, keyed by the namespace plus
                        // local-name object built above.
                        if (strip) {
                            boolean wvb =
                                (preserveName == null || preserveName.get(nsn) == null);
                            if (wvb) {
                                stripName =
                                        (stripName == null) ? new Hashtable(20) : stripName;
                                nsssnode = (XSLSpaceElem)stripName.get(nsn);
                                if (nsssnode == null) stripName.put(nsn, ssnode);
                            }
                        } else {
                            boolean stb = (stripName == null || stripName.get(nsn) == null);
                            if (stb) {
                                preserveName =
                                        (preserveName == null) ? new Hashtable(20) : preserveName;
                                nsssnode = (XSLSpaceElem)preserveName.get(nsn);
                                if (nsssnode == null)
                                    preserveName.put(nsn, ssnode);
                            }
                        }
                    }
                }
            }
        }
    }

  public void startElement(String namespace, String localName, String qName, 
                           Attributes attrs) throws SAXException {
    // Grows the stack before the next depth would fall off the end. With maxSize 20 and depth 19
    // it grows to 40, copies slots 0 to 19 and fills slots 20 to 39 with fresh objects.
    if(depth + 1 == maxSize) {
      maxSize += 20;
      Property[] temp = properties;
      properties = new Property[maxSize];
      System.arraycopy(temp, 0, properties, 0, depth + 1);
      for(int i=depth + 1; i<maxSize; i++) properties[i] = new Property();
    }
    curNode  = properties[++depth];
    String ns = (namespace == null)? "":namespace;
    // The slot may still hold a previous sibling with the same name, whose preserve flag is
    // already right. Recomputing happens only when the name differs.
    if(curNode.equals(ns, localName) == false) {
      curNode.setNamespace(ns);
      curNode.setLocalName(localName);
      setCurrNode(curNode);
    }
    super.startElement(namespace, localName, qName, attrs);
  }

  public void endElement(String namespace, String localName, 
                         String qName) throws SAXException {
    // Going back to the parent's slot makes the parent's cached preserve flag govern any
    // whitespace that follows.
    curNode = properties[--depth];
    super.endElement(namespace, localName, qName);
  }

  public void ignorableWhitespace(char[] chars, int start, int len) 
    throws SAXException {
    // Kept whitespace is re-emitted as ordinary character data. Stripped whitespace is dropped
    // here and never reaches the downstream handler.
    if(curNode.preserveWS) // Note. For XSL, ignorableWhitespace == Whitespace
      characters(chars, start, len);
  }
  
  private void setCurrNode(Property node) {
    if(preserveNodeWS(node)) node.preserveWS = true;
    else node.preserveWS = false;
  }
  
  // Decides whether whitespace inside the given element is kept.
  boolean preserveNodeWS(NSName node) {
    // When stripAll is set, a preserved namespace wins unless the exact name is stripped, and
    // otherwise only an exact preserved name survives. Example: stripAll with the element's
    // namespace in preserveNS and its name absent from stripName returns true. Without stripAll, a
    // stripped namespace is overridden only by a preserved name. Without either, only an exact
    // stripped name returns false.
    String ns = node.getNamespace();
    if(stripAll) {
      if(preserveNS != null && preserveNS.get(ns) != null) {
        if(stripName != null && stripName.get(node) != null) return false;
        else return true;
      }
      else if(preserveName != null && preserveName.get(node) != null) return true;
      else return false;
    }
    else if(stripNS != null && stripNS.get(ns) != null) {
      if(preserveName != null && preserveName.get(node) != null) return true;
      else return false;
    }
    else if(stripName != null && stripName.get(node) != null) return false;
    return true;
  }

  /**
   * Set only from "*" wildcards in setWSProperty; true means whitespace is stripped unless a
   * preserve entry applies.
   */
  boolean stripAll;
  Hashtable stripNS;
  Hashtable stripName;
  Hashtable preserveNS;
  Hashtable preserveName;

  boolean stripWS = false;
  
  /**
   * Points at properties[depth], the slot for the element being processed.
   */
  Property curNode = null;
  int maxSize = 20;
  int depth = 0;
  Property[] properties = new Property[maxSize];
  /**
   * Namespace and local name of the element at one depth, plus its cached whitespace decision.
   */
  class Property extends NSNameImpl {
    boolean preserveWS;
    boolean preserveAttr;
  }
}
