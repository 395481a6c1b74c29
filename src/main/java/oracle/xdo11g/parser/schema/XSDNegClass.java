/*
 * Negates a character class: matches exactly the characters its wrapped class rejects.
 */
package oracle.xdo11g.parser.schema;

class XSDNegClass extends XSDCharClass
{
  XSDCharClass child;

  XSDNegClass(XSDCharClass child)
  {
    this.child = child;
  }

  boolean  match(char data)
  {
    return !child.match(data);
  }
}
