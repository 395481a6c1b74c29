/*
 * Implements not: takes the effective boolean value of any sequence, inverts it, and returns it as
 * a single boolean item. The array-based invoke checks for exactly one argument and then delegates
 * to the one-argument form.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Not extends OXMLFunction
{

  public String getFunctionName()
  { 
    return "not"; 
  }

  public int getNumberArgs()
  { 
    return 1; 
  }

  public OXMLSequenceType getReturnType() 
  { 
    return OXMLSequenceType.TBOOLEAN; 
  }

  public OXMLSequenceType getArgType(int number) 
  { 
    if (number == 0) return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    return null; 
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg0) 
    throws XQException
  {
    // The argument sequence itself reduces its contents to one boolean, so this class contains no
    // per-type rules.
    boolean b = arg0.getEffectiveBooleanValue();
    OXMLItem item = context.createItem();
    item.setBoolean(OXMLSequenceType.TBOOLEAN, !b);
    
    OXMLSequence retSeq = context.createSequence();
    retSeq.appendItem(item);
    return retSeq;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args)
    throws XQException
  {
    // Any count other than one raises FORT0001 before the argument is touched.
    if (args.length != 1)
      throw new XQException("FORT0001");
    
    return invoke(context, args[0]);
  }
}
