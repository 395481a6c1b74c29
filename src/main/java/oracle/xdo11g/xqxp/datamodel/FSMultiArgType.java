package oracle.xdo11g.xqxp.datamodel;

import java.util.ArrayList;

/**
 * Base class for occurrence type which takes multiple
 * types inside, e.g., <code>|</code>
 */
public abstract class FSMultiArgType implements FSType {
  /** immediate child types */
  ArrayList types;
  /** prime is always <code>FSPrimeChoiceType</code> */
  FSType prime;
  /** quantifier for this type */
  int quantifier;
  
  // flag for mixed FSType contained inside
  // choice or sequence types 
  boolean mixType;

  /**
   * Construct an empty <code>FSMultiArgType</code>
   */
  public FSMultiArgType() {
    // initial capacity does not have to be large
    this.types = new ArrayList(5);
    // Marks the quantifier as not yet computed, so quantifier() derives it lazily.
    this.quantifier = UNKNOWN_QUANTIFIER;
    mixType = false;
  }

  /**
   * Construct an empty <code>FSMultiArgType</code> with
   * initial capacity <code>capacity</code>
   * @param capacity <code>int</code>
   */
  public FSMultiArgType(int capacity) {
    // A capacity of zero or less leaves types null, and addType will then fail on it.
    if (capacity > 0) {
      this.types = new ArrayList(capacity);
    }
    this.quantifier = UNKNOWN_QUANTIFIER;
    mixType = false;
  }

  /**
   * Add a type to this type; empty and none types are ignored,
   * types of the same kind are merged
   * @param t <code>FSType</code>
   */
  public void addType(FSType t) {
    // Empty and none children add nothing to a sequence or a choice, so they are dropped.
    if (t.isEmpty() || t.isNone()) {
      return;
    }

    // A nested type of the same kind is flattened into this one; for example, adding (b|c) to (a)
    // gives (a|b|c).
    if (t.getKind() == this.getKind()) {
      types.addAll(((FSMultiArgType) t).types);
      ((FSMultiArgType) t).mixType = true;
      mixType = true;
    } else {
      // Any child that is not an item type means the children can no longer be read as plain item
      // types.
      if (t.getKind() != FSType.ITEM_TYPE_WITH_OCCURRENCE) {
        mixType = true;
      }
      types.add(t);
    }
  }

  /**
   * {@inheritDoc FSType#prime()}
   */
  public FSType prime() {
    return prime;
  }

  /**
   * {@inheritDoc FSType#calculatePrime(FSPrimeChoiceType)}
   */
  public void calculatePrime(FSPrimeChoiceType newPrime) {
    int size = types.size();
    for (int i = 0; i < size; i++) {
      FSTypeUtil.addPrime((FSType)types.get(i), newPrime);
    }
  }

  /**
   * Special use for internal expressions. Calculate 
   * a prime for it by stripping off unwanted typed 
   * from <code>stripOffTypes</code>
   * @param stripOffTypes <code>ArrayList</code>
   */
  void calculatePrime(ArrayList stripOffTypes) {
    int size = types.size();
    for (int i = 0; i < size; i++) {
      FSTypeUtil.addPrime((FSType)types.get(i), stripOffTypes);
    }
  }

  /**
   * {@inheritDoc FSType#quantifier()}
   */
  public int quantifier() {
    if (quantifier != UNKNOWN_QUANTIFIER) {
      return quantifier;
    }

    if (types == null || types.size() == 0) {
      return quantifier = ZERO_OR_ONE;
    }

    int occur;
    int size = types.size();
    quantifier = ((FSType)types.get(0)).quantifier();
    for (int i = 1; i < size; i++) {
      occur = ((FSType)types.get(i)).quantifier();
      quantifier = FSTypeUtil.calculateQuantifier(quantifier, occur, 0);
    }
    return quantifier;
  }

  /**
   * Check whether the this is of type 
   * <code>target</code>
   *
   * @return kind of the instance of relation
   */
  protected int isOfType(FSType target) {
    if (target.getKind() != FSType.ITEM_TYPE_WITH_OCCURRENCE) {
      return FSType.INSTANCE_OF_UNKNOWN;
    }

    // The prime is built once on first use and then cached in the prime field.
    FSType p = this.prime();
    if (p == null) {
      p = new FSPrimeChoiceType();
      this.calculatePrime((FSPrimeChoiceType) p);
      this.prime = p;
    }

    // Guards the case where the computed prime is a single item type rather than a choice.
    if (p.getKind() == FSType.ITEM_TYPE_WITH_OCCURRENCE) {
      return p.instanceOf(target);
    }

    return isOfType((FSPrimeChoiceType)p, (OXMLSequenceType) target);
  }
  
  /**
   * Check whether the expression is of type 
   * <code>target</code>
   *
   * @return kind of the instance of relation
   */
  static int isOfType(FSChoiceType ct, OXMLSequenceType target) {
    // An empty choice matches the target only if the target allows zero items.
    if (ct.isEmpty() || ct.isNone()) {
      return FSTypeUtil.quantifierAtLeastOne(target.quantifier()) ?
        FSType.INSTANCE_OF_FALSE : FSType.INSTANCE_OF_TRUE;
    }

    OXMLSequenceType ot;
    int result;

    boolean allFalse = true;
    boolean allTrue = true;

    int size = ct.types.size();
    for (int i = 0; i < size; i++) {
      ot = (OXMLSequenceType) ct.types.get(i);
      result = ot.instanceOf(target);

      // The result is true only if every alternative is true and false only if every alternative
      // is false; any unknown alternative short-circuits to unknown.
      if (result == FSType.INSTANCE_OF_FALSE) {
        allTrue = false;
      } else if (result == FSType.INSTANCE_OF_TRUE) {
        allFalse = false;
      } else {
        return FSType.INSTANCE_OF_UNKNOWN;
      }
    }

    if (allFalse) {
      return FSType.INSTANCE_OF_FALSE;
    } else if (allTrue) {
      return FSType.INSTANCE_OF_TRUE;
    }

    // When the alternatives disagree, the result is unknown.
    return FSType.INSTANCE_OF_UNKNOWN;
  }

  /**
   * {@inheritDoc FSType#getKind()}
   */  
  public abstract int getKind();

  /**
   * {@inheritDoc FSType#isEmpty()}
   */
  public boolean isEmpty() {
    return types == null || types.size() == 0;
  }

  /**
   * {@inheritDoc FSType#isNone()}
   */
  public boolean isNone() {
    // For this class, empty and none mean the same thing; subclasses may override one of them.
    return types == null || types.size() == 0;
  }

  /**
   * Print toString of this Sequencetype
   * @param sb <code>StringBuffer</code>
   * @param separator if it is &amp;, choose <code>'&amp;'</code>, 
   *                  if it is |, choose <code>'|'</code>
   */  
  protected void toString(StringBuffer sb, char separator) {
    if (types == null) {
      return;
    }

    int size = types.size();
    if (size <= 0) {
      return;
    }

    sb.append('(');
    ((FSType)types.get(0)).toString(sb);
    
    for (int i = 1; i < size; i++) {
      sb.append(separator).append(' ');
      ((FSType)types.get(i)).toString(sb);
    }

    // A trailing space follows the closing parenthesis, and nested output relies on this spacing.
    sb.append(")").append(' ');
  }

  /**
   * The iterator state is shared by the instance, so iterations over the same type must not
   * overlap.
   */
  protected int currPos = 0;
  private FSMultiArgType currType = null;

  /**
   * Check if it has next sequence type
   *
   * @return <code>true</code> if it has next sequence type value
   */
  protected boolean hasNextType() {
    if (types == null) {
      return false;
    }

    // While a nested multi-type is open, its items are returned first, before this type moves on.
    if (currType != null) {
      if (currType.hasNextType()) {
        return true;
      } else {
        currType = null;
      }
    }

    if (currPos >= types.size()) {
      // The iterator resets itself when it runs out, so a following hasNextType starts over.
      this.reset();
      return false;
    }

    return true;
  }

  /**
   * Get next sequence type
   *
   * @return The next sequence type value
   */
  protected OXMLSequenceType getNextType() {
    // Without mixed types every child is an item type, so the plain index can be used.
    if (!mixType) {
      return (OXMLSequenceType) types.get(currPos++);
    }

    OXMLSequenceType t = null;

    if (currType != null) {
      // A nested type is already in progress, so take its next item without advancing currPos.
      return currType.getNextType();
    }

    FSType ft = (FSType) types.get(currPos);
    if (ft.getKind() == FSType.ITEM_TYPE_WITH_OCCURRENCE) {
      t = (OXMLSequenceType) ft;
    } else {
      // Descends into the nested type; currPos still advances, so the nested type is entered only
      // once.
      currType = (FSMultiArgType) ft;
      currType.reset();
      t = currType.getNextType();
    }
    currPos++;
    return t;
  }

  /**
   * Reset the iterator for sequence type
   */
  protected void reset() {
    currPos = 0; 
    currType = null;
  }
}
