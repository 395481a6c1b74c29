/*
 * Holds an attribute group's declared attributes, its nested group nodes and an optional wildcard,
 * and flattens them into a plain attribute list. resolveReference copies a referenced group's
 * contents. resolveGroup then merges nested groups and the base group, combines wildcards, drops
 * prohibited attributes and checks each remaining attribute. Lookups go through item,
 * getAttributeDeclaration and isValidRestriction. nodeVector is a growable array whose live part
 * is its first vectorSize slots.
 */
package oracle.xdo11g.parser.schema;

class XSDAttrGroup extends XSDNode
{
  String refNamespace;
  String refLocalname;
  /**
   * Set to 1 by setRef, and back to 0 once resolveReference copies from a resolved target group.
   */
  int refState;
  XSDNode[] nodeVector;
  int vectorSize = 0;
  XSDAny wildcard;

  /**
   * Set for a group derived from another one; restriction decides whether resolveDerivation adds
   * the base wildcard.
   */
  XSDAttrGroup base;
  boolean restriction;
  boolean resolved;

  XSDAttrGroup(int type)
  {
    this.nodeType = 6;
    this.nodeVector = new XSDNode[10];
    this.refState = 0;
  }
  void setAttribute(XSDNode attr, int pos) {
    this.nodeVector[pos] = attr;
  }
  void setWildcard(XSDAny wildcard) {
    this.wildcard = wildcard;
    if (wildcard.parent == null)
      wildcard.parent = this;
  }
  XSDAny getWildcard() {
    return this.wildcard;
  }
  /**
   * Reuses the caller's array when it is large enough. System.arraycopy throws ArrayStoreException
   * if a live slot is not an XSDAttribute, such as an unresolved nested group.
   */
  XSDAttribute[] copyAttrDefs(XSDAttribute[] arrayObj) {
    if (arrayObj.length < this.vectorSize) {
      arrayObj = new XSDAttribute[this.vectorSize];
    }
    System.arraycopy(this.nodeVector, 0, arrayObj, 0, this.vectorSize);
    return arrayObj;
  }
  void addNode(XSDNode node) {
    ensureCapacity(this.vectorSize + 1);
    this.nodeVector[(this.vectorSize++)] = node;
    if (node.parent == null)
      node.parent = this;
  }

  /**
   * Compares names with equals, unlike item(XSDNode), which relies on interned strings.
   */
  XSDNode getNode(String namespace, String localname)
  {
    XSDNode node = null;
    for (int i = 0; i < this.vectorSize; i++) {
      node = this.nodeVector[i];
      if ((node.getName().equals(localname)) && 
        (node.getTargetNS().equals(namespace)))
        return node;
    }
    return null;
  }

  void setRef(String namespace, String localname) {
    this.refLocalname = localname;
    this.refNamespace = namespace;
    this.refState = 1;
  }
  int getVectorSize() {
    return this.vectorSize;
  }
  /**
   * Checks each attribute here against the same-named one in attrGroup. Its minOccurs may not be
   * lower, its type must derive from the other's, and a fixed value there must be repeated here.
   * An attribute missing from attrGroup needs attrGroup's wildcard to admit its namespace. Every
   * attrGroup attribute with minOccurs above 0 must also exist here. A wildcard here needs one in
   * attrGroup for which isSubSet(this.wildcard) holds.
   */
  boolean isValidRestriction(XSDAttrGroup attrGroup)
  {
    int derived_len = attrGroup.length();

    for (int i = 0; i < length(); i++) {
      XSDAttribute attr = (XSDAttribute)item(i);
      XSDAttribute attr2 = (XSDAttribute)attrGroup.item(attr);

      if (attr2 != null) {
        if (attr2.minOccurs > attr.minOccurs) {
          return false;
        }

        if (!attr.simpleType.isDerivedFrom(attr2.simpleType, XSDComplexType.BFNONE)) {
          return false;
        }
        if ((attr2.fixedVal != null) && (!attr2.fixedVal.equals(attr.fixedVal))) {
          return false;
        }
      }
      else {
        if (attrGroup.wildcard != null) {
          if (!attrGroup.wildcard.isMatched(attr.getTargetNS())) {
            return false;
          }
        }
        else {
          return false;
        }
      }
    }

    for (int i = 0; i < derived_len; i++) {
      XSDAttribute attr = (XSDAttribute)attrGroup.item(i);
      if ((attr.minOccurs > 0) && (item(attr) == null)) {
        return false;
      }
    }
    if ((this.wildcard != null) && 
      ((attrGroup.wildcard == null) || (!attrGroup.wildcard.isSubSet(this.wildcard)))) {
      return false;
    }
    return true;
  }

  /**
   * Copies only when the target group exists and is itself resolved (refState 0); otherwise this
   * group stays at refState 1. Attribute nodes and the wildcard are shared with the target, not
   * duplicated.
   */
  void resolveReference(XMLSchema schema)
    throws XSDException
  {
    XSDAttrGroup attrGroup = (XSDAttrGroup)schema.getComponent(this.refNamespace, 
      this.refLocalname, this.nodeType);

    if ((attrGroup != null) && (attrGroup.refState == 0)) {
      this.name = attrGroup.name;
      this.refState = 0;
      ensureCapacity(attrGroup.vectorSize);
      this.vectorSize = attrGroup.vectorSize;
      System.arraycopy(attrGroup.nodeVector, 0, this.nodeVector, 0, this.vectorSize);

      this.wildcard = attrGroup.wildcard;
    }
  }

  /**
   * The resolved flag is set before any work, so a group reached again through nesting returns at
   * once. The loop stops at the original count, so attributes appended by mergeGroup are not
   * revisited.
   */
  void resolveGroup()
    throws XSDException
  {
    if (this.resolved)
      return;
    this.resolved = true;

    XSDAttribute attr = null;
    XSDAttrGroup attrGroup = null;

    if (this.wildcard != null) {
      this.wildcard.resolveTargetNS();
    }
    int ecount = this.vectorSize;
    for (int i = 0; i < ecount; i++) {
      XSDNode node = this.nodeVector[i];
      if ((node instanceof XSDAttrGroup)) {
        attrGroup = (XSDAttrGroup)node;

        // Resolving the nested group first flattens its own nesting before its attributes are
        // merged here.
        attrGroup.resolveGroup();

        // The nested group's slot is cleared here and removed later by compactNodes.
        this.nodeVector[i] = null;

        mergeGroup(attrGroup, true);

        // The first wildcard is copied because intersectWith edits its receiver, which keeps the
        // nested group's own wildcard unchanged.
        if ((this.wildcard == null) && (attrGroup.wildcard != null))
          this.wildcard = attrGroup.wildcard.copy();
        else if (attrGroup.wildcard != null)
          this.wildcard = this.wildcard.intersectWith(attrGroup.wildcard);
      }
      else {
        // item returns the first slot with this name and namespace, so any other result means an
        // earlier slot already declares it.
        if (item(node) != node) {
          throw new XSDException(24509, node.getName(), node.domNode);
        }
      }
    }

    if (this.base != null) {
      resolveDerivation();
    }

    // Compaction must come before the loop below, which casts every live slot to XSDAttribute.
    compactNodes();

    for (int i = 0; i < this.vectorSize; i++) {
      XSDAttribute attr1 = (XSDAttribute)this.nodeVector[i];
      XSDSimpleType simpleType = (XSDSimpleType)attr1.getType();

      if (simpleType != null) {
        simpleType.parseDerivation();
      }
      attr1.checkConstraints();
    }
  }

  /**
   * Base attributes are merged without the duplicate check, so an attribute declared here keeps
   * its slot and hides the base one of the same name. Only a group that is not a restriction adds
   * the base wildcard, either by union or by taking it over directly.
   */
  private void resolveDerivation()
    throws XSDException
  {
    this.base.resolveGroup();
    mergeGroup(this.base, false);
    if ((this.base.wildcard != null) && (!this.restriction)) {
      if (this.wildcard == null)
        this.wildcard = this.base.wildcard;
      else
        this.wildcard = this.wildcard.unionWith(this.base.wildcard);
    }
  }

  // drops removed slots and prohibited attributes (maxOccurs == 0)
  private void compactNodes()
  {
    // Keeps order; e.g. [a, null, b with maxOccurs 0, c] becomes [a, c] with vectorSize 2.
    int j = 0;
    for (int i = 0; i < this.vectorSize; i++)
      if ((this.nodeVector[i] != null) && 
        (((XSDAttribute)this.nodeVector[i]).maxOccurs != 0))
        this.nodeVector[(j++)] = this.nodeVector[i];
    this.vectorSize = j;
  }

  /**
   * Matches on identity of the name and target namespace strings, so both must be interned. A null
   * argument or null slot never matches.
   */
  private XSDNode item(XSDNode node)
  {
    for (int i = 0; i < this.vectorSize; i++) {
      XSDNode anode = this.nodeVector[i];
      if ((anode != null) && (node != null) && (node.name == anode.name) && 
        (node.getTargetNS() == anode.getTargetNS()))
        return anode;
    }
    return null;
  }

  /**
   * Declared attributes are searched first, using equals. Failing that, the wildcard is asked, and
   * only an XSDAttribute result is returned.
   */
  XSDAttribute getAttributeDeclaration(String namespace, String localname)
  {
    XSDAttribute attr = null;
    for (int i = 0; i < this.vectorSize; i++) {
      attr = (XSDAttribute)this.nodeVector[i];
      if ((localname.equals(attr.name)) && 
        (namespace.equals(attr.getTargetNS()))) {
        return attr;
      }
    }

    if (this.wildcard != null) {
      XMLSchema schema = getOwnerSchema();
      XSDNode node = this.wildcard.getMatchingAttr(schema, namespace, localname);

      if ((node instanceof XSDAttribute))
        return (XSDAttribute)node;
      return null;
    }

    return null;
  }

  /**
   * Appends each source attribute that is not already present. With check true a duplicate throws
   * error 24509; with check false it is skipped.
   */
  void mergeGroup(XSDAttrGroup source, boolean check)
    throws XSDException
  {
    XSDNode tnode = null;

    int len = source.length();
    ensureCapacity(len + this.vectorSize);

    for (int i = 0; i < len; i++) {
      tnode = source.item(i);

      if (item(tnode) == null)
        this.nodeVector[(this.vectorSize++)] = tnode;
      else if (check)
        throw new XSDException(24509, tnode.getName(), tnode.domNode);
    }
  }

  XSDNode item(int index)
  {
    if ((index >= 0) && (index < this.vectorSize)) {
      return this.nodeVector[index];
    }
    return null;
  }

  int length()
  {
    return this.vectorSize;
  }

  /**
   * Doubles the current length until it reaches size, e.g. 10 becomes 40 for size 25. It then
   * copies the live slots into a new array, even when no growth was needed.
   */
  private void ensureCapacity(int size)
  {
    int ecount = this.nodeVector.length;
    while (ecount < size)
      ecount *= 2;
    XSDNode[] temp = this.nodeVector;
    this.nodeVector = new XSDNode[ecount];
    System.arraycopy(temp, 0, this.nodeVector, 0, this.vectorSize);
  }

  /**
   * Prints nothing for an empty group that is not a reference. A reference prints its tag and
   * wildcard but not the attributes it copied.
   */
  void print(int indent)
  {
    boolean isRef = false;
    XSDNode child = null;

    if (this.refLocalname != null) {
      isRef = true;
    }

    if ((isRef) || (this.vectorSize != 0)) {
      printSTag(indent);
      printSTagEnd(indent);

      if (!isRef) {
        for (int i = 0; i < this.vectorSize; i++) {
          child = this.nodeVector[i];
          child.print(indent + 3);
        }
      }

      if (this.wildcard != null) {
        this.wildcard.print(indent + 3);
      }
      printETag(indent);
    }
  }
}
