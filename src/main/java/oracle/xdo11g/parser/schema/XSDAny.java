/*
 * Represents a schema wildcard and decides which namespaces it admits. The namespace field can
 * hold one of the keyword strings, or a list marker whose entries sit in nsList. After resolution
 * it can also hold a single namespace, which isMatched treats as the excluded one. Loading calls
 * setNamespace and setProcessContents, then postProcess or resolveTargetNS replaces
 * target-namespace keywords with the schema's target namespace. Attribute groups then combine
 * wildcards with intersectWith, unionWith and isSubSet, and validation goes through
 * getMatchingAttr and getMatchingNode. Keyword checks use ==, so the fields must hold interned
 * strings or literals.
 */
package oracle.xdo11g.parser.schema;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.QxNameHash;

public class XSDAny extends XSDNode
  implements XSDParticleNode, Cloneable
{
  int minOccurs;
  int maxOccurs;
  String processContents;
  String namespace;
  /**
   * Keys equal values, and an entry counts as present when get returns non-null. ##local is stored
   * under the no-namespace key.
   */
  HashMap nsList;
  static final QName ANY_NAME = QxNameHash.create("", "*", "", "*");

  XSDAny()
  {
    this(0);
  }

  /**
   * A nodeType of 0 gives the one-occurrence defaults and makes getMatchingNode look up elements.
   * Any other value gives minOccurs 0, a large maxOccurs and attribute lookup.
   */
  XSDAny(int nodeType)
  {
    this.name = ":any";
    this.nodeType = nodeType;
    this.processContents = "strict";
    this.namespace = "##any";
    if (nodeType == 0)
    {
      this.minOccurs = 1;
      this.maxOccurs = 1;
    }
    else
    {
      this.minOccurs = 0;
      this.maxOccurs = 2147483640;
    }
  }

  /**
   * Rewrites target-namespace keywords in place and returns the namespace list, or null when there
   * is none. ##other is replaced by the target namespace itself. In a list, a ##targetNamespace
   * key is swapped for the real target namespace, e.g. {##targetNamespace, urn:b} with target
   * urn:a becomes {urn:a, urn:b}.
   */
  HashMap resolveTargetNS()
  {
    String targetNS = getTargetNS();
    if (this.namespace == "##other")
    {
      this.namespace = targetNS;
      return null;
    }
    if (this.namespace == "##targetNamespace")
      this.namespace = targetNS;
    if (this.nsList == null)
      return null;
    if (this.nsList.get("##targetNamespace") == null) {
      return this.nsList;
    }
    this.nsList.put(targetNS, targetNS);
    this.nsList.remove("##targetNamespace");
    return this.nsList;
  }

  /**
   * ##any contains everything, and equal non-list values match. Against a differing non-list
   * anyNode the result is false. When anyNode is a list, a list here must hold every one of its
   * keys, while a single value here gives true only if that value is absent from anyNode's list.
   */
  boolean isSubSet(XSDAny anyNode)
  {
    if (this.namespace == "##any") {
      return true;
    }
    if ((this.namespace != "##list") && (this.namespace == anyNode.namespace)) {
      return true;
    }

    if (anyNode.namespace != "##list") {
      return false;
    }

    HashMap nslist = anyNode.nsList;

    if ((this.namespace == "##list") || (nslist.get(this.namespace) != null)) {
      if (this.namespace != "##list") {
        return false;
      }
      for (Iterator iter = nslist.keySet().iterator(); iter.hasNext(); ) {
        String str = (String)iter.next();

        if (this.nsList.get(str) == null) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Narrows this wildcard in place to what both sides admit and returns it, after resolving
   * anyNode. ##any on either side yields the other side's constraint, with the list cloned so
   * later edits leave anyNode alone. A single value meeting a list becomes that list minus the
   * value, e.g. urn:a with {urn:a, urn:b} gives {urn:b}. A list meeting a single value drops that
   * value, and two lists keep only their shared keys.
   */
  XSDAny intersectWith(XSDAny anyNode)
  {
    HashMap anyList = anyNode.resolveTargetNS();

    if (anyNode.namespace == "##any") {
      return this;
    }
    if (this.namespace == "##any") {
      this.namespace = anyNode.namespace;
      if (anyList != null) {
        this.nsList = ((HashMap)anyList.clone());
      }
      return this;
    }

    if ((this.namespace != "##list") && (anyList != null)) {
      this.nsList = ((HashMap)anyList.clone());
      this.nsList.remove(this.namespace);
      this.namespace = "##list";
      return this;
    }

    if ((anyNode.namespace != "##list") && (this.nsList != null)) {
      this.nsList.remove(anyNode.namespace);
    }
    else if ((anyList != null) && (this.nsList != null)) {
      for (Iterator iter = this.nsList.keySet().iterator(); iter.hasNext(); ) {
        String key = (String)iter.next();
        if (anyList.get(key) == null)
          iter.remove();
      }
    }
    return this;
  }

  /**
   * A copy with its own namespace list, for a group that narrows or widens a wildcard it takes
   * from another group.
   */
  XSDAny copy()
  {
    try {
      XSDAny any = (XSDAny)super.clone();
      // super.clone is shallow, so the map is cloned separately; otherwise intersectWith or
      // unionWith on the copy would edit the source group's list.
      if (this.nsList != null)
        any.nsList = (HashMap)this.nsList.clone();
      return any;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  /**
   * Widens this wildcard in place to what either side admits and returns it, after resolving
   * anyNode. Two differing single values become ##any, and so does a single value that appears in
   * the other side's list. When this is a list and anyNode a single value, the result is ##any if
   * the value is listed, otherwise that single value. Two lists are merged, e.g. {urn:a} and
   * {urn:b} give {urn:a, urn:b}.
   */
  XSDAny unionWith(XSDAny anyNode)
  {
    HashMap anyList = anyNode.resolveTargetNS();

    if (this.namespace == "##any") {
      return this;
    }
    if (anyNode.namespace == "##any") {
      this.namespace = "##any";
      this.nsList = null;
      return this;
    }
    if (this.namespace != "##list")
    {
      if (anyNode.namespace != "##list")
      {
        if (!this.namespace.equals(anyNode.namespace))
          this.namespace = "##any";
        return this;
      }
      if (anyList.get(this.namespace) != null)
        this.namespace = "##any";
      return this;
    }

    if (anyNode.namespace != "##list") {
      if (this.nsList.get(anyNode.namespace) != null)
        this.namespace = "##any";
      else {
        this.namespace = anyNode.namespace;
      }
      this.nsList = null;
    }
    else if ((anyList != null) && (this.nsList != null)) {
      for (Iterator iter = anyList.keySet().iterator(); iter.hasNext(); ) {
        String key = (String)iter.next();

        this.nsList.put(key, key);
      }
    }
    return this;
  }

  XSDNode getMatchingAttr(XMLSchema schema, String namespace, String local) {
    if (isMatched(namespace))
    {
      return getMatchingNode(schema, namespace, local);
    }
    return null;
  }
  /**
   * A single stored value stands for an excluded namespace: any non-empty namespace that differs
   * from it matches. For example, a stored urn:a admits urn:b but not urn:a or no namespace. In
   * every other case a listed key is required, and a missing list means no match.
   */
  boolean isMatched(String namespace) {
    if (this.namespace == "##any") {
      return true;
    }
    if ((this.namespace != "##list") && (!namespace.equals("")) && 
      (!namespace.equals(this.namespace))) {
      return true;
    }

    if (this.nsList != null) {
      return this.nsList.get(namespace) != null;
    }
    return false;
  }

  /**
   * skip returns FAKE_NODE without any lookup, and lax returns FAKE_NODE when no declaration is
   * found. strict returns the declaration or null.
   */
  XSDNode getMatchingNode(XMLSchema schema, String namespace, String local) {
    Object decl = null;

    if (this.processContents == "skip")
      return XSDNode.FAKE_NODE;
    if (this.nodeType == 0) {
      decl = schema.getElement(namespace, local);
    }
    else
    {
      decl = schema.getAttribute(namespace, local);
    }

    if ((this.processContents == "lax") && (decl == null)) {
      return XSDNode.FAKE_NODE;
    }
    return (XSDNode)decl;
  }

  /**
   * Interning lets the == checks here and in getMatchingNode compare by identity. Anything other
   * than the three keywords throws.
   */
  void setProcessContents(String processContents) throws XSDException {
    processContents = processContents.intern();
    if ((processContents != "skip") && (processContents != "lax") && 
      (processContents != "strict")) {
      throw new XSDException();
    }
    this.processContents = processContents;
  }

  public String getProcessContents() {
    return this.processContents;
  }
  public boolean isEmptiable() {
    return this.minOccurs == 0;
  }
  public String getNamespaceNotAllowed() {
    if ((this.namespace == "##list") || (this.namespace == "##any")) {
      return null;
    }
    return this.namespace;
  }
  public boolean isAnyNamespaceAllowed() {
    return (this.namespace == "##any");
  }
  /**
   * Returns null unless the wildcard is a list. The list is resolved first, so no
   * ##targetNamespace key is reported, and the order follows the HashMap's iteration.
   */
  public String[] getNamespaceAllowed() {
    String[] allowed = null;
    if (this.namespace == "##list") {
      resolveTargetNS();
      int i = 0;
      allowed = new String[this.nsList.size()];
      for (Iterator iter = this.nsList.keySet().iterator(); iter.hasNext(); ) {
        allowed[(i++)] = ((String)iter.next());
      }
    }
    return allowed;
  }
  /**
   * A non-list value comes back as a one-element array, whether it is a keyword or a resolved
   * namespace.
   */
  public String[] getNamespaceConstraint() {
    String[] constraints = null;
    if (this.namespace != "##list") {
      constraints = new String[1];
      constraints[0] = this.namespace;
    }
    else {
      resolveTargetNS();
      int i = 0;
      constraints = new String[this.nsList.size()];
      for (Iterator iter = this.nsList.keySet().iterator(); iter.hasNext(); ) {
        constraints[(i++)] = ((String)iter.next());
      }
    }
    return constraints;
  }

  /**
   * ##any and ##other are stored directly. Anything else is split on spaces into nsList, with
   * ##local mapped to the no-namespace key and ##targetNamespace kept until resolution, e.g.
   * "urn:a ##local" gives {urn:a, ""}. A token that is neither a URI nor one of these keywords
   * throws.
   */
  void setNamespace(String nsConstraints) throws XSDException {
    nsConstraints = nsConstraints.intern();
    if ((nsConstraints == "##any") || (nsConstraints == "##other")) {
      this.namespace = nsConstraints;
      return;
    }

    // space-separated list of URIs, ##targetNamespace or ##local
    String uri = null;
    this.namespace = "##list";
    this.nsList = new HashMap(10);
    int n = nsConstraints.length();
    char[] token = nsConstraints.toCharArray();
    int i = 0;
    int token_start = 0;

    while (i < n) {
      while ((i < n) && (token[i] == ' ')) {
        i++;
      }

      // Trailing spaces end the parse here.
      if (i >= n)
        return;
      token_start = i;
      while ((i < n) && (token[i] != ' ')) {
        i++;
      }
      uri = new String(token, token_start, i - token_start);
      if ((XSDSimpleType.isURI(uri)) || (uri.equals("##targetNamespace"))) {
        this.nsList.put(uri, uri);
      }
      else if (uri.equals("##local")) {
        this.nsList.put("", "");
      }
      else
        throw new XSDException();
    }
  }

  public int getMinOccurs()
  {
    return this.minOccurs;
  }

  public int getMaxOccurs() {
    return this.maxOccurs;
  }

  public void setMinOccurs(int min) {
    this.minOccurs = min;
  }

  public void setMaxOccurs(int max) {
    this.maxOccurs = max;
  }

  void print(int indent) {
    printSTag(indent);

    System.out.println(indent(indent) + "minOccurs = " + this.minOccurs);
    System.out.println(indent(indent) + "maxOccurs = " + this.maxOccurs);
    if (this.processContents != null) {
      System.out.println(indent(indent) + "processContents = " + 
        this.processContents);
    }
    if (this.namespace != null) {
      System.out.print(indent(indent) + "namespace = ");
      if (this.namespace == "##list") {
        for (Iterator iter = this.nsList.keySet().iterator(); iter.hasNext(); ) {
          String nsc = (String)iter.next();
          System.out.print(nsc + " ");
        }
        System.out.println();
      }
      else {
        System.out.println(this.namespace);
      }
    }super.printEmptySTag(indent);
  }
  void printSTag(int indent) {
    System.out.print(indent(indent));
    System.out.print("<");
    print();
    System.out.println();

    if (this.id != null)
      System.out.println(indent(indent) + "id = " + this.id);
  }
  /**
   * Records index + 1 in the path slot that matches this node's position in nodes, then appends
   * the node; always returns true.
   */
  boolean buildPathTable(FastVector nodes, byte[] path, int index) {
    path[nodes.size()] = (byte)(index + 1);
    nodes.addElement(this);
    return true;
  }
  void buildPaths(HashMap table, int index) {
    XSDElement.addPath(table, this, index);
  }
  /**
   * Performs the same target-namespace substitution as resolveTargetNS and returns 1.
   */
  int postProcess(FastVector substElements, Hashtable table) throws Exception {
    this.isClean = false;

    if (this.namespace == "##other")
      this.namespace = getTargetNS();
    else if ((this.nsList != null) && 
      (this.nsList.get("##targetNamespace") != null)) {
      this.nsList.remove("##targetNamespace");
      String targetNs = getTargetNS();
      this.nsList.put(targetNs, targetNs);
    }

    return 1;
  }

  /**
   * Every wildcard reports one shared QName built from the * local name and namespace.
   */
  public QName getQName() {
    return ANY_NAME;
  }

  public String getName()
  {
    return null;
  }
}
