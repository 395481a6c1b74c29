/*
 * Implements prefix-from-QName: takes zero or one QName item and returns its prefix as a single
 * NCName item. If the input is empty, or the QName has no prefix or an empty one, the result is an
 * empty sequence. The array-based invoke requires exactly one argument and then delegates.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import javax.xml.namespace.QName;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class PrefixFromQName extends OXMLFunction
{
  public String getFunctionName() 
  {
    return "prefix-from-QName";
  }
  
  public int getNumberArgs()
  {
    return 1;
  }
  
  public OXMLSequenceType getReturnType() 
  {
    return OXMLSequenceType.createSequenceType(FNUtil.TNCNAME, 2);
  }
  
  public OXMLSequenceType getArgType(int number)
  {
    if (number == 0)
      return OXMLSequenceType.getConstantType(2, 18);
    return null;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg0)
    throws XQException
  {
    // The result sequence is created up front, so every path that finds nothing to report returns
    // it empty.
    OXMLSequence retSeq = context.createSequence();
    OXMLItem item = FNUtil.getEmptyOrSingleItem(arg0);
    if (item != null)
    {
      QName qname = item.getQName();
      String prefix = qname.getPrefix();
      
      // A null prefix and a zero-length prefix are both treated as "no prefix"; for example, a
      // name written "x:item" yields the item "x", and "item" yields nothing.
      if ((prefix != null) && (prefix.length() != 0))
      {
        OXMLItem onlyItem = context.createItem();
        // The prefix is tagged with the NCName type, not with plain string, to match the declared
        // return type.
        onlyItem.setString(FNUtil.TNCNAME, prefix);
        retSeq.appendItem(onlyItem);
      }
    }
    return retSeq;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args)
    throws XQException
  {
    if (args.length != 1)
      throw new XQException("FORT0001");
    return invoke(context, args[0]);
  }
}
