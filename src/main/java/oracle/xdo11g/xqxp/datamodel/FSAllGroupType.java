package oracle.xdo11g.xqxp.datamodel;

/**
 * <code>FSAllGroupType</code> represents the SequenceType 
 * of type <code>&amp;</code>
 */
public class FSAllGroupType extends FSMultiArgType {
  /**
   * Construct an empty <code>FSAllGroupType</code>
   */
  public FSAllGroupType() {
  }

  /**
   * Construct an empty <code>FSAllGroupType</code> with 
   * initial capacity <code>capacity</code>
   * @param capacity <code>int</code>
   */
  public FSAllGroupType(int capacity) {
    super(capacity);
  }

  /**
   * {@inheritDoc FSType#getKind()}
   */
  public int getKind() {
    // The separator passed below must match this kind, since addType merges only children of the
    // same kind.
    return FSType.ALL_GROUP_TYPE;
  }

  /**
   * {@inheritDoc FSType#toString(StringBuffer)}
   */
  public void toString(StringBuffer sb) {
    toString(sb, '&');
  }

  /**
   * {@inheritDoc FSType#instanceOf(FSType)}
   */
  public int instanceOf(FSType target) {
    // Always goes through the prime, unlike the choice and sequence types, which check their
    // children directly when no mixed types are held.
    return isOfType(target);
  }

  /**
   * {@inheritDoc FSType#isNone()}
   */
  public boolean isNone() {
    // TODO: can be none, e.g., &()
    return false;
  }
}
