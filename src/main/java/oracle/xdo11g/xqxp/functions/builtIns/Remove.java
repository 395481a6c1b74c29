/*
 * Implements remove: copies every item of the first argument into a new sequence, except the item
 * at the 1-based position given by the second argument. The array-based invoke requires exactly
 * two arguments and passes them through.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Remove extends OXMLFunction
{
  public String getFunctionName() 
  {
    return "remove";
  }
  
  public int getNumberArgs() 
  {
    return 2;
  }
  
  public OXMLSequenceType getReturnType() 
  {
    return OXMLSequenceType.ITEM_ZERO_OR_MORE;
  }
  
  public OXMLSequenceType getArgType(int number) 
  {
    if (number == 0) 
      return OXMLSequenceType.ITEM_ZERO_OR_MORE;

    if (number == 1)
      return OXMLSequenceType.TINTEGER;
    return null;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg0, 
    OXMLSequence arg1) throws XQException
  {
    OXMLItem number = FNUtil.getSingleItem(arg1);
    // pos is compared to a 1-based counter; a pos of 0, a negative pos, or one beyond the last
    // item matches nothing, so every item is kept.
    int pos = number.getInt();
    OXMLSequence result = context.createSequence();
    int counter = 0;
    while (arg0.next())
    {
      // The counter is pre-incremented so the first item is 1; for example, (a, b, c) with pos 2
      // skips only b and returns (a, c).
      if (pos != ++counter)
      {
        // Each kept item is copied into a fresh item, so the result never shares items with the
        // input.
        OXMLItem item = context.createItem();
        item.copyItem(arg0.getItem());
        result.appendItem(item);
      }
    }
    
    return result;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args)
    throws XQException
  {
    if (args.length != 2)
      throw new XQException("FORT0001");
    return invoke(context, args[0], args[1]);
  }
}
