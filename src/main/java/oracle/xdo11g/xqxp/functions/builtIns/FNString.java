/*
 * Implements the string function. The zero-argument form reads the context item, and the
 * one-argument form takes an optional item. Both return the item's lexical value as a single
 * string item. The array entry point routes between the two forms.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class FNString extends OXMLFunction
{
  /**
   * The arity is fixed at construction; the array form rejects any other length with FORT0001.
   */
  private int numParams = 0;

  FNString(int numParams)
  {
    super();
    this.numParams = numParams;
  }

  public String getFunctionName()
  {
    return "string";
  }

  public int getNumberArgs()
  {
    return numParams;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.TSTRING;
  }

  public OXMLSequenceType getArgType(int i)
  {
    if (i == 0)
      return OXMLSequenceType.ITEM_ZERO_OR_ONE;
    else
      return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx)
    throws XQException
  {
    OXMLItem item = ctx.getContextItem();
    // With no context item there is nothing to convert, so FONC0001 is raised.
    if (item == null)
      throw new XQException("FONC0001");

    String res = item.getLexicalValue();

    OXMLSequence seq = ctx.createSequence();
    OXMLItem newItem = ctx.createItem();
    newItem.setString(OXMLSequenceType.TSTRING, res);
    seq.appendItem(newItem);
    return seq;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx,
                             OXMLSequence param) throws XQException
  {
    OXMLItem item = FNUtil.getEmptyOrSingleItem(param);
    // An empty argument yields a one-item sequence holding the empty string, not an empty
    // sequence.
    String res = (item == null) ? "" : item.getLexicalValue();

    OXMLSequence seq = ctx.createSequence();
    OXMLItem newItem = ctx.createItem();
    newItem.setString(OXMLSequenceType.TSTRING, res);
    seq.appendItem(newItem);

    return seq;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx,
                             OXMLSequence[] param) throws XQException
  {
    // A null array skips the length check and is handled as the zero-argument form.
    if (param == null)
      return invoke(ctx);

    if (param.length != numParams)
      throw new XQException("FORT0001");

    if (param.length == 0)
      return invoke(ctx);
    else
      return invoke(ctx, param[0]);
  }

}
