/*
 * Implements the one-argument iri-to-uri function. An empty argument yields the empty string;
 * otherwise the argument's string value goes through FNUtil.escape, and the result is wrapped as a
 * single string item. The array form of invoke checks the argument count and delegates to the
 * single-sequence form.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class IRIToURI
  extends OXMLFunction
{
  public String getFunctionName()
  {
    return "iri-to-uri";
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
    String str;
    // An empty input produces a one-item sequence holding the empty string, not an empty sequence.
    if (inputItem == null) {
      str = "";
    } else {
      str = FNUtil.escape(inputItem.getString(), 20 | 0x1);
    }
    OXMLSequence result = context.createSequence();
    OXMLItem resultItem = context.createItem();
    resultItem.setString(OXMLSequenceType.TSTRING, str);
    result.appendItem(resultItem);
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] sequences)
    throws XQException
  {
    // Any argument count other than one raises FORT0001 before the sequence is read.
    if (sequences.length != 1) {
      throw new XQException("FORT0001");
    }
    return invoke(context, sequences[0]);
  }
}
