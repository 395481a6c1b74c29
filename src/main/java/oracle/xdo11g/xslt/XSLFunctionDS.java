package oracle.xdo11g.xslt;

import oracle.xdo11g.parser.v2.NSName;

// This class contains data structure that models an XSLF node.  An object of
// this class is associated with an XSLFunction node to store the useful non-
// Node information in that node.
class XSLFunctionDS
{
  /**
   * The stylesheet pool gets only this record; node leads back to the function that is executed.
   */
  protected XSLFunction node;
  protected NSName funcqname;
  /**
   * Set to the xsl:param count at endContent.
   */
  protected int arity;
  protected int importprecedence;
}
