/*
 * Implements false as a zero-argument function that returns a one-item sequence holding boolean
 * false. The array entry point accepts a null or empty array and raises FORT0001 if any argument
 * is given.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class False extends OXMLFunction
{
  False()
  {
    super();
  }

  public String getFunctionName()
  {
    return "false";
  }

  public int getNumberArgs()
  {
    return 0;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.TBOOLEAN;
  }

  public OXMLSequenceType getArgType(int i)
  {
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx)
    throws XQException
  {
    OXMLItem item = ctx.createItem();
    item.setBoolean(OXMLSequenceType.TBOOLEAN, false);
    OXMLSequence seq = ctx.createSequence();
    seq.appendItem(item);
    return seq;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx,
                             OXMLSequence[] param) throws XQException
  {
    // A null array is treated like an empty one, since both mean no arguments were passed.
    if (param == null || param.length == 0)
      return invoke(ctx);
    else
      throw new XQException("FORT0001");
  }
}
