/*
 * Matches characters by Unicode general category. catType is a bit mask indexed by
 * Character.getType and complemented for negation, and a miss falls through to the chained next
 * class.
 */
package oracle.xdo11g.parser.schema;

class XSDCatClass extends XSDCharClass
{
  int catType;
  XSDCharClass next;

  XSDCatClass(boolean isNeg, int type)
  {
    if (isNeg)
      this.catType = (~type);
    else
      this.catType = type;
  }

  void appendClass(XSDCharClass clazz)
  {
    this.next = clazz;
  }

  boolean match(char c)
  {
    int type = Character.getType(c);
    if ((this.catType & 1 << type) != 0)
      return true;
    if (this.next != null)
      return this.next.match(c);
    return false;
  }
}
