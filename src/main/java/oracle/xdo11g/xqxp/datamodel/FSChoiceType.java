package oracle.xdo11g.xqxp.datamodel;

import java.util.ArrayList;

/**
 * <code>FSChoiceType</code> represents the SequenceType 
 * of type <code>|</code> and other internal derivatives
 */
public class FSChoiceType extends FSMultiArgType {
  /**
   * Construct an empty <code>FSChoiceType</code>
   */
  public FSChoiceType() {
  }

  /**
   * Construct an empty <code>FSChoiceType</code> with
   * initial capacity <code>capacity</code>
   * @param capacity<code>int</code>
   */
  public FSChoiceType(int capacity) {
    super(capacity);
  }

  /**
   * Construct a <code>FSChoiceType</code> from given 
   * <code>ArrayList</code>
   * @param list <code>ArrayList</code>
   */
  public FSChoiceType(ArrayList list) {
    // Shares the caller's list rather than copying it; a null list makes the type empty.
    types = list;
  }

  /**
   * Get the quantifier of this Sequencetype, calculating
   * it from the contained types if it is not yet known
   * 
   * @return the quantifier value defined in FSType
   */
  public int quantifier() {
    // The computed quantifier is cached, so types added later are not reflected in it.
    if (quantifier != UNKNOWN_QUANTIFIER) {
      return quantifier;
    }

    if (types == null || types.size() == 0) {
      // An empty choice counts as exactly one, whereas the base class treats an empty type as zero
      // or one.
      return quantifier = EXACT_ONE;
    }

    int occur;
    int size = types.size();
    quantifier = ((FSType)types.get(0)).quantifier();
    // Folds the quantifiers left to right, passing mode 1 where the sequence case in the base
    // class passes 0.
    for (int i = 1; i < size; i++) {
      occur = ((FSType)types.get(i)).quantifier();
      quantifier = FSTypeUtil.calculateQuantifier(quantifier, occur, 1);
    }
    return quantifier;
  }

  /**
   * {@inheritDoc FSType#getKind()}
   */
  public int getKind() {
    return FSType.CHOICE_TYPE;
  }

  /**
   * {@inheritDoc FSType#toString(StringBuffer)}
   */
  public void toString(StringBuffer sb) {
    toString(sb, '|');
  }

  /**
   * {@inheritDoc FSType#instanceOf(FSType)}
   */
  public int instanceOf(FSType target) {
    // Mixed content needs the flattened prime; otherwise every child is an item type and can be
    // checked directly.
    if (mixType) {
      return isOfType(target);
    }

    if (target.getKind() != FSType.ITEM_TYPE_WITH_OCCURRENCE) {
      return FSType.INSTANCE_OF_UNKNOWN;
    }

    // only item types are contained, so check each of them directly
    return isOfType(this, (OXMLSequenceType) target);
  }
}
