/*
 * Checks one identity constraint. addElement registers each context element with an empty
 * NodeTable. validateIdConstraints runs the selector from each context element and records, per
 * selected node, the string values of its fields, rejecting missing, multiple or duplicate values.
 * validateKeyref then requires each recorded key sequence to appear in some table of the other
 * constraint.
 */
package oracle.xdo11g.parser.schema;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XSLException;

import org.w3c.dom.NodeList;

class XSDIdConstraintTable
{
  XSDIdentity   definition;
  Hashtable     idInstances;
  int           nkeys;
  XSDSimpleType[] keyTypes;

  XSDIdConstraintTable(XSDIdentity definition)
  {
    this.definition = definition;
    idInstances = new Hashtable();
    nkeys = definition.nfields;
  }

  void addElement(XMLElement elem)
  {
    NodeTable nodeTable = new NodeTable();
    idInstances.put(elem, nodeTable);
  }

  void  validateIdConstraints() throws XSDException
  {
    for(Enumeration e = idInstances.keys(); e.hasMoreElements();)
      addConstraint((XMLElement)e.nextElement());
  }

  /**
   * Each key sequence of this table must match a sequence in one of the argument's tables,
   * searched linearly; the first miss throws.
   */
  void validateKeyref(XSDIdConstraintTable keyref) throws XSDException
  {
    
    for(Enumeration e = this.idInstances.elements(); 
        e.hasMoreElements();)
    {
      NodeTable nt = (NodeTable)e.nextElement();
      for(int i = 0; i < nt.len; i++)
      {
        boolean found = false;
        for(Enumeration e2 = keyref.idInstances.elements(); 
            e2.hasMoreElements();)
        {
          if (((NodeTable)e2.nextElement()).findKeySeq(
                  nt.keySequences[i]))
          {
            found = true;
            break;
          }
        }
        if (!found)
          throw new XSDException("Key sequence not found in key reference");
      }
    }
  }

  void addConstraint(XMLElement contextElement) throws XSDException
  {
    NodeList nl;
  
    try 
    {
      nl = contextElement.selectNodes(definition.getSelectorExpr());
    }
    catch (XSLException e) 
    { 
      throw new XSDException("XPath error");
    }
      
    // The table comes from addElement, so the context element must be registered first.
    NodeTable nt = (NodeTable)idInstances.get(contextElement);
    int len = nl.getLength();
    for(int i = 0; i < len; i++)
      nt.addKeySequence((XMLElement)nl.item(i));
    idInstances.put(contextElement, nt);
  }

  /**
   * Parallel arrays with one row per selected node and one column per field, starting at 16 rows
   * and doubling.
   */
  class NodeTable
  {
    XMLElement[] targetNodes;
    String      [][]keySequences;
    int size = 16;
    int len  = 0;

    NodeTable()
    {
      keySequences = new String[size][nkeys];
      targetNodes = new XMLElement[size];
    }

    void addKeySequence(XMLElement targetNode) throws XSDException
    {
      ensureCapacity();

      targetNodes[len] = targetNode;
      int constraintType = definition.nodeType;

      for(int i = 0; i < nkeys; i++)
      {
        NodeList nl;
        try
        {
          nl = targetNode.selectNodes(definition.getFieldExpr(i));
        }
        catch (XSLException e)
        {
          throw new XSDException("XPathe error");
        }
  
        switch (nl.getLength())
        {
          // A missing field skips the node without counting it, so its partly filled row is
          // overwritten by the next node.
          case 0:
            // a missing field is only an error for a key constraint
            if (constraintType == 23)
              throw new XSDException("empty key");
            return;
          case 1:
            // Interned so equalKeySeq can compare values by reference.
            keySequences[len][i] = ((XMLNode)nl.item(0)).getText().intern();
            break;
          default:
            throw new XSDException("constraint is not unique");
        }
      }

      // key references may repeat, other constraints must be unique
      if (constraintType != 24)
      {
        // Each new sequence is compared with every earlier one.
        for(int i = 0; i < len; i++)
        {
          if (equalKeySeq(i, len))
            throw new XSDException("duplicate keys");
        }
      }
      len++;
    }

    boolean equalKeySeq(int elemNum, int keySeqNum)
    {
      for(int i = 0; i < nkeys; i++)
      {
        if (keySequences[elemNum][i] != keySequences[keySeqNum][i])
          return false;
      }
      return true;
    }

    boolean findKeySeq(String keys[])
    {
      for(int i = 0; i < this.len; i++)
      {
        boolean match = true;
        for(int j = 0; j < nkeys; j++)
        {
          // Both sides are interned so the reference test compares string contents.
          if (keys[j].intern() != this.keySequences[i][j].intern())
          {
            match = false;
            break;
          }
        }
        if (match) return true;
      }
      return false;
    }

    /**
     * Doubles both arrays when full; the existing rows are carried over by reference and the new
     * rows are fresh.
     */
    void ensureCapacity()
    {
      if (len >= size)
      {
        XMLElement[] oldTargetNodes = targetNodes;
        String[][] oldKeySequences  = keySequences;

        targetNodes = new XMLElement[size*2];
        keySequences = new String[size*2][nkeys];

        System.arraycopy(oldTargetNodes, 0, targetNodes, 0, size);
        System.arraycopy(oldKeySequences, 0, keySequences, 0, size);
        size *= 2;
      }
    }
  }

}
