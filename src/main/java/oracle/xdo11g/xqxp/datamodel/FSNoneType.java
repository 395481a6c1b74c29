package oracle.xdo11g.xqxp.datamodel;

/**
 * <code>FSNoneType</code> represents none sequence type
 */
class FSNoneType implements FSType {
  // [TODO] FSNoneType and FSPrimeChoiceType can be singleton
  
  /**
   * Construct as <code>NoneType</code>
   */
  FSNoneType() {
  }


  /**
   * {@inheritDoc FSType#prime()}
   */
  public FSType prime() {
    // Returns itself, so the none type serves as its own prime.
    return this;
  }

  /**
   * {@inheritDoc FSType#calculatePrime(FSPrimeChoiceType)}
   */
  public void calculatePrime(FSPrimeChoiceType newPrime) {
    // a none type is itself a prime
  }

  /**
   * {@inheritDoc FSType#quantifier()}
   */
  public int quantifier() {
    // A none type reports exactly one, so it never widens the quantifier of the types it is
    // combined with.
    return EXACT_ONE;
  }
  
  /**
   * {@inheritDoc FSType#instanceOf(FSType)}
   */  
  public int instanceOf(FSType target) {
    // whatever target is, return unknown
    return FSType.INSTANCE_OF_UNKNOWN;
  }
  
  /**
   * {@inheritDoc FSType#getKind()}
   */
  public int getKind() {
    // Reports its own kind, which is neither an item type nor a multi-type.
    return NONE_TYPE;
  }
  
  /**
   * {@inheritDoc FSType#isEmpty()}
   */
  public boolean isEmpty() {
    // None is kept apart from empty; addType rejects both the same way.
    return false;
  }

  /**
   * {@inheritDoc FSType#isNone()}
   */
  public boolean isNone() {
    return true;
  }  
  
  /**
   * {@inheritDoc FSType#toString(StringBuffer)}
   */
  public void toString(StringBuffer sb) {
    sb.append("none");
  }
}
