package oracle.xdo11g.parser.v2;

/**
 * The XSLTContext class presents the transformation-specific aspects
 * of the XSL transformation: a context node, a context size and a
 * context position. This base implementation returns default values
 * and ignores reported output.
 */

public class XSLTContext
{
  /**
   * Returns the context node. 
   * @return XMLNode which is the context node
   */
  public XMLNode getContextNode() throws XSLException
  {
    // A null return means the base class supplies no context node; overriding classes return the
    // real one.
    return null;
  }
  
  /**
   * Returns the context size. 
   * @return int specifying the context size
   */
  public int getContextSize() throws XSLException
  {
    // Size and position stay 0 here, outside XPath's 1-based positions, since no context exists.
    return 0;
  }

  /**
   * Returns the context position. 
   * @return int specifying the context position
   */
  public int getContextPosition() throws XSLException
  {
    return 0;
  }

  /**
   * Reports characters given a String. Does nothing here.
   * @param chars - value for the chracter event
   * @param disableOutputEscaping - boolean turns output escaping on or off.
   */
  public void  reportCharacters(String chars,boolean disableOutputEscaping) throws XSLException
  {
  }
  
  /**
   * Reports a node, given a node. Does nothing here.
   * @param node - node for report. 
   */
  public void  reportNode(XMLNode node) throws XSLException
  {
  }

  /**
   * Public access to the error object in the context.
   *
   * @return Null.
   */
  public XMLError getError()
  {
    // setError below stores nothing, so this base class never returns an error that was set.
    return null;
  }
  
  /**
   * Public access to set the Error object. Does nothing here.
   *
   * @param error - the error object
   */
  public void setError(XMLError error)
  {
  }
}
