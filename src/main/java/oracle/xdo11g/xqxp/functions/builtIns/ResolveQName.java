/*
 * Implements resolve-QName: splits a lexical QName string into prefix and local name, checks both
 * as NCNames, looks up the prefix's namespace on the given element node, and returns one QName
 * item. An empty string argument gives an empty result. Bad lexical form raises FOCA0002, and a
 * prefix with no namespace binding raises FONS0004. The array-based invoke requires two arguments.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import javax.xml.namespace.QName;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

import org.w3c.dom.Element;

class ResolveQName extends OXMLFunction
{
  public String getFunctionName() 
  {
    return "resolve-QName";
  }
  
  public int getNumberArgs() 
  {
    return 2;
  }
  
  public OXMLSequenceType getReturnType() 
  {
    return OXMLSequenceType.getConstantType(2, 18);
  }
  
  public OXMLSequenceType getArgType(int number)
  {
    try
    {
      switch (number)
      {
        case 0:
          return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
        case 1:
          // exactly one element node
          return OXMLSequenceType.createNodeType(1, 1);
      }
    }
    catch (XQException ex) {}
    return null;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg0, 
    OXMLSequence arg1) throws XQException
  {
    OXMLSequence qnameSeq = context.createSequence();
    OXMLItem qnameVal = FNUtil.getEmptyOrSingleItem(arg0);
    // The empty case returns before the node argument is read, so the second argument is not
    // checked then.
    if (qnameVal == null)
      return qnameSeq;
      
    OXMLItem node = FNUtil.getSingleItem(arg1);

    String prefix = null;
    String localName = null;
    String qnameStr = qnameVal.getString();
    
    // Find any prefix in qnameStr
    int index = qnameStr.indexOf(':');
    if (index != -1)
    {
      prefix = qnameStr.substring(0, index);
      if (! FNUtil.validateNCName(prefix))
          throw new XQException("FOCA0002"); // Wrong lexical form

      localName = qnameStr.substring(index + 1);
    }
    else
    {
      localName = qnameStr;
    }

    if (! FNUtil.validateNCName(localName))
        throw new XQException("FOCA0002"); // Wrong lexical form

    // Find the namespace for the prefix
    String namespace = FNUtil.getNamespaceURI(prefix, 
                                              (Element)node.getNode());

    // Only a prefixed name must resolve; an unprefixed name with no namespace found falls through
    // and gets the empty namespace below.
    if ((prefix != null) && (namespace == null))
      throw new XQException("FONS0004"); // No namespace found

    // Create QName value
    if (prefix == null) prefix = "";
    if (namespace == null) namespace = "";
    
    // Null prefix and namespace were turned into empty strings first, so the QName is always built
    // from three non-null parts.
    QName qname = new QName(namespace, localName, prefix);
    OXMLItem qnameItem = context.createItem();
    qnameItem.setQName(OXMLSequenceType.TQNAME, qname);
  
    qnameSeq.appendItem(qnameItem);
    return qnameSeq;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args)
    throws XQException
  {
    if (args.length != 2)
      throw new XQException("FORT0001"); // Wrong number of args
    return invoke(context, args[0], args[1]);
  }
}
