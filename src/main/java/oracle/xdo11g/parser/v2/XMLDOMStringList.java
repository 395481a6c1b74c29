package oracle.xdo11g.parser.v2;

import org.w3c.dom.DOMStringList;

/**
 * This interface is a simple list of strings.
 * @keywords dom, string list.
 */
public class XMLDOMStringList implements DOMStringList
{
  String [] names;
  int length;

  /**
    * Constructs an empty list.
    * @param capacity expected number of strings.
   */
  public XMLDOMStringList(int capacity)
  {
    // Holds twice the requested capacity; a negative capacity throws NegativeArraySizeException.
    names  = new String [capacity * 2];
    length = 0;
  }

  public void addString(String name)
  {
    if (names == null)
      names = new String [10];

    if (length >= names.length)
    {
      // Grows by doubling, or to 10 when empty, e.g. a full 4-slot list becomes 8.
      String [] newnames = new String [length == 0 ? 10 : length * 2];
      System.arraycopy(names, 0, newnames, 0, length);
      names = newnames;
    }
    names[length++] = name;
  }

  public String item(int index)
  {
    // Out-of-range indexes return null instead of throwing.
    if (index < 0 || index >= length)
      return null;
    else
      return names[index];
  }

  public int getLength()
  {
    return length;
  }

  public boolean contains(String str)
  {
    // A null stored entry throws NullPointerException here.
    for (int i=0; i < length; i++)
      if (names[i].equals(str))
      {
        return true;
      }
    return false;
  }
}
