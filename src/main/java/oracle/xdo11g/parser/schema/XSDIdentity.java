/*
 * Holds an identity constraint's selector and field XPath strings and an optional refer name, all
 * interned. compileExpr turns them into expressions, resolving prefixes against a given element;
 * the constraint table then evaluates them through getSelectorExpr and getFieldExpr. setNodeType
 * can change the default node type of 22.
 */
package oracle.xdo11g.parser.schema;

import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xslt.XSLException;

public class XSDIdentity extends XSDNode
{
  String    refer;
  String    selector;
  String    expandedName;
  String[]  fields;
  int nfields;
  XSLExprBase[] fieldExprs;
  XSLExprBase selectorExpr;

  XSDIdentity()
  {
    init();
  }

  private void init()
  {
    nodeType = 22;
    // Ten field slots to start, grown by ten in addField; getFields returns the whole array, so
    // only the first nfields entries are set.
    fields = new String[10];
    nfields = 0;
  }

  void setExpandedName(String name)
  {
    expandedName = name;
  }

  String getExpandedName()
  {
    // Built once from the target namespace and name, then cached.
    if (expandedName == null)
      expandedName = getTargetNS() + ":" + name;
    return expandedName;
  }

  XSLExprBase getFieldExpr(int index)
  {
    return fieldExprs[index];
  }

  XSLExprBase getSelectorExpr()
  {
    return selectorExpr;
  }

  /**
   * Must follow every addField, since fieldExprs is sized by nfields. Any compile error gives
   * false and can leave the selector or some fields already compiled.
   */
  boolean compileExpr(XMLElement namespaceNode)
  {
    try {
      selectorExpr = 
        XSLExprBase.createExpression(selector, namespaceNode, null);
      fieldExprs = new XSLExprBase[nfields];
      for(int i = 0; i < nfields; i++)
        fieldExprs[i] = 
          XSLExprBase.createExpression(fields[i], namespaceNode, null);
      return true;
    }
    catch (XSLException e)
    {
      return false;
    }
    catch (XQException e)
    {
      return false;
    }
  }

  void setNodeType(int nodeType)
  {
    this.nodeType = nodeType;
  }

  void setRefer(String ref)
  {
    this.refer = ref.intern();
  }

  void setSelector(String sel)
  {
    this.selector = sel.intern();
  }

  void addField(String field)
  {
    if (nfields >= fields.length)
    {
      String[] newFields = new String[fields.length + 10];
      System.arraycopy(fields, 0, newFields, 0, fields.length);
      fields = newFields;
    }
    fields[nfields++] = field.intern();
  }

  public int getNodeType()
  {
    return nodeType;
  }

  public String getRefer()
  {
    return refer;
  }

  public String getSelector()
  {
    return selector;
  }

  public String[] getFields()
  {
    return fields;
  }

  int  getnFields()
  {
    return nfields;
  }

  void print(int indentLevel)
  {
    printSTag(indentLevel);

    if (refer != null)
      System.out.println(indent(indentLevel) + "refer =" + refer);
    if (selector != null)
      System.out.println(indent(indentLevel) + "selector =" + selector);
    for(int i = 0; i < nfields; i++)
      System.out.println(indent(indentLevel) + "field  =" + fields[i]);
    printSTagEnd(indentLevel);
    printETag(indentLevel);
  }

}
