/*
 * Implements insert-before by copying the first sequence's items into a new sequence. Copies of
 * the third sequence's items are spliced in before the item at the 1-based position given by the
 * second argument. Positions below 1 count as 1.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class InsertBefore
  extends OXMLFunction
{
  public String getFunctionName()
  {
    return "insert-before";
  }

  public int getNumberArgs()
  {
    return 3;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.ITEM_ZERO_OR_MORE;
  }

  public OXMLSequenceType getArgType(int index)
  {
    if (index == 0) {
      return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    }
    if (index == 1) {
      return OXMLSequenceType.TINTEGER;
    }
    if (index == 2) {
      return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    }
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] sequences)
    throws XQException
  {
    if (sequences.length != 3) {
      throw new XQException("FORT0001");
    }

    OXMLItem positionItem = FNUtil.getSingleItem(sequences[1]);
    int position = positionItem.getInt();
    // Clamping means a position of 0 or -5 puts the inserts before the first item.
    if (position < 1) position = 1;

    OXMLSequence result = context.createSequence();

    int count = 0; while (sequences[0].next()) {
      count++;
      // position equals count at most once, so the inserts are read here only when the position
      // falls inside the target; inserting (x) into (a, b, c) at 2 gives (a, x, b, c).
      if (position == count) {
        while (sequences[2].next()) {
          OXMLItem insertedItem = context.createItem();
          insertedItem.copyItem(sequences[2].getItem());
          result.appendItem(insertedItem);
        }
      }
      OXMLItem targetItem = context.createItem();
      targetItem.copyItem(sequences[0].getItem());
      result.appendItem(targetItem);
    }

    // position past the end: append the inserts
    if (position > count) {
      // With an empty target, count stays 0, so any position ends up here and the result is just
      // the inserts.
      while (sequences[2].next()) {
        OXMLItem insertedItem = context.createItem();
        insertedItem.copyItem(sequences[2].getItem());
        result.appendItem(insertedItem);
      }
    }
    return result;
  }
}
