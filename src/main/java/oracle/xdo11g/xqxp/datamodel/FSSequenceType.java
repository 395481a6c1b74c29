package oracle.xdo11g.xqxp.datamodel;

/**
 * <code>FSSequenceType</code> represents the SequenceType 
 * of type <code>,</code>
 */
public class FSSequenceType extends FSMultiArgType {
  /**
   * Construct an empty <code>FSSequenceType</code>
   */
  public FSSequenceType() {
  }
  
  /**
   * Construct an empty <code>FSSequenceType</code> with
   * initial capacity <code>capacity</code>
   * @param capacity<code>int</code>
   */
  public FSSequenceType(int capacity) {
    super(capacity);
  }
  
  /**
   * {@inheritDoc FSType#getKind()}
   */
  public int getKind() {
    return FSType.SEQUENCE_TYPE;
  }

  /**
   * {@inheritDoc FSType#isNone()}
   */
  public boolean isNone() {
    // A sequence is never none, even with no members, unlike the base class.
    return false;
  }
  
  /**
   * {@inheritDoc FSType#toString(StringBuffer)}
   */
  public void toString(StringBuffer sb) {
    toString(sb, ',');
  }

  /**
   * {@inheritDoc FSType#instanceOf(FSType)}
   */
  public int instanceOf(FSType target) {
    if (mixType) {
      return isOfType(target);
    }

    if (target.getKind() != FSType.ITEM_TYPE_WITH_OCCURRENCE) {
      return FSType.INSTANCE_OF_UNKNOWN;
    }

    // With no members, the sequence matches only a target that allows zero items.
    if (this.isEmpty() || this.isNone()) {
      return FSTypeUtil.quantifierAtLeastOne(target.quantifier()) ?
        FSType.INSTANCE_OF_FALSE : FSType.INSTANCE_OF_TRUE;
    }
      
    int result;
    int size = types.size();
    for (int i = 0; i < size; i++) {
      result = ((OXMLSequenceType)this.types.get(i)).instanceOf(target);
      // The first member that is not true decides the result, whether false or unknown.
      if (result != FSType.INSTANCE_OF_TRUE) {
        return result;
      }
    }
    
    // every contained type is an instance of the target, so the
    // result depends on the quantifiers
    return FSTypeUtil.quantifierLessThan(quantifier(), target.quantifier()) ?
      FSType.INSTANCE_OF_TRUE : FSType.INSTANCE_OF_UNKNOWN;
  }
}
