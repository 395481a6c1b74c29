/*
 * Implements data, which atomizes each item of its single argument into one fresh result sequence.
 * The array overload checks for exactly one argument before passing it to the sequence overload.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Data extends OXMLFunction
{

  public String getFunctionName()
  {
    return "data";
  }

  public int getNumberArgs()
  {
    return 1;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
  }

  public OXMLSequenceType getArgType(int argNum)
  {
    if(argNum == 0)
      return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    else
      return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg) 
                            throws XQException
  {
    OXMLSequence results = context.createSequence();
    // atomize is given the result sequence to fill rather than returning values; an empty argument
    // skips the loop and yields an empty sequence.
    while(arg.next())
      arg.getItem().atomize(results);
    return results;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException
  {
    if (args.length != 1)
      throw new XQException("FORT0001");
    return invoke(context, args[0]);

  }
}
