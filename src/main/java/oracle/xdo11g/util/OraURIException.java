package oracle.xdo11g.util;

/**
 * Thrown when a string cannot be parsed as a URI reference.
 */
public class OraURIException extends Exception {

  /**
   * OraURI passes only the URISyntaxException message here and attaches no cause.
   */
  public OraURIException(String msg) {
    super(msg);
  }
}
