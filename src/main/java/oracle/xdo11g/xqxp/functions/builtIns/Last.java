/*
 * Implements last, returning the function context's size as a single integer item. The array form
 * of invoke rejects any arguments with FORT0001.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Last
  extends OXMLFunction
{
  public String getFunctionName()
  {
    return "last";
  }

  public int getNumberArgs()
  {
    return 0;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.TINTEGER;
  }

  public OXMLSequenceType getArgType(int index)
  {
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context)
    throws XQException
  {
    int contextSize = context.getContextSize();
    // Only negative sizes fail, with FONC0001; a context size of zero is returned as the integer
    // 0.
    if (contextSize < 0) {
      throw new XQException("FONC0001");
    }
    OXMLSequence result = context.createSequence();
    OXMLItem resultItem = context.createItem();
    resultItem.setInt(OXMLSequenceType.TINTEGER, contextSize);
    result.appendItem(resultItem);
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] sequences)
    throws XQException
  {
    // A null array is treated the same as an empty argument array.
    if ((sequences != null) && (sequences.length != 0)) {
      throw new XQException("FORT0001");
    }
    return invoke(context);
  }
}
