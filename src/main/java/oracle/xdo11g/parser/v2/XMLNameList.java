/*
 * Stores namespace-qualified names as pairs in one flat array, growing it by doubling when it
 * fills, and answers lookups by linear scan.
 */
package oracle.xdo11g.parser.v2;

import org.w3c.dom.NameList;

/** Implementation of DOM 3 NameList Interface.
 */

public class XMLNameList implements NameList
{
  /**
   * Holds each pair as the name at index 2i and the URI at 2i+1; only the first 2*length entries
   * are in use.
   */
  String[] names;
  int length;

  public XMLNameList(int size)
  {
    names = new String[size*2];
    length = 0;
  }

  public void addName(String namespaceURI, String name)
  {
    int i=length*2;
    if (names == null) names = new String[10];
    // Grows the array to twice the used size, or to 2 when it is empty. For example, new
    // XMLNameList(1) holds one pair, and the second add doubles it to two.
    if (i>=names.length)
    {
      String[] tmp = names;
      names = new String[i == 0 ? 2 : i*2];
      System.arraycopy(tmp, 0, names, 0, i);
    }
    names[i]=name;
    names[i+1]=namespaceURI;
    length++;
  }

  public String getName(int index)
  {
    if (index < 0 || index >= length) return null;
    return names[index*2];
  }

  public String getNamespaceURI(int index)
  {
    if (index < 0 || index >= length) return null;
    return names[index*2+1];
  }

  public int    getLength()
  {
    return length;
  }

  public boolean contains(String name)
  {
    for (int i=0; i<length; i++)
    {
      if (names[i*2].compareTo(name)==0) return true;
    }
    return false;
  }

  public boolean containsNS(String namespaceURI,
			    String name)
  {
    for (int i=0; i<length; i++)
      {
	// A stored null URI matches only a null argument.
	if (names[i*2].compareTo(name)==0 &&
	    (names[i*2+1] == null ? namespaceURI == null
	                          : names[i*2+1].equals(namespaceURI)))
	  return true;
      }
    return false;
  }
}
