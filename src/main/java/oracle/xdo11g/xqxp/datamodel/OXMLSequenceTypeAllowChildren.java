package oracle.xdo11g.xqxp.datamodel;

/*
 * Sequence type for DOM Document used in query processor
 *
 */
class OXMLSequenceTypeAllowChildren extends OXMLSequenceType {
  /**
   * Both fields are choice types, so adding a choice child flattens it into them.
   */
  private FSChoiceType attrType, childrenType;

  OXMLSequenceTypeAllowChildren() {
    this.attrType = new FSChoiceType();
    this.childrenType = new FSChoiceType();
  }

  OXMLSequenceTypeAllowChildren(FSType t1, FSType t2) {
    // Throws ClassCastException unless both arguments are choice types, including their
    // subclasses.
    this.attrType = (FSChoiceType)t1;
    this.childrenType = (FSChoiceType)t2;
  }

  /**
   * Get type info of attributes
   * @return attribute type
   */
  public FSType getAttributeType() {
    return attrType;
  }

  /**
   * Get type info of children
   * @return children type
   */
  public FSType getChildrenType() {
    return childrenType;
  }

  /**
   * Add type info of attributes, literal version
   *
   * @param type type to be added
   * @param addFlag flag indicates if add or remove
   */
  public void addAttributeType(FSType type, boolean addFlag) {
    if (addFlag) {
      attrType.addType(type);
    } else {
      // Removal goes through the utility class instead of the type's own list.
      FSTypeUtil.stripType(type, attrType);
    }
  }

  /**
   * Add type info of children, literal version
   *
   * @param type type to be added
   * @param addFlag flag indicates if add or remove
   */
  public void addChildrenType(FSType type, boolean addFlag) {
    if (addFlag) {
      childrenType.addType(type);
    } else {
      FSTypeUtil.stripType(type, childrenType);
    }
  }

  protected int isOfStaticTypeIgnoreOccurence(OXMLSequenceType otherType) {
    if (this == otherType) {
      // 0 means match and 1 means no match in this method's results.
      return 0;
    }

    // 9: document node
    if (!otherType.isNodeType(9)) {
      // Targets that are not document nodes use the general rule.
      return super.isOfStaticTypeIgnoreOccurence(otherType);
    }
    
    if (!this.isNodeType(9)) {
      return 1;
    }
    
    // Any document target that does not constrain its content element is matched by every document
    // type.
    if (otherType.getNodeType() != XMLItemConstants.DOCUMENT_ELEMENT_NODE) {
      return 0;
    }

    if (childrenType.isEmpty()) {
      // A document with no known children cannot match a required content element.
      return 1;
    }

    OXMLSequenceType child = null;
    // The target's content element is rebuilt with a fixed occurrence so that only the name and
    // type are compared.
    OXMLSequenceType otherChild = OXMLSequenceType.createNodeType(
      otherType.nodeName, otherType.typeName, 1, otherType.nillable, 
      1);

    // The shared iterator is reset before use, since an earlier loop may have stopped midway.
    childrenType.reset(); 
    if (childrenType.hasNextType()) { 
      child = childrenType.getNextType();
    }

    // A match is decided only when exactly one child type is known; zero or several children give
    // no match.
    if (child != null && !childrenType.hasNextType()) {
      return child.isOfStaticTypeIgnoreOccurence(otherChild);
    } else {
      return 1;
      // TODO: this is approximative since we did not check
      // if some attribute types are equal (if applicable)
      // To keep our current approach, implement a potential better
      // more exact way would be wrong. Provide something similar to
      // calculatePrime() may help. 
    }
  }
}
