/*
 * Implements position: reads the context position from the function context and wraps it as one
 * integer item. It takes no arguments, and the array-based invoke accepts either a null array or
 * an empty one.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Position extends OXMLFunction
{
  public String getFunctionName()
  { 
    return "position"; 
  }
  
  public int getNumberArgs()
  { 
    return 0; 
  }
  
  public OXMLSequenceType getReturnType() 
  { 
    return OXMLSequenceType.TINTEGER; 
  }
  
  public OXMLSequenceType getArgType(int number) 
  { 
    return null; 
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context) throws XQException
  {
    int val = context.getContextPosition();
    // A negative value means no context position is set, so FONC0001 is raised instead of
    // returning a number.
    if (val < 0)
      throw new XQException("FONC0001"); // No context position
    
    OXMLSequence seq = context.createSequence();
    OXMLItem number = context.createItem();
    number.setInt(OXMLSequenceType.TINTEGER, val);
    seq.appendItem(number);
    return seq;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args)
    throws XQException
  {
    // A null array counts as zero arguments; only a non-empty array is rejected.
    if (args != null && args.length != 0)
      throw new XQException("FORT0001"); // Wrong number of args
    return invoke(context);
  }
}
