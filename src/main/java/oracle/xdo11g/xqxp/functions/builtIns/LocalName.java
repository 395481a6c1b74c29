/*
 * Implements local-name with zero or one argument. With no argument, the context item must be
 * present and a node, otherwise FONC0001 or FOTY0011 is raised. With one argument, an empty
 * sequence gives the empty string. In both cases FNUtil.getLocalName supplies the name, and the
 * result is one string item.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class LocalName
  extends OXMLFunction
{
  private int numParams;

  LocalName(int numParams)
  {
    this.numParams = numParams;
  }

  public String getFunctionName() {
    return "local-name";
  }

  public int getNumberArgs() {
    return this.numParams;
  }

  public OXMLSequenceType getReturnType() {
    return OXMLSequenceType.TSTRING;
  }

  public OXMLSequenceType getArgType(int index) {
    if (index == 0) {
      return OXMLSequenceType.NODE_ZERO_OR_ONE;
    }
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context)
    throws XQException
  {
    OXMLItem contextItem = context.getContextItem();
    if (contextItem == null) {
      throw new XQException("FONC0001");
    }
    if (!FNUtil.isNode(contextItem)) {
      throw new XQException("FOTY0011");
    }
    String localName = FNUtil.getLocalName(contextItem.getNode());
    // A node for which getLocalName returns null still yields a one-item result holding the empty
    // string, not an empty sequence.
    if (localName == null) localName = "";
    OXMLSequence result = context.createSequence();
    OXMLItem resultItem = context.createItem();
    resultItem.setString(OXMLSequenceType.TSTRING, localName);
    result.appendItem(resultItem);
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence sequence) throws XQException
  {
    OXMLItem nodeItem = FNUtil.getEmptyOrSingleItem(sequence);
    String localName = nodeItem == null ? "" : FNUtil.getLocalName(nodeItem.getNode());
    if (localName == null) localName = "";
    OXMLSequence result = context.createSequence();
    OXMLItem resultItem = context.createItem();
    resultItem.setString(OXMLSequenceType.TSTRING, localName);
    result.appendItem(resultItem);
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] sequences)
    throws XQException
  {
    // A null array goes straight to the context-item form and skips the count check, even when the
    // instance was built for one argument.
    if (sequences == null) {
      return invoke(context);
    }

    if (sequences.length != this.numParams) {
      throw new XQException("FORT0001");
    }
    return sequences.length == 0 ? invoke(context) : invoke(context, sequences[0]);
  }
}
