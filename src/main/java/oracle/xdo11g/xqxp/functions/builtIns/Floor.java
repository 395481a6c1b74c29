/*
 * Implements floor for one optional numeric argument and keeps the input's primitive type in the
 * result. An empty argument gives the empty sequence, and so does an item whose primitive type is
 * not 3, 4, 5 or 22.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.math.BigDecimal;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Floor extends OXMLFunction
{
  Floor()
  {
    super();
  }

  public String getFunctionName()
  {
    return "floor";
  }

  public int getNumberArgs()
  {
    return 1;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
  }

  public OXMLSequenceType getArgType(int i)
  {
    if (i == 0)
      return OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
    else
      return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx,
                             OXMLSequence param) throws XQException
  {
    OXMLSequence seq = ctx.createSequence();
    OXMLItem item = FNUtil.getEmptyOrSingleItem(param);
    if (item != null)
    {
      OXMLItem oitem = ctx.createItem();
      int type = item.getPrimitiveType();
      // The result type is built from the input's primitive type, so the output keeps that type.
      OXMLSequenceType st = OXMLSequenceType.getConstantType(1, type);
      if (type == 3
          || type == 4)
      {
        // For these two types the value is floored as a double. Math.floor rounds toward negative
        // infinity, so Math.floor(-0.5) is -0.0, and NaN and infinities pass through unchanged.
        double value = item.getDouble();
        value = Math.floor(value);
        oitem.setDouble(st, value);
        seq.appendItem(oitem);
      }
      else if (type == 5
               || type == 22)
      {
        // When withinRange holds, the value is copied through getInt with no rounding step;
        // otherwise it goes through BigDecimal.
        if (item.withinRange())
        {
          oitem.setInt(st, item.getInt());
          seq.appendItem(oitem);
        }
        else
        {
          BigDecimal bd = item.getDecimal();
          // Scale 0 with ROUND_FLOOR drops the fraction toward negative infinity, so -2.5 becomes
          // -3 and 2.7 becomes 2.
          bd = bd.setScale(0, BigDecimal.ROUND_FLOOR);
          oitem.setDecimal(st, bd);
          seq.appendItem(oitem);
        }
      }
    }
    
    return seq;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx,
                             OXMLSequence[] param) throws XQException
  {
    if (param.length != 1)
      throw new XQException("FORT0001");
    return invoke(ctx, param[0]);
  }
}
