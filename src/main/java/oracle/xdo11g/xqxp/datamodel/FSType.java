package oracle.xdo11g.xqxp.datamodel;

import oracle.xdo11g.xqxp.XQException;

/** 
 * Constants and types for sequence type
 */
public interface FSType {
  /** none type */
  public static final int NONE_TYPE = 1;
  /** item type with occurrence */
  public static final int ITEM_TYPE_WITH_OCCURRENCE = 2;
  /** internal sequence type, internal derivative of comma */
  public static final int SEQUENCE_TYPE = 3;
  /** internal choice type, internal derivative of | */
  public static final int CHOICE_TYPE = 4;
  /** internal all group type, internal derivative of & */
  public static final int ALL_GROUP_TYPE = 5;
  /** internal choice type of kind_test/atomic_type */
  public static final int PRIME_CHOICE_TYPE = 6;

  /** shared none type */
  public static final FSNoneType NoneType = new FSNoneType();

  /*  instance of check results */
  /** instance of value -  TRUE */
  public static final int INSTANCE_OF_TRUE  = 0;
  /** instance of value -  FALSE */  
  public static final int INSTANCE_OF_FALSE = 1;
  /** instance of value - UNKNOWN */
  public static final int INSTANCE_OF_UNKNOWN = 2;

  /* quantifiers */
  /** occurrence exact one - [ex.] xs:string */
  public static final int EXACT_ONE = 1;
  /** occurrence at most one - [ex.] xs:string? */
  public static final int ZERO_OR_ONE = 2;
  /** occurrence at least one - [ex.] xs:string+ */
  public static final int ONE_OR_MORE = 3;
  /** occurrence any number - [ex.] xs:string* */
  public static final int ZERO_OR_MORE = 4;
  /** unknown quantifier */
  public static final int UNKNOWN_QUANTIFIER = 99;

  /**
   * Calculates the prime of this <code>FSType</code>. The prime type 
   * is the conjunction of <code>kindTest|atomicType</code>. No 
   * <code>ItemTypeWithOccurrence</code> is allowed as its 
   * sub-types.
   *
   * @param fst calulated prime <code>FSType</code>
   */
  void calculatePrime(FSPrimeChoiceType fst);
  
  /**
   * Returns the prime of this <code>FSType</code>. 
   *
   * @return prime of <code>FSType</code>
   *
   * @see #calculatePrime(FSPrimeChoiceType)
   */
  FSType prime();
  
  /**
   * Returns quantifier of this type.
   *
   * @return quantifier value of this <code>FSType</code>
   */
  int quantifier();
  
  /**
   * Decide if this type is instance of <code>target</code>, if yes, return 
   * <code>INSTANCE_OF_TRUE</code>, else <code>INSTANCE_OF_FALSE</code>, else
   * <code>INSTANCE_OF_UNKNOWN</code>
   *
   * @return instance of value
   */
  int instanceOf(FSType target) throws XQException;
  
  /**
   * <code>FSType</code> kind
   *   NONE_TYPE
   *   ITEM_TYPE_WITH_OCCURRENCE
   *   SEQUENCE_TYPE
   *   CHOICE_TYPE
   *   ALL_GROUP_TYPE
   *   PRIME_CHOICE_TYPE
   */
  int getKind();

  /**
   * @return if it is empty sequence
   */   
  boolean isEmpty();

  /**
   * @return if it is none
   */   
  boolean isNone();
  
  /**
   * Print this type into <code>sb</code>
   * @param sb StringBuffer
   */
  void toString(StringBuffer sb);
}
