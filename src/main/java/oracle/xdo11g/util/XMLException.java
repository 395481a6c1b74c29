package oracle.xdo11g.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An exception can wrap a whole XMLError. In that case, the indexed getters read the error's
 * arrays directly and ignore this object's own fields.
 */
public class XMLException extends Exception {

  private XMLError    error;
  private String      mesg;
  private String      sysId;
  private String      pubId;
  private int         type;
  private Exception   exception;

  /**
   * These values match the etype codes used by XMLError.error(int, int, String).
   */
  public final static int ERROR = 1;
  public final static int FATAL_ERROR = 0;
  public final static int WARNING = 2;


  XMLException() {
     super();
  }

  /**
   * public constructor
   */
  public XMLException(String msg, Throwable exp) {
    // The message is kept only in mesg, and it is reported only through the indexed getters.
    // Causes that are not Exceptions are dropped.
    mesg = msg;
    if(exp instanceof Exception){
      exception = (Exception)exp;
    }
  }

  public XMLException(String msg,
              String pubId,
          String sysId,
          int    row,
              int    col,
          int    type) {
    super(msg);

    this.pubId = pubId;
    this.sysId = sysId;
    this.mesg  = msg;
    this.type  = type;
  }

  public XMLException(XMLError error, int i){
    // Formats the message at once, so a later reset() of the XMLError does not change this
    // exception's text.
    super(error.formatErrorMesg(i));
    this.error = error;
    this.exception = error.getException(i);
  }


  public XMLException(XMLError error, int i, Exception exp){
    super(error.formatErrorMesg(i));
    this.exception = exp;
    this.error = error;
  }


  public XMLException(XMLError error, Exception exp){
    // Message 0 is always used, so the XMLError must hold at least one recorded message.
    super(error.formatErrorMesg(0));
    this.exception = exp;
    this.error = error;
  }

  /**
   * Retrieve the number of messages in the XMLError object.
   */
  public int getNumMessages(){
    // Without an XMLError, this exception behaves as a single message.
    if(error == null) return 1;
    return error.nerrors;
  }


  /**
   * Retrieve a message from the XMLError object.
   * @param i - the index of the message
   */
  public String getMessage(int i){
    if(error == null) return mesg;
    return error.mesg[i];
  }


  /**
   * Format a message from the XMLError object.
   * @param i - the index of the message
   */
  public String formatErrorMessage(int i){
    if(error == null) return mesg;
    return error.formatErrorMesg(i);
  }


  /**
   * Retrieve the line number of the message.
   * @param i - the index of the message
   */
  public int getLineNumber(int i){
    if(error == null) return 0;
    return error.line[i];
  }


  /**
   * Retrieve the column number of the message.
   * @param i - the index of the message
   */
  public int getColumnNumber(int i){
    if(error == null) return 0;
    return error.col[i];
  }


  /**
   * Retrieve the system Id of the message.
   * @param i - the index of the message
   */
  public String getSystemId(int i) {
    if(error == null) return null;
    return error.sysId[i];
  }


  /**
   * Retrieve the public Id of the message.
   * @param i - the index of the message
   */
  public String getPublicId(int i) {
    if(error == null) return pubId;
    return error.pubId[i];
  }


  /**
   * Retrieve the exception.
   * @param i - the index of the message
   */
  public Exception getException(int i) {
    if(error == null) return exception;
    return error.exp[i];
  }


  public Throwable getCause() {
    if(error == null) return exception;
    // With an XMLError, this returns the error's pending exception, which error() clears once it
    // has been recorded, and not the exception held here.
    return error.lastExp;
  }


  /**
   * Retrieve the message type.
   * @param i - the index of the message
   */
  public int getMessageType(int i) {
    if(error == null) return type;
    return error.types[i];
  }


  public void printStackTrace() {
    // A wrapped exception replaces this one in the trace, so this exception's own stack is not
    // printed.
    if(exception != null) exception.printStackTrace();
    else super.printStackTrace();
  }


  public void printStackTrace(PrintStream s) {
    if(exception != null) exception.printStackTrace(s);
    else super.printStackTrace(s);
  }


  public void printStackTrace(PrintWriter s) {
    if(exception != null) exception.printStackTrace(s);
    else super.printStackTrace(s);
  }


  public String toString(){
    if(exception != null) {
      return exception.toString();
    } else {
      return super.toString();
    }
  }


  public void setException(Exception exp){
      this.exception = exp;
  }


    /**
     * Unlike Throwable.initCause, this may be called repeatedly and never throws; a cause that is
     * not an Exception is ignored.
     */
    public Throwable initCause(Throwable cause)
    {
        if(cause instanceof Exception){
            this.exception = (Exception) cause;
        }
        return this;
    }


  public XMLError getXMLError(){
    return error;
  }

} // ***** END  XMLException CLASS DEFINITION ***** //
