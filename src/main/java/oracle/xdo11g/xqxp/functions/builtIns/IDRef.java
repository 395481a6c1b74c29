/*
 * Declares idref with one or two arguments and the same argument checks as id, but every call ends
 * in an XQException. With one argument, the context item must exist and be a node; with two, the
 * node comes from the second argument. The node's owner document is then fetched. The call fails
 * with FODC0001 if there is none, and with a not-supported message otherwise.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/*
 * the function is not supported.
 */
class IDRef extends OXMLFunction
{
  private int numParams = 0;

  IDRef(int numParams)
  {
    super();
    this.numParams = numParams;
  }

  public String getFunctionName()
  {
    return "idref";
  }

  public int getNumberArgs()
  {
    return numParams;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.NODE_ZERO_OR_MORE;
  }

  public OXMLSequenceType getArgType(int i)
  {
    if (i == 0)
      return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    if (i == 1)
      return OXMLSequenceType.NODE_ONE;
    else
      return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence input)
    throws XQException
  {
    OXMLItem item = ctx.getContextItem();
    if (item == null)
      throw new XQException("FONC0001");
    if (!FNUtil.isNode(item))
      throw new XQException("XPTY0004");
    
    return idref(ctx, input, item);
  }

  private OXMLSequence idref(OXMLFunctionContext ctx, OXMLSequence input,
                          OXMLItem item) throws XQException
  {
    Node ctxNode = item.getNode();
    // Under DOM, a document node's getOwnerDocument is null, so a document node as input leads to
    // FODC0001.
    Document document = ctxNode.getOwnerDocument();       

    if (document == null)
      throw new XQException("FODC0001");

    throw new XQException("function idref is not supported");
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence input,
                             OXMLSequence ctxItem) throws XQException
  {
    OXMLItem item = FNUtil.getSingleItem(ctxItem);
    return idref(ctx, input, item);
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx,
                             OXMLSequence[] param) throws XQException
  {
    // The array length must match the arity fixed at construction before either overload is
    // chosen.
    if (param == null || param.length != numParams)
      throw new XQException("FORT0001");
    if (numParams == 1)
      return invoke(ctx, param[0]);
    else
      return invoke(ctx, param[0], param[1]);
  }

}
