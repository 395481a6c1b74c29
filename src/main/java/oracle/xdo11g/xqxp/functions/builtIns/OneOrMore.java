/*
 * Implements one-or-more: returns the argument unchanged when its occurrence code shows one item
 * or many, and otherwise raises FORG0004. The array-based invoke requires exactly one argument
 * before delegating.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class OneOrMore extends OXMLFunction
{
  public String getFunctionName() 
  {
    return "one-or-more";
  }
  
  public int getNumberArgs() 
  {
    return 1;
  }
  
  public OXMLSequenceType getReturnType() 
  {
    return OXMLSequenceType.ITEM_ONE_OR_MORE;
  }
  
  public OXMLSequenceType getArgType(int number) 
  {
    if (number == 0) 
      return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    return null;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg0) 
    throws XQException
  {
    // Only the two codes named below pass; any other occurrence code is rejected.
    int occur = arg0.getItemOccurrence();
    // occurrence 2: many items, 1: exactly one item
    if ((occur != 2) 
        && (occur != 1))
      throw new XQException("FORG0004");
    // The input sequence itself is handed back, not a copy.
    return arg0;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) 
    throws XQException
  {
    if (args.length != 1)
      throw new XQException("FORT0001");
    return invoke(context, args[0]);
  }
}
