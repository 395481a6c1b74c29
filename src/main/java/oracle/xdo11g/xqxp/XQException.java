package oracle.xdo11g.xqxp;

/**
 * <code>XQException</code> class corresponds to
 * the <code>XQException</code> in the Java XQuery
 * API.
 */
public class XQException extends RuntimeException {
  private String description;
  Exception e;

  /**
   * Create a XQException
   * 
   * @param message the Error code or an arbitrary String
   */
  public XQException(String message) {
    // The message doubles as the error code returned by getErrorCode().
    super(message);
  }
  
  /**
   * Constructs a new XQException with no detailed
   * message.
   */
  public XQException() {

  }
  
  /**
   * Constructs an XQException with the specified
   * detail message.
   *
   * @param message the detail message
   * @param description Description of this exception
   */
  public XQException(String message, String description) {
    super(message);
    this.description = description;
  }

  /**
   * Retrieves a description of this XQException.
   *
   * @return string Description of this exception
   */
  public String getDescription() {
    return description;
  }

  /**
   * Construct an XQException from other exception
   * 
   * @param e Actual other exception
   */
  public XQException(Exception e) {
    // No message is set here, so getMessage() and getErrorCode() return null for this constructor.
    this.e = e;
  }
  
  /**
   * Constructs an XQException with the given detail
   * message that wraps an existing exception, if it
   * is an <code>Exception</code>.
   *
   * @param message the detail message
   * @param e Actual other exception
   */
  public XQException(String message, Throwable e) {
    super(message);
    // A Throwable that is not an Exception, such as an Error, is dropped and getCause() then
    // returns null.
    if (e instanceof Exception)
      this.e = (Exception)e;
  }

  /**
   * Retrieve the actual exception
   * @return exception
   */
  public Exception getException() {
    return e;
  }

  /**
   * Retrieve the actual exception
   * @return exception
   */
  public Throwable getCause() {
    // Overridden so that the wrapped exception is reported as the cause even though it is never
    // passed to the superclass.
    return e;
  }
  
  /**
   * Print exception
   * @return string
   */
  public String toString() {
    // When an exception is wrapped, its text replaces this exception's own message in the output.
    if (e != null) {
      return e.toString();
    }
    return super.toString();
  }

  /**
   * Get the error code
   * 
   * @return string value of the error code
   */
  public String getErrorCode() {
    return getMessage();
  }
}
