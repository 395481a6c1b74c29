/*
 * Models a schema model group whose order is sequence, choice or all, holding its child particles
 * in order. postProcess must run first: it sums child widths into width and uses a context table
 * to reject a group that contains itself. buildPathTable then runs on the top group: it flattens
 * descendant nodes into elemList and viLevel, fills pathTable with each node's position, and
 * computes per-child offsets. getVisible looks up the current element's position in pathTable and
 * walks the groups. It collects the elements that may come next, or come before it in a reverse
 * pass.
 */
package oracle.xdo11g.parser.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

public class XSDGroup extends XSDNode
  implements XSDParticleNode
{
  /**
   * refState is 1 after setRef and returns to 0 once resolveReference finds the referenced group.
   */
  String refNamespace;
  String refLocalname;
  int    refState;
  // 0 = sequence, 1 = choice, 2 = all
  int    order = 0;
  int    minOccurs = 1;
  int    maxOccurs = 1;
  /**
   * Child particles in schema order; resolveReference may replace this list with the referenced
   * group's own list, which is then shared.
   */
  ArrayList nodeVector;
  /**
   * offsets[i] is the total width of children 0..i, so child i covers positions offsets[i-1] up to
   * offsets[i]-1; it is only filled when allElement is false.
   */
  int[]  offsets;
  /**
   * Kept in step by addParticleNode only; setParticleNode replaces an entry without changing the
   * count.
   */
  int    vectorSize = 0;
  /**
   * Number of flattened positions under this group, set by postProcess and forced to 0 when the
   * group cannot occur.
   */
  int    width;
  /**
   * Built only on the top group; its values are int arrays whose first entry is a position in
   * elemList.
   */
  HashMap pathTable;
  /**
   * Flattened descendant nodes and, in viLevel, their matching nesting levels; both are sized by
   * width.
   */
  FastVector elemList;
  byte[] viLevel;
  boolean optional = false;
  boolean topGroup = false;

  /**
   * True when every child's buildPathTable returned true, so a position maps straight to a child
   * index without offsets.
   */
  boolean  allElement;

  XSDGroup()
  {
    this(5);
  }

  XSDGroup(int minOccurs, int maxOccurs, short order)
  {
    this(5);
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
    this.order     = order;
  }

  /**
   * A node type of 6 forces all-order.
   */
  XSDGroup(int nodeType)
  {
    this.nodeType  = nodeType;
    if (this.nodeType == 6)
      this.order = 2;
    nodeVector     = new ArrayList(10);
    refState       = 0;
  }

  void setParticleNode(XSDParticleNode particleNode, int index)
  {
    nodeVector.set(index, particleNode);
  }

  void addParticleNode(XSDParticleNode particleNode)
  {
    nodeVector.add(particleNode);
    vectorSize = nodeVector.size();
    // A child that already has a parent keeps it.
    if (((XSDNode)particleNode).parent == null)
      ((XSDNode)particleNode).parent = this;
  }

  void setRef(String refNamespace, String refLocalname)
  {
    this.refLocalname  = refLocalname;
    this.refNamespace  = refNamespace;
    refState = 1;
  }

  public String getRefLocalname()
  {
    return refLocalname;
  }

  /**
   * Returns -1 for an index outside the children.
   */
  int minOccurs(int childNum)
  {
    if (childNum >= 0 && childNum < vectorSize)
      return ((XSDParticleNode)nodeVector.get(childNum)).getMinOccurs();
    else
      return -1;
  }

  int maxOccurs(int childNum)
  {
    if (childNum >= 0 && childNum < vectorSize)
      return ((XSDParticleNode)nodeVector.get(childNum)).getMaxOccurs();
    else
      return -1;
  }

  /**
   * No range check; a nested group answers with the optional flag computed by buildPathTable
   * rather than its own minOccurs.
   */
  boolean isOptional(int childNum)
  {
    XSDParticleNode particleNode = (XSDParticleNode)nodeVector.get(childNum);
    if (particleNode instanceof XSDGroup)
      return ((XSDGroup)particleNode).optional;
    return particleNode.getMinOccurs() == 0;
  }

  /**
   * Hands out a new Vector so callers cannot change the child list.
   */
  public Vector getNodeVector()
  {
    return new Vector(nodeVector);
  }

  public int getMinOccurs()
  {
    return minOccurs;
  }

  public int getMaxOccurs()
  {
    return maxOccurs;
  }
  
  public void setMinOccurs(int minOccurs)
  {
    this.minOccurs = minOccurs;
  }
  
  public void setMaxOccurs(int maxOccurs)
  {
    this.maxOccurs = maxOccurs;
  }

  public int getOrder()
  {
    return order;
  }

  public boolean isTopGroup()
  {
    return topGroup;
  }

  /**
   * A sequence or all is emptiable only if every child is, and a choice if any child is; so an
   * empty sequence is emptiable but an empty choice is not, unless minOccurs is 0.
   */
  public boolean isEmptiable()
  {
    if (minOccurs == 0)
      return true;

    if (order == 2 || order == 0)
    {
      for(int i = 0; i < vectorSize; i++)
      {
        if (!((XSDParticleNode)nodeVector.get(i)).isEmptiable())
          return false;
      }
      return true;
    }
      
    for(int i = 0; i < vectorSize; i++)
    {
      if (((XSDParticleNode)nodeVector.get(i)).isEmptiable())
        return true;
    }
    return false;
  }

  /**
   * Only the top group answers; index -1 means no current element, giving the elements that may
   * start the content. An empty result comes back as null.
   */
  XSDElement[] getVisible()
  {
    if (!topGroup)
      return null;

    ArrayList vList = new ArrayList();
    XSDGroup child = (XSDGroup)nodeVector.get(0);
    child.getVisible(false, vList, -1);

    if (vList.size() > 0)
    {
      int size = vList.size();
      XSDElement[] vis = new XSDElement[size];
      for(int i = 0; i < size; i++ )
        vis[i] = (XSDElement)vList.get(i);
      return vis;
    }
    else
      return null;
  }

  /**
   * Finds the current element's flattened position by name and asks the first child which elements
   * may follow it, or precede it when revPass is set.
   */
  XSDElement[] getVisible(boolean revPass, String nsURI, String localName)
  {
    if (!topGroup || pathTable == null)
      return null;

    QxName qxn = QxNameHash.create(nsURI, localName,
                                   "", localName);
    int ivData[] = (int[])pathTable.get(qxn);

    if (ivData == null)
      return null;

    int index = ivData[0];
    ArrayList vList = new ArrayList();

    XSDGroup child = (XSDGroup)nodeVector.get(0);
    child.getVisible(revPass, vList, index);

    if (vList.size() > 0)
    {
      int size = vList.size();
      XSDElement[] vis = new XSDElement[size];
      for(int i = 0; i < size; i++ )
        vis[i] = (XSDElement)vList.get(i);
      return vis;
    }
    else
      return null;
  }

  /**
   * Linear scan so each element is listed once.
   */
  void addElement(ArrayList vList, XSDNode node)
  {
    for(int i = 0; i < vList.size(); i++)
    {
      if (node.equals((XSDNode)vList.get(i)))
        return;
    }
    vList.add(node);
  }

  /**
   * Returns true when the rest of this group can be skipped, telling the caller to keep collecting
   * from the following siblings. index is relative to this group; passing index minus a child's
   * start offset makes it relative to that child.
   */
  boolean getVisible(boolean revPass, ArrayList vList, int index)
  {
    int branch = getBranch(index);

    // An all group offers every element child in any order and never lets the caller look past it.
    if (order == 2)
    {
      for(int i = 0; i < vectorSize; i++)
      {
        XSDNode node = (XSDNode)nodeVector.get(i);
        if (node instanceof XSDElement)
          addElement(vList, node);
      }
      return false;
    }

    // The current element may follow or precede itself when it can repeat.
    if (branch >= 0 && maxOccurs(branch) > 1 && nodeVector.get(branch) instanceof XSDElement)
      addElement(vList, (XSDNode)nodeVector.get(branch));

    if (order == 1)
    {
      boolean sawVis = false;

      // Inside a chosen alternative only that branch matters; its siblings are excluded.
      if (branch >= 0)
      {
        XSDNode node = (XSDNode)nodeVector.get(branch);

        if (node instanceof XSDGroup)
        {
          int bIndex = getOffset(branch);
          if (!((XSDGroup)node).getVisible(revPass, vList, index - bIndex))
            return false;
        }
        return true;
      }
      // With no current branch every alternative is offered, and the choice can be passed over if
      // any alternative is optional or can itself be passed over.
      for(int i = 0; i < vectorSize; i++)
      {
        int bIndex = getOffset(i);
        XSDNode node = (XSDNode)nodeVector.get(i);
        if (((XSDParticleNode)node).getMinOccurs() == 0)
          sawVis = true;

        if (node instanceof XSDElement)
          addElement(vList, node);
        else if (node instanceof XSDGroup)
        {
          if (((XSDGroup)node).getVisible(revPass,
                                          vList,
                                          index - bIndex))
            sawVis = true;
        }
      }
      return sawVis;
    }

    // Sequence: first finish the branch that holds the current element, then scan the siblings
    // after it, or before it on a reverse pass.
    boolean sawVis = true;

    if (branch >= 0)
    {
      XSDNode node = (XSDNode)nodeVector.get(branch);
      int bIndex = getOffset(branch);
      if (node instanceof XSDGroup)
      {
        sawVis = ((XSDGroup)node).getVisible(revPass, 
                                             vList,
                                             index - bIndex);
        if (!sawVis)
          return false;
      }
    }

    if (revPass)
    {
      for(int i = branch >= 0 ? branch - 1 : vectorSize - 1; i >= 0; i--)
      {
        XSDNode node = (XSDNode)nodeVector.get(i);
        int bIndex = getOffset(i);
        if (node instanceof XSDElement)
        {
          // An element stops the scan unless it is optional.
          sawVis = false;
          addElement(vList, node);
        }
        else if (node instanceof XSDGroup)
          sawVis = ((XSDGroup)node).getVisible(revPass, 
                                               vList,
                                               index - bIndex);

        // A required child that cannot be seen through ends the scan and blocks the caller.
        if (((XSDParticleNode)node).getMinOccurs() > 0)
          if (!sawVis) return false;
      }
      return true;
    }

    for(int i = branch >= 0 ? branch + 1 : 0; i < vectorSize; i++)
    {
      XSDNode node = (XSDNode)nodeVector.get(i);
      int bIndex = getOffset(i);
      if (node instanceof XSDElement)
      {
        sawVis = false;
        addElement(vList, node);
      }
      else if (node instanceof XSDGroup)
        sawVis = ((XSDGroup)node).getVisible(revPass,
                                             vList,
                                             index - bIndex);
      if (((XSDParticleNode)node).getMinOccurs() > 0)
        if (!sawVis) return false;
    }
    return true;
  }
  
  /**
   * A reference takes children, order and annotation from the referenced group's first item but
   * keeps its own min and max occurs; if nothing is found it stays unresolved.
   */
  void resolveReference(XMLSchema schemaDoc) throws XSDException
  {
    XSDGroup groupFrom = (XSDGroup)schemaDoc.getComponent(refNamespace, refLocalname,
                                                          nodeType);
    if (groupFrom != null)
    {
      refState = 0;
      XSDGroup group = (XSDGroup) groupFrom.item(0);
      nodeVector = group.nodeVector;
      vectorSize = group.vectorSize;
      order      = group.order;
      annotation = group.annotation;
    }
  }    

  XSDParticleNode item(int index)
  {
    if (index < 0 || index >= vectorSize)
      return null;

    return (XSDParticleNode)nodeVector.get(index);
  }

  /**
   * The return value is always false, so a parent group always counts this group as a non-element
   * child. The top group ignores its arguments and fills its own elemList and viLevel, starting at
   * level 0.
   */
  boolean  buildPathTable(FastVector node, byte[] nodeLevel, 
                          int level) throws Exception
  {
    if (topGroup)
    {
      // Runs only after postProcess has cleared isClean and produced a non-zero width.
      if (isClean || width == 0)
        return false;
      if (elemList == null)
        elemList = new FastVector(width);
      else
        elemList.setSize(0);
      viLevel = new byte[width];
      node = elemList;
      nodeLevel = viLevel;
      level = 0;
    }
    else
      level++;

    // A group that cannot occur adds no positions and counts as optional.
    if (maxOccurs == 0)
    {
      optional = true;
      return false;
    }

    int startSize = node.size();
    isClean = true;

    int nchildren = length(); 
    allElement = true;

    boolean groupOptional = true;
    boolean sawOpt = false;
    int  endOpt = -1;
    for (int i = 0; i < nchildren; i++)
    {
      if (!((XSDNode)nodeVector.get(i)).buildPathTable(node, nodeLevel, level))
        allElement = false;

      if (isOptional(i))
        sawOpt = true;
      else
        groupOptional = false;

      // In a sequence, endOpt marks the list size just after the first required child's entries;
      // for choice and all it stays at the full size.
      if (order == 0 && !isOptional(i))
      {
        if (endOpt < 0)
          endOpt = node.size();
      }
    }

    if (endOpt < 0)
      endOpt = node.size();

    // Entries one level deeper, from the group's start up to that mark, are lifted to this group's
    // level. For a sequence (a optional, b required, c), that covers a and b but not c.
    for(int i = startSize; i < endOpt; i++)
    {
      if (nodeLevel[i] == level + 1)
        nodeLevel[i] = (byte)level;
    }

    if (topGroup)
    {
      if (pathTable != null)
        pathTable.clear();
      else
        pathTable = new HashMap((int)(width * 1.5));

      nchildren = node.size();
      for(int i = 0; i < nchildren; i++)
        ((XSDNode)node.elementAt(i)).buildPaths(pathTable, i);
    }

    // Example: child widths 2, 3, 1 give offsets 2, 5, 6.
    if (!allElement)
    {
      if ( offsets == null || offsets.length <= nchildren)
        offsets = new int[nchildren];

      int width = 0;
      nchildren = length();
      for(int i = 0; i < nchildren; i++)
      {
        width += ((XSDNode)nodeVector.get(i)).getWidth();
        offsets[i] = width;
      }
    }

    optional = false;

    // A choice is optional when any alternative is; a sequence or all only when every child is.
    if (minOccurs == 0 || nchildren == 0)
      optional = true;
    else
    {
      if (order == 1)
        optional = sawOpt;
      else
        optional = groupOptional;
    }

    return false;
  }

  /**
   * The context table holds the groups on the current recursion path, so finding this group again
   * means it contains itself. Removing it afterwards lets one group appear in several sibling
   * positions. The top group reuses its width unless buildPathTable has run since.
   */
  int  postProcess(FastVector list, Hashtable context) throws Exception
  {
    if (topGroup)
    {
      if (!isClean)
        return width;
      context.clear();
    }
    else
    {
      if (context.get(this) != null)
        throw new XSDException(2210,
                               getContainerName(), domNode);
    }

    context.put(this, this);
    isClean = false;

    int size = length();

    width = 0;
    for(int i = 0; i < size; i++)
    {
      XSDNode child = (XSDNode)nodeVector.get(i);
      int  cwidth = child.postProcess(list, context); 
      width += cwidth;
    }

    context.remove(this);
    if (maxOccurs == 0)
      width = 0;
    // A group with no positions is treated as never occurring.
    if (width == 0)
    {
      minOccurs = 0;
      maxOccurs = 0;
    }

    return width;
  }

  int  getWidth()
  {
    return width;
  }

  /**
   * Maps a position to the child covering it. With offsets 2, 5, 6, position 3 is below 5, so the
   * result is child 1; out of range gives -1.
   */
  int getBranch(int index)
  {
    if (index < 0 || index >= width)
      return -1;
    
    if (allElement)
      return index;

    for(int i = 0; i < vectorSize; i++)
    {
       if (index < offsets[i])
         return i;
    }
    return -1;
  }

  /**
   * When offsets are used, child i starts at offsets[i-1]; with offsets 2, 5, 6 child 1 starts at
   * 2.
   */
  int getOffset(int index)
  {
    if (index == 0)
      return 0;
    if (allElement)
      return index - 1;
    return offsets[index - 1];
  }

  int length()
  {
    return nodeVector.size();
  }

  /**
   * Unnamed empty groups print nothing; a reference prints its target name instead of children.
   */
  void print(int indentLevel)
  {
    boolean isRef = false;
    if (refLocalname != null) isRef = true;

    if (!isRef && vectorSize == 0) return;

    printSTag(indentLevel);

    if (refLocalname != null)
    {
      System.out.print(indent(indentLevel) + "ref = " + refNamespace);
      System.out.println(":" + refLocalname);
    }
    switch (order)
    {
      case 0:
        System.out.println(indent(indentLevel) + "order = " + "sequence");
        break;
      case 1:
        System.out.println(indent(indentLevel) + "order = " + "choice");
        break;
      case 2:
        System.out.println(indent(indentLevel) + "order = " + "all");
        break;
    }

    System.out.println(indent(indentLevel) + "minOccurs = " + minOccurs);
    System.out.println(indent(indentLevel) + "maxOccurs = " + maxOccurs);

    printSTagEnd(indentLevel);

    if (!isRef)
    {

      for(int i = 0; i < vectorSize; i++)
      {
        ((XSDNode)nodeVector.get(i)).print(indentLevel + 3);
      }
    }
    printETag(indentLevel);
  }
}
