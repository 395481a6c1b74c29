/*
 * Implements lower-case. An empty argument gives the empty string; otherwise the argument's string
 * value is lower-cased. The result is returned as one string item. The array form checks for
 * exactly one argument and delegates.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.Locale;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class LowerCase
  extends OXMLFunction
{
  public String getFunctionName()
  {
    return "lower-case";
  }

  public int getNumberArgs()
  {
    return 1;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.TSTRING;
  }

  public OXMLSequenceType getArgType(int index)
  {
    if (index == 0) {
      return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    }
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence sequence)
    throws XQException
  {
    OXMLItem inputItem = FNUtil.getEmptyOrSingleItem(sequence);
    String str = null;
    if (inputItem == null)
      str = "";
    else
      str = inputItem.getString().toLowerCase(Locale.ROOT);
    OXMLSequence result = context.createSequence();
    OXMLItem resultItem = context.createItem();
    resultItem.setString(OXMLSequenceType.TSTRING, str);
    result.appendItem(resultItem);
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] sequences)
    throws XQException
  {
    if (sequences.length != 1) {
      throw new XQException("FORT0001");
    }
    return invoke(context, sequences[0]);
  }
}
