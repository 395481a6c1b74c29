/*
 * Implements exactly-one: passes the argument through unchanged when it holds exactly one item,
 * and otherwise raises FORG0005. The array-based invoke checks that exactly one argument was given
 * and then delegates.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class One extends OXMLFunction
{
  public String getFunctionName() 
  {
    return "exactly-one";
  }
  
  public int getNumberArgs() 
  {
    return 1;
  }
  
  public OXMLSequenceType getReturnType() 
  {
    return OXMLSequenceType.ITEM_ONE;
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
    // occurrence 1: exactly one item
    if (arg0.getItemOccurrence() != 1)
      throw new XQException("FORG0005");
    // The same sequence object the caller passed in is returned, with no new sequence or item
    // copies made.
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
