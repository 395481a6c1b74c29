/*
 * Builds and queries a lazy index for a key declaration. getMatchingNodes finds the table for this
 * key's name in the source context of the node's root document. On first use it builds the table
 * by walking the whole document. At each node, every declaration in the chain linked through
 * nextKey tests its match pattern; on a match, its use value is turned into one or more strings
 * that map to sequences of matching nodes. The caller's context node, size and position are saved
 * before the build and restored after it.
 */
package oracle.xdo11g.xslt;

import java.util.Hashtable;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

class XSLKey extends XSLNode implements XSLConstants, Cloneable
{
  XSLKey (XSLStylesheet xss)
    throws XSLException
  {
    super (xss);
    // startContent replaces this with 6 when the stylesheet's XSLT version is 2.0 or later.
    elementType = 3;
  }

  public NSName getName()
  {
    return name;
  }

  private void updateHashtable(Hashtable keyTable,
                               XMLNode node,
                               XSLTContext context)
      throws XSLException, XQException
  {
    // Every declaration in the nextKey chain adds to the same table, so several declarations with
    // one name form a single index.
    for (XSLKey curKey = this;
           curKey != null;
             curKey = curKey.nextKey)
    {
      // A non-null result from matchPattern means the node matches this declaration's pattern.
      if (curKey.pattern.matchPattern(node, -1000F, context) != null)
      {
        // The use value is evaluated with the matched node as the only context item, so position
        // and size are both 1.
        context.setContextSize(1);
        context.setContextPosition(1);
        context.setContextNode(node);

        OXMLSequence oxs = curKey.getValue(context);

        // For a node sequence, the text of each node becomes its own key, so one source node can
        // be indexed under several strings; any other result yields one key, its string value.
        if (oxs.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
        {
          // if value has node sequence type
          while (oxs.next())
          {
            curKey.addToTable(context,
                              keyTable,
                              oxs.getItem().getNode().getText(),
                              node);
          }
        }
        else 
        {
          curKey.addToTable(context,
                            keyTable,
                            XPathSequence.getStringValue(oxs),
                            node);
        }
      }
    }

    // Only elements recurse; attributes are visited before child nodes, and recursion depth
    // follows document depth.
    if (node instanceof XMLElement)
    {
      NodeList children = node.getChildNodes();
      NamedNodeMap attrs = node.getAttributes();
      int attrsLen = 0;
      int cLen = 0;

      // A null attribute map or child list counts as length zero.
      if (attrs != null)
        attrsLen = attrs.getLength();

      if (children != null)
        cLen = children.getLength();

      for (int i = 0; i < attrsLen; i ++)
      {
        updateHashtable(keyTable, (XMLNode)(attrs.item(i)), context);
      }

      for (int i = 0; i < cLen; i ++)
      {
        updateHashtable(keyTable, (XMLNode)(children.item(i)), context);
      }
    }
  }

  private void addToTable(XSLTContext context,
                          Hashtable keyTable,
                          String keyStr,
                          XMLNode node)
      throws XSLException, XQException
  {
    XPathSequence oldM = (XPathSequence)keyTable.get(keyStr);

    // The first node for a string starts a new sequence, and later nodes for the same string are
    // merged into it.
    if (oldM == null)
    {
      XPathSequence xpath = new XPathSequence(context);

      XPathSequence.addNode(xpath, node);
      keyTable.put(keyStr, xpath);
    }
    else
    {
      XPathSequence.mergeNode(oldM, node);
    }
  }

  public XPathSequence getMatchingNodes (XSLTContext context,
                                         String oriKeyStr,
                                         XMLNode contextNode)
    throws XSLException, XQException
  {
    setContextBaseURL(context);
    setDefaultCollation(context);

    // Tables are kept per source root, so the same key name indexes each document separately.
    XMLElement doc = contextNode.getSrcRoot();
    XSLSourceContext ssc = context.getSrcContext(doc);
    Hashtable keyTable = ssc.getKeyTable(this.name);

    // If the table has not been initialized, do so.
    if (keyTable == null)
    {
      keyTable = new Hashtable(20);
      // The table is registered before it is filled.
      ssc.setKeyTable(name, keyTable);

      // Save the current context so it can be restored after building.
      XMLNode currentNode = context.getContextNode();
      int currentSize = context.getContextSize();
      int currentPosition = context.getContextPosition();

      // Brute force building the key table.
      this.updateHashtable(keyTable, doc, context);

      context.setContextNode(currentNode);
      context.setContextSize(currentSize);
      context.setContextPosition(currentPosition);
    }

    String key = oriKeyStr;
    XPathSequence res = (XPathSequence)keyTable.get(key);

    // A string with no entry returns one static empty sequence, created on the first miss and
    // shared by every key, so any change to it would be seen by all later misses.
    if (res == null)
    {
      if (emptyList == null)
      {
        emptyList = new XPathSequence(context);
      }

      return emptyList;
    }

    return res;
  }

  public void setAttribute (String namespace,
                            String prefix,
                            String name,
                            String value)
    throws XSLException, XQException
  {
    if (namespace == "")
    {
      if (name == "match")
      {
        // For xsl:key, its pattern is too simple to quality automatically as an
        // HMP pattern.  So the false flag is passed.
        this.pattern = XSLExprBase.createPattern(value, this, false, xss);
      }
      else if (name == "use")
        this.useExpr = XSLExprBase.createExpression(value, this, xss);
      else if (name == "name")
        this.name = resolveQname(value);
    }

    super.setAttribute(namespace, prefix, name, value);
  }

  public void startContent()
    throws XSLException
  {
    // match and name are always required; use is required only before XSLT 2.0, where the value
    // may come from the element's content instead.
    if (pattern == null)
    {
      xss.err.error2(1009, 1,
                     "match", this.getQualifiedName());
    }

    if (getXSLTVersion() < 20 && useExpr == null)
    {
      xss.err.error2(1009, 1,
                     "use", this.getQualifiedName());
    }

    if (name == null)
    {
      xss.err.error2(1009, 1,
                     "name", this.getQualifiedName());
    }

    if (getXSLTVersion() >= 20)
    {
      elementType = 6;
    }
  }

  public void appendChild (XSLNode node)
    throws XSLException
  {
    super.appendChild(node);

    // A key that has a use attribute and also gets a child reports error 1067.
    if (this.useExpr != null)
    {
      this.xss.err.error1(1067, 1, "xsl:key");
    }
  }

  void setNextKey (XSLKey nextKey)
  {
    this.nextKey = nextKey;
  }

  /**
   * With a use expression, the result is popped from the expression stack; otherwise the children
   * are run into a temporary document builder and the resulting fragment is returned as a single
   * item.
   */
  private OXMLSequence getValue(XSLTContext  context)
    throws XSLException
  {
    // Prefer to use the use attribute if it is defined.
    if (this.useExpr != null)
    {
      this.useExpr.evaluate(context);
      return context.popExprValue();
    }
    else
    {
      OXMLSequence result = new XPathSequence(context);
      XSLDocumentBuilder xdb = context.allocXSLDocumentBuilder();
      XSLEventHandler xeh = context.allocXSLEventHandler();

      xeh.reset(xdb, xdb, context);

      xdb.setVariableContext(true);
      // The current handler is replaced only while the children run and is put back before the
      // builder and handler are freed.
      XSLEventHandler origHandler = context.getEventHandler();
      context.setEventHandler(xeh);

      this.processChildren(context);

      // Flush out any SAX events captured by the xeh above.
      xeh.flushEvents();
      OXMLItem item = context.allocItem();

      item.setNode(xdb.getResultFragment());
      result.appendItem(item);

      // Set back the event handler and then do the cleanup.
      context.setEventHandler(origHandler);
      xdb.setVariableContext(false);
      context.freeXSLDocumentBuilder(xdb);
      context.freeXSLEventHandler(xeh);

      return result;
    }
  }

  private NSName name;
  private XSLExprBase pattern;
  private XSLExprBase useExpr;

  /**
   * Next declaration in the chain walked by updateHashtable; set through setNextKey.
   */
  private XSLKey nextKey;
  static XPathSequence emptyList;
}
