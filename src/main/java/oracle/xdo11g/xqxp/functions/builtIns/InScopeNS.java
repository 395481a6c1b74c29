/*
 * Implements in-scope-prefixes for one node. It seeds a set with xml, lets FNUtil.getPrefixes add
 * the node's prefixes, and returns one string item per distinct prefix. The array form of invoke
 * checks for exactly one argument and delegates to the single-sequence form.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.HashSet;
import java.util.Iterator;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class InScopeNS
  extends OXMLFunction
{
  public String getFunctionName()
  {
    return "in-scope-prefixes";
  }

  public int getNumberArgs()
  {
    return 1;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.getConstantType(4, 1);
  }

  public OXMLSequenceType getArgType(int index)
  {
    // createNodeType can throw XQException; it is caught here, so an argument type query returns
    // null instead of failing.
    try
    {
      switch (index)
      {
      case 0:
        return OXMLSequenceType.createNodeType(1, 1);
      }
      return null;
    }
    catch (XQException e) {}
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence sequence)
    throws XQException
  {
    OXMLItem nodeItem = FNUtil.getSingleItem(sequence);
    XMLNode node = nodeItem.getNode();

    // The HashSet removes duplicate prefixes, so xml appears once even if getPrefixes adds it
    // again. Its iteration order, and so the order of the result items, is not fixed.
    HashSet prefixes = new HashSet();
    prefixes.add("xml");
    FNUtil.getPrefixes(node, prefixes);
    OXMLSequence result = context.createSequence();

    Iterator iterator = prefixes.iterator();
    while (iterator.hasNext())
    {
      String prefix = (String)iterator.next();
      OXMLItem prefixItem = context.createItem();
      prefixItem.setString(OXMLSequenceType.TSTRING, prefix);
      result.appendItem(prefixItem);
    }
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
