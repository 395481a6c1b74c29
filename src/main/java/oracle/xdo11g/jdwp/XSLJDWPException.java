package oracle.xdo11g.jdwp;

/**
 * Checked error carrying a short code that XSLJDWPMethod puts into its error reply.
 */
class XSLJDWPException extends Exception {
  short errorCode;

  XSLJDWPException() {
    super();
  }

  XSLJDWPException(String msg) {
    super(msg);
  }

  XSLJDWPException(short errorCode) {
    super();
    this.errorCode = errorCode;
  }

  XSLJDWPException(String msg, short errorCode) {
    super(msg);
    this.errorCode = errorCode;
  }

 /**
 * Class constructor.
 *
 * @param except Exception associated with error.
 * @param errorCode Error code associated with error.
 */
  XSLJDWPException(Exception except, short errorCode) {
    // Only the message of except is kept, not except as the cause; a null except throws here.
    super(except.getMessage());
    this.errorCode = errorCode;
  }

  short errorCode() {
    return this.errorCode;
  }
}
