/*
 * Implements index-of with two or three arguments, chosen by the count given to the constructor.
 * Each item of the search sequence is compared with the single search item under an OraCollator,
 * and the 1-based position of each equal item is appended as an integer. Without a third argument
 * the collator comes from the context's default collation and database character set. With a third
 * argument, its string names the collation instead.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class IndexOf
  extends OXMLFunction
{
  /**
   * Expected argument count; the array form of invoke rejects arrays of any other length with
   * FORT0001.
   */
  private int numParams;

  IndexOf(int numParams)
  {
    this.numParams = numParams;
  }

  public String getFunctionName()
  {
    return "index-of";
  }

  public int getNumberArgs()
  {
    return this.numParams;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.getConstantType(4, 22);
  }

  public OXMLSequenceType getArgType(int index)
  {
    if (index == 0) {
      return OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
    }
    if (index == 1) {
      return OXMLSequenceType.ANYATOMIC_ONE;
    }
    if (index == 2) {
      return OXMLSequenceType.TSTRING;
    }
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence searchSequence, OXMLSequence searchItemSequence)
    throws XQException
  {
    return indexOf(context, searchSequence, searchItemSequence, FNUtil.getCollator(context.getDefaultCollation(), context.getDBCharSet()));
  }

  private OXMLSequence indexOf(OXMLFunctionContext context, OXMLSequence searchSequence, OXMLSequence searchItemSequence, OraCollator collator)
    throws XQException
  {
    OXMLSequence result = context.createSequence();
    OXMLItem searchItem = FNUtil.getSingleItem(searchItemSequence);
    OXMLItem currentItem = null; OXMLItem positionItem = null;
    int position = 1;
    while (searchSequence.next())
    {
      currentItem = searchSequence.getItem();
      // If compareValue throws, comparison keeps this initial -1, so the item is skipped as
      // unequal rather than failing the whole call.
      int comparison = -1;
      try
      {
        comparison = currentItem.compareValue(searchItem, collator);
      }
      catch (XQException e) {}
      if (comparison == 0)
      {
        positionItem = context.createItem();
        positionItem.setInt(OXMLSequenceType.TINTEGER, position);
        result.appendItem(positionItem);
      }
      // position advances for every item, matched or not; searching (a, b, a) for a yields (1, 3).
      position++;
    }
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] sequences)
    throws XQException
  {
    if (sequences.length != this.numParams) {
      throw new XQException("FORT0001");
    }
    if (sequences.length == 3)
    {
      OXMLItem collationItem = FNUtil.getSingleItem(sequences[2]);

      return indexOf(context, sequences[0], sequences[1], FNUtil.getCollator(collationItem.getString(), context.getDBCharSet()));
    }

    return invoke(context, sequences[0], sequences[1]);
  }
}
