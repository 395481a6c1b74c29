package oracle.xdo11g.parser.v2;

import java.util.Vector;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DOMImplementationList;

/**
 * This class is a simple list of DOM implementations, as returned by
 * XMLDOMImplementationSource.
 */
public class XMLDOMImplementationList implements DOMImplementationList
{
  /**
   * Kept in the order added; duplicates are allowed.
   */
  Vector impls = new Vector();

  public void add(DOMImplementation impl)
  {
    impls.addElement(impl);
  }

  public DOMImplementation item(int index)
  {
    // Out-of-range indexes return null instead of throwing.
    if (index < 0 || index >= impls.size())
      return null;
    return (DOMImplementation)impls.elementAt(index);
  }

  public int getLength()
  {
    return impls.size();
  }
}
