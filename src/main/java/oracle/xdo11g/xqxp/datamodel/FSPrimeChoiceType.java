package oracle.xdo11g.xqxp.datamodel;

import java.util.ArrayList;

/**
 * <code>FSPrimeChoiceType</code> represents occurrence type
 * of type <code>(e1|e2|...)</code>, containing 
 * kind_test/atomic_type instead of item_type_with_occurrence.
 */
public class FSPrimeChoiceType extends FSChoiceType {
  /**
   * Construct an empty <code>FSPrimeChoiceType</code>
   */
  public FSPrimeChoiceType() {
  }

  /**
   * Construct an empty <code>FSPrimeChoiceType</code> with 
   * initial capacity <code>capacity</code>
   * @param capacity <code>int</code>
   */ 
  public FSPrimeChoiceType(int capacity) {
    super(capacity);
  }

  /**
   * Construct a <code>FSPrimeChoiceType</code> from given
   * list.
   * @param list
   */
  public FSPrimeChoiceType(ArrayList list) {
    super(list);
  }

  /**
   * Set the quantifier for this Sequencetype
   * @param q quantifier to be set
   */
  public void setQuantifier(int q) {
    // The quantifier is set from outside rather than derived from the alternatives.
    quantifier = q;
  }

  /**
   * {@inheritDoc FSType#prime()}
   */  
  public FSType prime() {
    return this;
  }
  
  /**
   * {@inheritDoc FSType#quantifier()}
   */  
  public int quantifier() {
    // Returns the stored value as is, which may still be UNKNOWN_QUANTIFIER.
    return quantifier;
  }

  /**
   * {@inheritDoc FSType#calculatePrime(FSPrimeChoiceType)}
   */  
  public void calculatePrime(FSPrimeChoiceType newPrime) {
    // do nothing, since this is a prime choice type
  }

  /**
   * {@inheritDoc FSType#getKind()}
   */  
  public int getKind() {
    return PRIME_CHOICE_TYPE;
  }

  /**
   * {@inheritDoc FSType#toString(StringBuffer)}
   */
  public void toString(StringBuffer sb) {
    // The alternatives are printed without their own occurrence, then the quantifier of the whole
    // choice is appended once.
    if (types != null) {
      int size = types.size();
      if (size <= 0) {
        return;
      }

      sb.append('(');
      ((OXMLSequenceType)types.get(0)).toString(sb, false);

      for (int i = 1; i < size; i++) {
        sb.append("| ");
        ((OXMLSequenceType)types.get(i)).toString(sb, false);
      }

      sb.append(") ");
    }

    FSTypeUtil.appendQuanString(quantifier(), sb);
  }

  /**
   * {@inheritDoc FSType#instanceOf(FSType)}
   */  
  public int instanceOf(FSType target) {
    return isOfType(target);
  }

  /**
   * Every member is an item type, so there is no nested descent as in the base iterator.
   */
  protected boolean hasNextType() {
    if (types == null) {
      return false;
    }

    if (currPos >= types.size()) {
      this.reset();
      return false;
    }

    return true;
  }

  protected OXMLSequenceType getNextType() {
    OXMLSequenceType t = (OXMLSequenceType) types.get(currPos++);
    // Each alternative takes the choice's quantifier; for example, with (a|b)* a plain a is
    // returned as a*.
    if (quantifier == t.quantifier() || quantifier == UNKNOWN_QUANTIFIER) {
      return t;
    } else {
      return OXMLSequenceType.createSequenceType(t, quantifier);
    }
  }

  /**
   * There is no nested cursor to clear here, so only the position is reset.
   */
  protected void reset() {
    currPos = 0;
  }
}
