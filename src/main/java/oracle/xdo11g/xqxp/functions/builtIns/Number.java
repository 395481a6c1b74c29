package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Number extends OXMLFunction
{
  private int numParams;
    
  Number(int numParams)
  {
    this.numParams = numParams;
  }

  public String getFunctionName()
  { 
    return "number"; 
  }
  
  public int getNumberArgs() 
  {
    return this.numParams;
  }
  
  public OXMLSequenceType getReturnType() 
  { 
    return OXMLSequenceType.TDOUBLE; 
  }
  
  public OXMLSequenceType getArgType(int number) 
  { 
    if (number == 0) 
      return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
    return null; 
  }
  
  private OXMLItem number(OXMLFunctionContext context, OXMLItem item)
    throws XQException
  {
    OXMLItem number = context.createItem();
    // Works on a copy so the caller's item keeps its original type when convert changes it.
    number.copyItem(item);
    try {
      // Any conversion failure becomes NaN rather than an error, e.g. "abc" gives NaN.
      number.convert(OXMLSequenceType.TDOUBLE);
    } catch (XQException ex) {
      number.setDouble(OXMLSequenceType.TDOUBLE, Double.NaN);
    }
    return number;
  }

  /**
   * The only difference between the 0-ary version of this function and
   * unary-version is that the 0-ary version uses the context item, and the
   * function throws an error if the context item is absent.
   * @param context <code>OXMLFunctionContext</code>
   * @return OXMLSequence
   * @throws XQException
   */
  public OXMLSequence invoke(OXMLFunctionContext context) throws XQException
  {
    OXMLItem context_item = context.getContextItem();
    // No context item is an error in the 0-ary form, whereas an empty argument in the unary form
    // gives NaN.
    if (context_item == null)
      throw new XQException("FONC0001");

    OXMLSequence atomizedArg = context.createSequence();
    context_item.atomize(atomizedArg); // This may throw an XQException
    
    // At this stage it is guaranteed to be exactly one item.
    // If the type is untypedAtomic, it is cast to double.
    OXMLItem onlyItem = FNUtil.getSingleItem(atomizedArg);
    onlyItem = number(context, onlyItem);
    
    OXMLSequence retSeq = context.createSequence();
    retSeq.appendItem(onlyItem);
    return retSeq;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg0) 
    throws XQException
  {
    OXMLItem item = FNUtil.getEmptyOrSingleItem(arg0); 
    // Empty argument yields NaN, never an empty sequence.
    if(item == null) 
    { 
      item = context.createItem(); 
      item.setDouble(OXMLSequenceType.TDOUBLE, Double.NaN); 
    }
    else
      item = number(context, item);
    
    OXMLSequence ret = context.createSequence();
    ret.appendItem(item);
    return ret;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args)
   throws XQException
  {
    // A null args array is treated as the 0-ary call.
    if (args == null)
      return invoke(context);
    
    else if (args.length != this.numParams)
      throw new XQException("FORT0001");
    
    if (args.length == 0)
      return invoke(context);
    else
      return invoke(context, args[0]);
  }
}
