/*
 * Records a name with a snapshot of the reader's position and reports that snapshot later through
 * the SAX Locator methods.
 */
package oracle.xdo11g.parser.v2;

import org.xml.sax.Locator;

class NameCheck implements Locator
{
  String name;
  String pubId;
  String sysId;
  int    line;
  int    col;
  int    type;
  /**
   * Entry passed in at construction, chaining these records into a singly linked list.
   */
  NameCheck next;

  NameCheck(NameCheck next, String name, XMLReader reader, int t)
  {
    this.next = next;
    this.name = name;
    this.type = t;    
    this.sysId = reader.getSystemId();
    this.pubId = reader.getPublicId();
    this.line  = reader.getLineNumber();
    this.col   = reader.getColumnNumber();
  }

  public String getPublicId()
  {
    return pubId;
  }

  public String getSystemId()
  {
    return sysId;
  }

  public int getLineNumber()
  {
    return line;
  }

  public int getColumnNumber()
  {
    return col;
  }
}
