/*
 * Implements item-at, returning a one-item sequence that holds a copy of the item at a 1-based
 * position in the first argument.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class ItemAt
  extends OXMLFunction
{
  public String getFunctionName()
  {
    return "item-at";
  }

  public int getNumberArgs()
  {
    return 2;
  }

  public OXMLSequenceType getReturnType()
  {
    return null;
  }

  public OXMLSequenceType getArgType(int index)
  {
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence sequence, OXMLSequence positionSequence)
    throws XQException
  {
    OXMLItem positionItem = FNUtil.getSingleItem(positionSequence);
    int position = positionItem.getInt();

    // Zero or negative positions raise FORG0006 before the sequence is read.
    if (position <= 0) {
      throw new XQException("FORG0006");
    }
    // An empty sequence yields an empty result for any positive position. A non-empty sequence too
    // short for the position raises FORG0006.
    if (!sequence.next()) {
      return context.createSequence();
    }
    // The first next() already sits on item 1, so the loop advances position - 1 more times;
    // position 2 on (a, b, c) stops on b.
    for (int j = 1; j < position; j++) {
      if (!sequence.next())
        throw new XQException("FORG0006");
    }
    OXMLSequence result = context.createSequence();
    OXMLItem resultItem = context.createItem();
    resultItem.copyItem(sequence.getItem());
    result.appendItem(resultItem);
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] sequences)
    throws XQException
  {
    if (sequences.length != 2) {
      throw new XQException("FORT0001");
    }
    return invoke(context, sequences[0], sequences[1]);
  }
}
