package oracle.xdo11g.parser.schema;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.QxName;

/**
 * Main entry point of the OraXSDParser.
 * Representing a XML Schema.
 * <p>
 * Besides XMLSchema itself, it also holds information of the namespaces and
 * schemaLocations used by the schema.
 * @see XMLSchemaNode
 */
public class XMLSchema extends XSDNode {

  /** Table of current known Schema locations or namespaces. */
  private HashMap schemas;

  /** Table of SchemaNode. */
  private HashMap schemaNodeTable;

  /** Table of notations to be checked */
  private HashMap notationTable;

  /**
   * Flag telling if the symbol table has been flattened with all the
   * schema path table built.
   */
  private boolean isPathTableBuilt;

  /** Target namespace of the XMLSchema. */
  String schemaTargetNS;

  /** Namespace for schema schema. */
  private String schemaNS;

  /** XSDBuilder for which this schema table is built. */
  XSDBuilder builder;

  /**
   * Default Constructor creates an empty XMLSchema with the built-in
   * namespace "http://www.w3.org/2001/XMLSchema" added.
   *
   * @exception XSDException Thrown if unable to create the schema.
   */
  public XMLSchema()
    throws XSDException {
    init(100);
  }

  /**
   * Contructor that creates an empty XMLSchema.
   * @param capacity initial size for all table.
   * @throws XSDException if unable to create the schema.
   */
  XMLSchema(int capacity)
    throws XSDException {
    init(capacity);
  }

  /**
   * Returns all the schema URLs in a schema.
   * @return the schema URL.
   */
  public String[] getXMLSchemaURLS() {
    // Sized for every key, then trimmed below, because keys holding a space are skipped here.
    String[] urls = new String[schemas.size()];
    int i = 0;
    for (Iterator it = schemas.keySet().iterator(); it.hasNext(); ) {
      String key = (String)it.next();
      // Keys with a space are the "ns sl" compound keys added by isNewSchemaNS for a second
      // location of a known namespace; only plain keys are returned.
      if (key.indexOf(" ") < 0) {
        urls[i++] = key;
      }
    }
    // Shrinks the array when compound keys were skipped, e.g. 5 keys with 2 compound ones give a
    // 3-element result.
    if (i < urls.length) {
      String[] tmp = urls;
      urls = new String[i];
      System.arraycopy(tmp, 0, urls, 0, i);
    }
    return urls;
  }

  /**
   * Returns a table which holds a set of XMLSchemaNode.
   * @return A Hashtable containing XMLSchemaNode objects.
   */
  public Hashtable getXMLSchemaNodeTable() {
    // Returns a copy, so callers can iterate or modify it without touching this schema's table; a
    // null key or value in the map would make this constructor throw.
    return new Hashtable(schemaNodeTable);
  }

  /**
   * Returns the namespace of schema schema.
   * @return namespace of the schema schema.
   */
  String getSchemaNS() {
    return this.schemaNS;
  }

  /**
   * Checks if it's a new namespace or schemaLocation value contained in the
   * schema, if so registers it.
   *
   * @param ns The namespace value in the schema (or declared xmlns).
   * @param sl The corresponding schemaLocation value.
   * @return boolean value of whether it's a new value.
   */
  boolean isNewSchemaNS(String ns, String sl) {
    // A null location is stored as "", so a later null and a later "" count as the same location.
    if (sl == null) {
      sl = "";
    }

    // The first location seen for a namespace is stored under the namespace itself; later
    // different locations go under "ns sl".
    String schemaLocation = (String)schemas.get(ns);
    if (schemaLocation != null) {
      if (schemaLocation.equals(sl)) {
        return false;
      } else {
        // Example: ns "urn:a" first seen with "a.xsd", then with "b.xsd", adds key "urn:a b.xsd";
        // a third call with "b.xsd" returns false.
        String tmp = ns + " " + sl;
        if (schemas.get(tmp) == null) {
          schemas.put(tmp, sl);
        } else {
          return false;
        }
      }
    } else {
      schemas.put(ns, sl);
    }

    return true;
  }

  /**
   * Returns a XMLSchemaNode with the specified target namespace.
   * @param nameSpace Name of the target namespace.
   */
  public XMLSchemaNode getSchemaByTargetNS(String nameSpace) {
    // A schema without a target namespace is registered under "", so null maps to that entry.
    if (nameSpace == null) {
      nameSpace = "";
    }

    XMLSchemaNode schemaNode = (XMLSchemaNode)schemaNodeTable.get(nameSpace);
    return schemaNode;
  }

  /**
   * Puts a XMLSchemaNode with the specified name and node into this table.
   * @param nameSpace Name of the target namespace.
   * @param schemaNode XMLSchemaNode
   * @return True if a node was already registered for the namespace.
   */
  boolean setXMLSchemaNode(String nameSpace, XMLSchemaNode schemaNode) {
    // The node's namespace is interned here, which lets later code compare it with ==.
    schemaNode.setTargetNS(nameSpace);
    schemaNode.parent = this;

    // A node already registered for the namespace is replaced; the return value only reports that
    // a replacement happened.
    XMLSchemaNode retObj = (XMLSchemaNode)schemaNodeTable.put(nameSpace, schemaNode);
    if (retObj == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Sets the namespace of schema schema.
   * @param ns Namespace of the schema schema.
   */
  void setSchemaNS(String ns) {
    this.schemaNS = ns;
  }

  /**
   * Gets a Component(Element,Type,... etc) with the specified name and node type in
   * the given XMLSchemaNode.
   */
  XSDNode getComponent(String nameSpace, String componentName, int nodeType) {
    XMLSchemaNode schemaNode = getSchemaByTargetNS(nameSpace);

    if (schemaNode == null) { // no such schema node in the mapping
      return null;
    } else { // got the XMLSchemaNode
      return schemaNode.getComponent(componentName, nodeType);
    }
  }

  /**
   * Gets a Type with given namespace and name from the specified XML schema.
   *
   * @param nameSpace Namespace of the given type.
   * @param typeName Local name of the given type.
   * @param nodeType Specify the type of node complexType (= 1)
   * or simpleType (= 2).
   * @return The XSDComplexType or XSDSimpleType Node if located related
   * type exists in the specific namespace, otherwise null is returned.
   */
  public XSDNode getType(String nameSpace, String typeName, int nodeType) {
    // if the namespace is the schema namespace
    // check if this is an urType.
    if (nameSpace.equals(schemaNS)) {
      // Interning lets the literal comparison with == work whatever the caller's String instance.
      if (typeName.intern() == "anyType") {
        return XSDComplexType.urType;
      } else if (typeName.intern() == "anySimpleType") {
        return XSDSimpleType.urType;
      }
    }

    XMLSchemaNode node = getSchemaByTargetNS(nameSpace);

    if (node == null) {
      return null;
    } else {
      return node.getType(typeName, nodeType);
    }
  }

  /**
   * Gets a XSDNode node associated with the given namespace and type name.
   *
   * @param nameSpace namespace of the given type.
   * @param typeName Local name of the given type.
   * @return The XSDNode node if found one, otherwise null is returned.
   */
  public XSDNode getType(String nameSpace, String typeName) {
    // if the namespace is the schema namespace
    // check if this is an urType.
    if (nameSpace.intern() == schemaNS) {
      if (typeName.intern() == "anyType") {
        return XSDComplexType.urType;
      } else if (typeName.intern() == "anySimpleType") {
        return XSDSimpleType.urType;
      }
    }

    XMLSchemaNode node = getSchemaByTargetNS(nameSpace);

    if (node == null) {
      return null;
    } else {
      return node.getType(typeName);
    }
  }

  /**
   * Gets the XSDElement found with the given namespace and name.
   * @param nameSpace namespace of the given XSDElement
   * @param elementName Local name of the given XSDElement
   * @return XSDElement object located if one is found, otherwise null returned.
   */
  public XSDElement getElement(String nameSpace, String elementName) {
    XMLSchemaNode node = getSchemaByTargetNS(nameSpace);

    if (node == null) { // no node found for the namespace
      return null;
    } else {
      return node.getElement(elementName);
    }
  }

  /**
   * Gets the global Attribute given the namespace and name.
   * @param nameSpace namespace of the given XSDAttribute
   * @param attributeName Local name of the given XSDAttribute
   * @return XSDAttribute object located if one is found, otherwise null returned.
   */
  XSDAttribute getAttribute(String nameSpace, String attributeName) {
    XMLSchemaNode node = getSchemaByTargetNS(nameSpace);

    if (node == null) { // no node found for the namespace
      return null;
    } else {
      return node.getAttribute(attributeName);
    }
  }

  /**
   * Merges another XMLSchema with the current XMLSchema.
   *
   * @param another the schema will be merged into current schema.
   */
  void mergeXMLSchema(XMLSchema another) {
    // Iterates a copy, so the other schema's table is not changed; each node is re-parented to
    // this schema and replaces any node already held for the same namespace.
    Hashtable mappingTable = another.getXMLSchemaNodeTable();

    for (Iterator it = mappingTable.values().iterator(); it.hasNext(); ) {
      XMLSchemaNode schemaNode = (XMLSchemaNode)it.next();
      setXMLSchemaNode(schemaNode.getTargetNS(), schemaNode);
    }
  }

  /**
   * Prints out the content of all the XMLSchemaNode (note: the first one
   * (i.e. with namespace "http://www.w3.org/2001/XMLSchema") will not be printed).
   */
  public void printSchema() {
    for (Iterator it = schemaNodeTable.values().iterator(); it.hasNext(); ) {
      XMLSchemaNode node = (XMLSchemaNode)it.next();

      // The == check works because setXMLSchemaNode interns every target namespace and literals
      // are interned.
      if (node.getTargetNS() != "http://www.w3.org/2001/XMLSchema") {
        node.print();
      }
    }
  }

  /**
   * Prints out the content of all the XMLSchemaNode including the built-in
   * XMLSchemaNode for (http://www.w3.org/2001/XMLSchema).
   * @param all If true, print all schema nodes otherwise ignore the built-in
   */
  public void printSchema(boolean all) {
    // Passing false has the same effect as calling printSchema().
    if (all == true) {
      for (Iterator it = schemaNodeTable.values().iterator(); it.hasNext(); ) {
        XMLSchemaNode node = (XMLSchemaNode)it.next();
        node.print();
      }
    } else {
      printSchema();
    }
  }

  /** Returns a list of all the target namespace in this table. */
  public String[] getAllTargetNS() {
    String[] result = new String[schemaNodeTable.size()];
    int i = 0;
    for (Iterator it = schemaNodeTable.keySet().iterator(); it.hasNext(); ) {
      // Keys come out in HashMap order, so the order is not stable between calls or runs.
      result[i] = (String)it.next();
      i++;
    }
    return result;
  }

  /** Returns the target namespace for this schema. */
  public String getSchemaTargetNS() {
    return this.schemaTargetNS;
  }

  /** Post process will be performed on the schema. */
  void postProcessSchema()
    throws Exception {
    // Shared work list across all schema nodes: elements pushed by one node are drained in that
    // node's own loop.
    FastVector context = new FastVector();
    Hashtable refSet = new Hashtable();

    for (Iterator it = schemaNodeTable.values().iterator(); it.hasNext(); ) {
      XMLSchemaNode node = (XMLSchemaNode)it.next();
      node.postProcessSchema(context, refSet);
    }

    // Post processing can change components, so any earlier path table is marked stale and rebuilt
    // on the next buildSchemaPathTable call.
    isPathTableBuilt = false;
  }

  /**
   * Builds the schema path table.
   */
  public synchronized void buildSchemaPathTable()
    throws Exception {
    // already computed
    if (isPathTableBuilt) {
      return;
    }

    for (Iterator it = schemaNodeTable.values().iterator(); it.hasNext(); ) {
      XMLSchemaNode schemaNode = (XMLSchemaNode)it.next();
      schemaNode.buildSchemaPathTable();
    }

    isPathTableBuilt = true;
  }

  /**
   * Checks if the path table is built.
   * @return boolean value
   */
  boolean isPathTableBuilt() {
    return isPathTableBuilt;
  }

  /**
   * Set the XSDBuilder for this XMLSchema
   * is designed to be accessible only by the XSDBuilder itself
   */
  void setBuilder(XSDBuilder builder) {
    this.builder = builder;
  }

  /**
   * Get the XSDBuilder that builds this XMLSchema
   */
  XSDBuilder getBuilder() {
    return this.builder;
  }

  /**
   * Add a notation value to check
   */
  void addNotationValue(QxName value) {
    if (this.notationTable == null) {
      this.notationTable = new HashMap(20);
    }

    // Used as a set; a QxName added twice is kept once, as decided by its equals and hashCode.
    notationTable.put(value, value);
  }

  /**
   * Check if all values in notationTable can be found in the
   * schema. Return the first one not found
   * or null if all values found.
   */
  QxName checkNotation() {
    if (notationTable == null) {
      return null;
    }

    String ns = null;
    XMLSchemaNode schemaNode = null;

    for (Iterator it = notationTable.keySet().iterator(); it.hasNext(); ) {
      QxName qn = (QxName)it.next();
      ns = qn.getNamespaceURI();

      // Same "" convention for no namespace as getSchemaByTargetNS.
      if (ns == null) {
        ns = "";
      }

      schemaNode = (XMLSchemaNode)schemaNodeTable.get(ns);

      // 25 -- notation declaration
      if ((schemaNode == null) ||
              (schemaNode.getComponent(qn.getLocalPart(), 25)) ==
              null) {
        return qn;
      }
    }

    return null;
  }

  /** Initialization method. */
  private void init(int capacity)
    throws XSDException {
    schemaNodeTable = new HashMap(capacity);
    schemas = new HashMap(capacity);

    Hashtable urTypes = XSDSimpleType.getBuiltInDatatypes();
    // The built-in schema node is registered before any user schema, so its namespace entry always
    // exists.
    XMLSchemaNode urSchemaNode = new XMLSchemaNode(50); //default capacity set to be 50
    this.setXMLSchemaNode("http://www.w3.org/2001/XMLSchema", urSchemaNode);

    urSchemaNode.typeDefinitionSet.putAll(urTypes);

    // Called on every XMLSchema construction, not only once.
    XSDComplexType.init();
  }
}
