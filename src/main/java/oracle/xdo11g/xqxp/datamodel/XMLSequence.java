package oracle.xdo11g.xqxp.datamodel;

/** 
 * An object that represents as a sequence of XML items.
 */
public interface XMLSequence {
  /**
   * Position the cursor to the next XML item in the sequence.
   * @return <code>false</code> if no more XML items in this sequence,
   *         <code>true</code> otherwise.
   */
  boolean next();
  
  /**
   * Get current XML item.
   * @return current XML item, or <code>null</code>
   */  
  XMLItem getCurrentItem();
}
