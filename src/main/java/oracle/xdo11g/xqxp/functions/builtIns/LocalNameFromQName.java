/*
 * Implements local-name-from-QName: reads an optional QName item and returns its local part as a
 * single item typed FNUtil.TNCNAME.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import javax.xml.namespace.QName;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class LocalNameFromQName
  extends OXMLFunction
{
  public String getFunctionName()
  {
    return "local-name-from-QName";
  }

  public int getNumberArgs()
  {
    return 1;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.createSequenceType(FNUtil.TNCNAME, 2);
  }

  public OXMLSequenceType getArgType(int index)
  {
    if (index == 0) {
      return OXMLSequenceType.getConstantType(2, 18);
    }
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence sequence)
    throws XQException
  {
    // The result sequence is created first, so an empty argument yields an empty sequence rather
    // than an empty string.
    OXMLSequence result = context.createSequence();
    OXMLItem qNameItem = FNUtil.getEmptyOrSingleItem(sequence);
    if (qNameItem != null) {
      QName qName = qNameItem.getQName();
      OXMLItem resultItem = context.createItem();
      // getLocalPart on javax.xml.namespace.QName excludes any prefix and namespace URI.
      resultItem.setString(FNUtil.TNCNAME, qName.getLocalPart());
      result.appendItem(resultItem);
    }
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] sequences)
    throws XQException
  {
    // Any argument count other than one raises FORT0001.
    if (sequences.length != 1) {
      throw new XQException("FORT0001");
    }
    return invoke(context, sequences[0]);
  }
}
