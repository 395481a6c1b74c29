package oracle.xdo11g.parser.schema;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.xdo11g.util.FastVector;

/**
 * Representing a XML Schema content.
 * <P>Each &lt;xsd:schema&gt; element in a Schema file is mapped to an XMLSchemaNode.</P>
 * <P>
 * All different types of Type Definitions are mapped into a hash table keyed by
 * typeDefinitionSet.
 *</P>
 * @see XMLSchema
 */
public class XMLSchemaNode extends XSDNode {

  /**
   * Table of different Type Definitions. Holding XSDSimpeType and XSDComplexType
   * objects.
   */
  HashMap typeDefinitionSet;

  /** Table of all elements. Saving their references. */
  HashMap elemSet;

  /** Table of all groups. */
  HashMap groupSet;

  /** Table of all attributes. */
  HashMap attributeSet;

  /** Table of all attributeGroup. */
  HashMap attrGroupSet;

  /** Table of all Notations. */
  HashMap notationSet;

  /** Value of the @schemaLocation attribute in the &lt;schema&gt; element. */
  String schemaLocation;

  /**
   * Default Constructor that creates an XMLSchemaNode with the default capacity.
   */
  public XMLSchemaNode() {
    init(10);
  }

  /**
   * Constructor that creates an empty XMLSchemaNode with specified capacity.
   * @param capacity Specifies the capacity of the XMLSchemaNode.
   */
  XMLSchemaNode(int capacity) {
    init(capacity);
  }

  /**
   * Does post process on a schema.
   *
   * @param context work list of elements whose types still need post processing.
   * @param refSet reference set
   * @exception Exception it occurs if post process fails.
   */
  void postProcessSchema(FastVector context, Hashtable refSet)
    throws Exception {
    XSDComplexType ct = null;
    XSDElement elm = null;

    // Global elements are processed first; their processing can push elements onto context, which
    // the loop below drains.
    for (Iterator it = elemSet.values().iterator(); it.hasNext(); ) {
      elm = (XSDElement)it.next();
      elm.postProcess(context, refSet);
    }

    XSDNode node = null;
    for (Iterator it = typeDefinitionSet.values().iterator(); it.hasNext(); ) {
      node = (XSDNode)it.next();

      // Every entry in typeDefinitionSet is either a complex or a simple type; anything else makes
      // the cast below throw.
      if (node instanceof XSDComplexType) {
        ct = (XSDComplexType)node;
        ct.postProcess(context, refSet);
      } else {
        XSDSimpleType st = (XSDSimpleType)node;
        st.parseDerivation();
      }
    }

    // Runs until the work list is empty, which covers elements added by the post processing in
    // this loop too.
    while (context.size() > 0) {
      elm = (XSDElement)context.popElement();
      node = elm.getType();

      // Elements whose type is simple need no further work here.
      if (node instanceof XSDComplexType) {
        ct = (XSDComplexType)node;
        ct.postProcess(context, refSet);
      }
    }
  }

  /** Builds the schema path table. */
  void buildSchemaPathTable()
    throws Exception {
    // Path tables start from each global element and from each named complex type's group, with
    // null parents and depth 0.
    for (Iterator it = elemSet.values().iterator(); it.hasNext(); ) {
      XSDElement elm = (XSDElement)it.next();
      elm.buildPathTable(null, null, 0);
    }

    XSDNode node = null;
    for (Iterator it = typeDefinitionSet.values().iterator(); it.hasNext(); ) {
      node = (XSDNode)it.next();

      if (node instanceof XSDComplexType) {
        XSDComplexType ct = (XSDComplexType)node;
        XSDGroup group = ct.getGroup();
        // Assumes every complex type has a group; a null group throws here.
        group.buildPathTable(null, null, 0);
      }
    }
  }

  /** Returns a table which holds a set of XSDType definition. */
  public Hashtable getTypeDefinitionTable() {
    // A copy; changes to it do not reach this node.
    return new Hashtable(typeDefinitionSet);
  }

  /** Returns a table which holds a set of XSDSimpleType definition associated with typeName. */
  public Hashtable getSimpleTypeTable() {
    Hashtable table = new Hashtable();

    XSDNode tmpNode = null;

    // Keyed by type name, so the result has at most one entry per name, as in typeDefinitionSet.
    for (Iterator it = typeDefinitionSet.values().iterator(); it.hasNext(); ) {
      tmpNode = (XSDNode)it.next();

      // 2 -- simpleType
      if (tmpNode.isNodeType(2)) {
        table.put(tmpNode.getName(), tmpNode);
      }
    }

    return table;
  }

  /** Returns a table which holds a set of XSDComplexType definition associated with typeName. */
  public Hashtable getComplexTypeTable() {
    Hashtable table = new Hashtable();

    XSDNode tmpNode = null;

    for (Iterator it = typeDefinitionSet.values().iterator(); it.hasNext(); ) {
      tmpNode = (XSDNode)it.next();

      // 1 -- complexType
      if (tmpNode.isNodeType(1)) {
        table.put(tmpNode.getName(), tmpNode);
      }
    }

    return table;
  }

  /**
   * Sets target namespace for the schemaNode.
   * @param targetNS the target namespace
   */
  void setTargetNS(String targetNS) {
    // Interned so that == comparisons against the built-in namespace literal hold.
    this.targetNS = targetNS.intern();
  }

  /**
   * Gets the target namespace associated with the XMLSchemaNode.
   *
   * @return target namespace used with the XMLSchemaNode.
   */
  public String getTargetNS() {
    return this.targetNS;
  }

  /**
   * Adds a component (Element, Type, ... etc) into the given XMLSchemaNode.
   */
  boolean addComponent(XSDNode node) {
    // The component takes this node's parent link and namespace, overwriting any it had.
    node.parent = this;
    node.targetNS = this.targetNS;

    boolean retVal = false;

    // Returns true when a component of the same kind and name existed; in every case except
    // built-in types the new one replaces it.
    switch (node.nodeType) {
    case 1: // complexType
    case 2: // simpleType
      // Simple and complex types share one table, so a simple type and a complex type of the same
      // name collide.
      if (typeDefinitionSet.containsKey(node.name)) {
        retVal = true;

        // don't override XMLSchema nodes
        if (this.targetNS == "http://www.w3.org/2001/XMLSchema") {
          break;
        }
      }

      typeDefinitionSet.put(node.name, node);

      break;

    case 3: // element declaration
      if (elemSet.containsKey(node.name)) {
        retVal = true;
      }

      elemSet.put(node.name, node);
      break;

    case 4: // attribute declaration
      if (attributeSet.containsKey(node.name)) {
        retVal = true;
      }

      attributeSet.put(node.name, node);
      break;

    case 5: // group
      if (groupSet.containsKey(node.name)) {
        retVal = true;
      }

      groupSet.put(node.name, node);
      break;

    case 6: // attribute group
      if (attrGroupSet.containsKey(node.name)) {
        retVal = true;
      }

      attrGroupSet.put(node.name, node);
      break;

    case 25: // notation declaration
      if (notationSet.containsKey(node.name)) {
        retVal = true;
      }

      notationSet.put(node.name, node);
      break;
    }

    // don't override XMLSchema types
    if (this.targetNS == "http://www.w3.org/2001/XMLSchema") {
      retVal = false;
    }

    return retVal;
  }

  /**
   * Gets a Component(Element,Type,... etc) with the specified name and node type in
   * the given XMLSchemaNode.
   */
  XSDNode getComponent(String componentName, int nodeType) {
    XSDNode retNode = null;

    // Node type codes: 1 complexType, 2 simpleType, 3 element, 4 attribute, 5 group, 6 attribute
    // group, 25 notation; any other code gives null.
    switch (nodeType) {
    case 1:
    case 2: {
      retNode = (XSDNode)typeDefinitionSet.get(componentName);

      if (retNode != null) {
        // Types share one table, so the stored node is returned only if its kind matches the one
        // asked for.
        if (retNode.isNodeType(nodeType)) {
          return retNode;
        } else {
          return null;
        }
      } else {
        return null;
      }
    }

    case 3:
      retNode = (XSDNode)elemSet.get(componentName);
      break;

    case 4:
      retNode = (XSDNode)attributeSet.get(componentName);
      break;

    case 5:
      retNode = (XSDNode)groupSet.get(componentName);
      break;

    case 6:
      retNode = (XSDNode)attrGroupSet.get(componentName);
      break;

    case 25:
      retNode = (XSDNode)notationSet.get(componentName);
      break;

    default: // Illegal node type specified
      return null;
    }

    return retNode;
  }

  /**
   * Removes a Component(Element,Type,... etc) with the specified name and node type in
   * the given XMLSchemaNode.
   */
  XSDNode removeComponent(String componentName, int nodeType) {
    XSDNode retNode = null;

    switch (nodeType) {
    case 1:
    case 2: {
      // The entry is removed even when its kind does not match nodeType; null is then returned
      // while the type is gone.
      retNode = (XSDNode)typeDefinitionSet.remove(componentName);

      if (retNode != null) {
        if (retNode.isNodeType(nodeType)) {
          return retNode;
        } else {
          return null;
        }
      } else {
        return null;
      }
    }

    case 3:
      retNode = (XSDNode)elemSet.remove(componentName);
      break;

    case 4:
      retNode = (XSDNode)attributeSet.remove(componentName);
      break;

    case 5:
      retNode = (XSDNode)groupSet.remove(componentName);
      break;

    case 6:
      retNode = (XSDNode)attrGroupSet.remove(componentName);
      break;

    case 25:
      retNode = (XSDNode)notationSet.remove(componentName);
      break;

    default: // Illegal node type specified
      return null;
    }

    return retNode;
  }

  /**
   * Gets a XSDNode Node object with the specified XSDNode name.
   *
   * @param typeName The type name.
   * @param nodeType The expected node type.
   * @return A XSDNode node object associated with typeName, or null if none
   * of the given node type is found.
   */
  XSDNode getType(String typeName, int nodeType) {
    XSDNode retNode = null;

    // Interned to match the interned names used as keys elsewhere; a null typeName throws.
    typeName = typeName.intern();

    retNode = (XSDNode)typeDefinitionSet.get(typeName);

    if (retNode != null) {
      if (retNode.isNodeType(nodeType)) {
        return retNode;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Gets a XSDNode Node object with the specified XSDNode name.
   *
   * @param typeName The type name.
   * @return A XSDNode node object associated with typeName.
   */
  XSDNode getType(String typeName) {
    typeName = typeName.intern();

    return (XSDNode)typeDefinitionSet.get(typeName);
  }

  /**
   * Gets an XSDElement Node found with the specified name in this XML schema.
   *
   * @param elementName name of the element to be found.
   * @return XSDElement Node if one is found with the specified name
   * otherwise null is returned.
   */
  public XSDElement getElement(String elementName) {
    return (XSDElement)elemSet.get(elementName);
  }

  /**
   * Gets an XSDAttribute Node found with the specified name in this XML schema.
   *
   * @param attributeName name of the XSDAttribute to be found.
   * @return XSDAttribute object if one is found with the specified name
   * otherwise null is returned.
   */
  XSDAttribute getAttribute(String attributeName) {
    return (XSDAttribute)attributeSet.get(attributeName);
  }

  /**
   * Gets an XSDAttrGroup Node found with the specified name in this XML schema.
   *
   * @param attrGroupName name of the XSDAttrGroup to be found.
   * @return XSDAttrGroup object if one is found with the specified name
   * otherwise null is returned.
   */
  XSDAttrGroup getAttrGroup(String attrGroupName) {
    return (XSDAttrGroup)attrGroupSet.get(attrGroupName);
  }

  /** Get the number of global elements in the XML Schema Node. */
  int getElementSetSize() {
    return elemSet.size();
  }

  /** Get the number of global attributes in the XML Schema Node. */
  int getAttributeSetSize() {
    return attributeSet.size();
  }

  /**
   * Returns the number of global notation declaration in the XML Schema.
   */
  public int getNotationSetSize() {
    return notationSet.size();
  }

  /** Get the number of global group definitions in the XML Schema Node. */
  int getGroupSetSize() {
    return groupSet.size();
  }

  /** Returns all elements in the Schema Node. */
  public XSDNode[] getElementSet() {
    XSDNode[] nodes = new XSDNode[elemSet.size()];
    int i = 0;

    for (Iterator it = elemSet.values().iterator(); it.hasNext(); ) {
      nodes[i] = (XSDNode)it.next();
      i++;
    }

    return nodes;
  }

  /** Returns all group definitions in the Schema Node. */
  public XSDNode[] getGroupSet() {
    XSDNode[] nodes = new XSDNode[groupSet.size()];
    int i = 0;

    for (Iterator it = groupSet.values().iterator(); it.hasNext(); ) {
      nodes[i] = (XSDNode)it.next();
      i++;
    }

    return nodes;
  }

  /**
   * Returns all global attribute definitions in the Schema Node.
   * @see XSDElement
   */
  public XSDNode[] getAttributeSet() {
    XSDNode[] nodes = new XSDNode[attributeSet.size()];
    int i = 0;

    for (Iterator it = attributeSet.values().iterator(); it.hasNext(); ) {
      // Each attribute is wrapped in a new XSDElement on every call, so the array does not hold
      // the stored attribute objects.
      nodes[i] = new XSDElement((XSDAttribute)it.next());
      i++;
    }

    return nodes;
  }

  /**
   * Returns all global attribute definitions in the Schema Node.
   */
  public XSDAttribute[] getAttributeDeclarations() {
    XSDAttribute[] attributes = new XSDAttribute[attributeSet.size()];
    int i = 0;

    for (Iterator it = attributeSet.values().iterator(); it.hasNext(); ) {
      attributes[i] = (XSDAttribute)it.next();
      i++;
    }

    return attributes;
  }

  /** Returns all ComplexType definitions in the Schema Node. */
  public XSDNode[] getComplexTypeSet() {
    // Sized for all types, then trimmed to the complex ones below.
    XSDNode[] nodes = new XSDNode[typeDefinitionSet.size()];
    int i = 0;
    XSDNode tmpNode = null;

    for (Iterator it = typeDefinitionSet.values().iterator(); it.hasNext(); ) {
      tmpNode = (XSDNode)it.next();

      if (tmpNode.isNodeType(1)) {
        nodes[i++] = tmpNode;
      }
    }

    XSDNode[] returnNodes = new XSDNode[i];
    System.arraycopy(nodes, 0, returnNodes, 0, i);

    return returnNodes;
  }

  /** Returns all SimpleType definitions in the Schema Node. */
  public XSDNode[] getSimpleTypeSet() {
    XSDNode[] nodes = new XSDNode[typeDefinitionSet.size()];
    int i = 0;
    XSDNode tmpNode = null;

    for (Iterator it = typeDefinitionSet.values().iterator(); it.hasNext(); ) {
      tmpNode = (XSDNode)it.next();

      if (tmpNode.isNodeType(2)) {
        nodes[i++] = tmpNode;
      }
    }

    XSDNode[] returnNodes = new XSDNode[i];
    System.arraycopy(nodes, 0, returnNodes, 0, i);

    return returnNodes;
  }

  /** Initialization method. */
  private void init(int capacity) {
    typeDefinitionSet = new HashMap(capacity);
    groupSet = new HashMap(capacity);
    elemSet = new HashMap(capacity);
    attrGroupSet = new HashMap(capacity);
    attributeSet = new HashMap(capacity);
    notationSet = new HashMap(capacity);
    // New nodes start with the "" no-namespace target until setTargetNS is called.
    targetNS = "";
  }

  /** Prints out the content of the schemaNode. */
  void print() {
    System.out.println(" === Start XMLSchemaNode === ");
    System.out.println("Target NameSpace =" + this.targetNS);
    System.out.println("SchemaLocation =" + schemaLocation);

    Object obj;

    for (Iterator it = typeDefinitionSet.values().iterator(); it.hasNext(); ) {
      obj = it.next();

      // Any type that is not complex is printed as a simple type.
      if (((XSDNode)obj).isNodeType(1)) {
        ((XSDComplexType)obj).print(0);
      } else {
        ((XSDSimpleType)obj).print(0);
      }
    }

    for (Iterator it = elemSet.values().iterator(); it.hasNext(); ) {
      obj = it.next();
      ((XSDElement)obj).print(0);
    }

    for (Iterator it = groupSet.values().iterator(); it.hasNext(); ) {
      obj = it.next();
      ((XSDGroup)obj).print(0);
    }

    for (Iterator it = attributeSet.values().iterator(); it.hasNext(); ) {
      obj = it.next();
      ((XSDAttribute)obj).print(0);
    }

    for (Iterator it = attrGroupSet.values().iterator(); it.hasNext(); ) {
      obj = it.next();
      ((XSDAttrGroup)obj).print(0);
    }

    for (Iterator it = notationSet.values().iterator(); it.hasNext(); ) {
      obj = it.next();
      ((XSDNotation)obj).print(0);
    }

    System.out.println(" === End XMLSchemaNode === ");
  }
}
