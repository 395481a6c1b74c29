/*
 * Implements id. Each string in the first argument is split on whitespace into tokens, and each
 * token is looked up with getElementById in the document that holds the node. The found elements
 * are returned in document order without repeats. The one-argument form uses the context item,
 * which must be a node; the two-argument form takes the node from its second argument. Both forms
 * meet in the private id method, where a TreeMap ordered by DocumentOrderComparator does the
 * sorting.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ID extends OXMLFunction
{
  private int numParams = 0;

  ID(int numParams)
  {
    super();
    this.numParams = numParams;
  }

  public String getFunctionName()
  {
    return "id";
  }

  public int getNumberArgs()
  {
    return numParams;
  }

  public OXMLSequenceType getReturnType()
  {
    try
    {
      // createNodeType is declared to throw, so a failure here yields a null return type instead
      // of an exception.
      return OXMLSequenceType.createNodeType(1, 4);
    }
    catch (XQException e)
    {
      return null;
    }
  }

  public OXMLSequenceType getArgType(int i)
  {
    if (i == 0)
      return OXMLSequenceType.getConstantType(4, 1);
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
    // The lookup starts from a node's document, so an atomic context item raises XPTY0004.
    if (!FNUtil.isNode(item))
      throw new XQException("XPTY0004");
    
    return id(ctx, input, item);
  }

  private OXMLSequence id(OXMLFunctionContext ctx, OXMLSequence input,
                          OXMLItem item) throws XQException
  {
    Node ctxNode = item.getNode();
    Document document = null;
    // A document node is its own document; under DOM its getOwnerDocument would return null.
    if (ctxNode.getNodeType() == Node.DOCUMENT_NODE)
      document = (Document)ctxNode;
    else
      document = ctxNode.getOwnerDocument();
    if (document == null)
      throw new XQException("FODC0001");

    OXMLSequence seq = ctx.createSequence();

    // comparator is used for sorting to get the correct order, also removing
    // the duplicates.
    TreeMap map = new TreeMap(
                  new DocumentOrderComparator());
    
    // The input sequence is read with next and getItem, so this loop advances it.
    while (input.next())
    {
      String oString = input.getItem().getString();
      // StringTokenizer splits on space, tab, newline, carriage return and form feed, so "a  b\tc"
      // gives three tokens and a blank string gives none.
      StringTokenizer tokens = new StringTokenizer(oString);
      while (tokens.hasMoreTokens())
      {
        String token = tokens.nextToken();
        Element element = document.getElementById(token);
        if (element != null)
        {
          OXMLItem nitem = ctx.createItem();
          // The cast requires the found element to be this parser's XMLElement.
          nitem.setNode((XMLElement)element);
          map.put(nitem, nitem);
        }
      }
    }

    // Keys come back in comparator order, so the tokens "b a" give a before b when a precedes b in
    // the document.
    Set set = map.keySet();
    for (Iterator iter = set.iterator(); iter.hasNext(); )
    {
      OXMLItem dItem = (OXMLItem) iter.next();
      seq.appendItem(dItem);
    }

    return seq;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence input,
                             OXMLSequence ctxItem) throws XQException
  {
    // Here the node used to find the document comes from the second argument instead of the
    // context item.
    OXMLItem item = FNUtil.getSingleItem(ctxItem);
    return id(ctx, input, item);
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx,
                             OXMLSequence[] param) throws XQException
  {
    if (param == null || param.length != numParams)
      throw new XQException("FORT0001");
    if (numParams == 1)
      return invoke(ctx, param[0]);
    else
      return invoke(ctx, param[0], param[1]);
  }

  // Only used to sort the nodes according to document order
  class DocumentOrderComparator implements Comparator
  {
    /**
     * Orders two items by their nodes through FNUtil.compareNodeOrder. The TreeMap uses this
     * result both to sort its keys and to merge keys that compare equal.
     */
    public int compare(Object o1, Object o2)
    {
      XMLNode n1 = ((OXMLItem)o1).getNode();
      XMLNode n2 = ((OXMLItem)o2).getNode();

      return FNUtil.compareNodeOrder(n1, n2);
    }

  }
}
