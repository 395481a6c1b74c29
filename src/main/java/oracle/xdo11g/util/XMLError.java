package oracle.xdo11g.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.xdo11g.parser.v2.XMLConstants;

import org.w3c.dom.DOMException;
import org.xml.sax.Locator;

/** XMLError
 *
 * Provides methods to generate error messages and present them to the
 * user through a standard output stream.  It also provides methods to
 * retrieve error information from the error messages.
 *
 **/

public class XMLError implements XMLConstants{

  /*****************************************************************
   *                  Bean Methods
   *****************************************************************/

  public XMLError(){
  }

  /**
   * resets this XMLError object.
   */
  public void reset(){
    // Only counters and flags are cleared; the per-message arrays keep their old contents and are
    // overwritten as new messages arrive.
    lastExp             = null;
    nerrors             = 0;
    nfatals             = 0;
    firsterr            = -1;
    lasterr             = -1;
    flushed             = false;
    nerrors_stackfull   = false;
  }// reset()


  /**
   * reset line and column information of the last message in this object.
   */
  public void resetLineColInfo(){
    // Once the store has overflowed, index nerrors-1 is no longer the slot of the most recent
    // call, so nothing is reset.
    if(nerrors > 0 && !nerrors_stackfull){
      line[nerrors-1]   = 0;
      col[nerrors-1]    = 0;
    }
  }// resetLineColInfo()


  /**
   * sets the reporting stream.
   */
  public void setErrorStream(OutputStream os){
    // Uses the platform default charset; use the two-argument overload to choose one.
    out = new OutputStreamWriter(os);
  }

  public void setErrorStream(OutputStream os, String encoding)
                                   throws IOException{
    out = new OutputStreamWriter(os, encoding);
  }

  public void setErrorStream(PrintWriter pw){
    out = pw;
  }

  public void showWarnings(boolean b){
    warning = b;
  }

  public void setLocale(Locale l){
    // Replaces any bundle already loaded by alloc(), so later message lookups use this locale.
    messages = ResourceBundle.getBundle(eFilename, l);
  }

  public void setLocator(Locator loc){
    locator = loc;
  }

  public void setException(Exception exception){
    lastExp = exception;
  }

  /*****************************************************************
   *                  Get Methods
   *****************************************************************/
  public Locator getLocator(){
    return locator;
  }

  public int getFirstError(){
    return firsterr;
  }

  public int getNumMessages(){
    return nerrors;
  }

  public final int getNumFatalMessages(){
    return nfatals;
  }

  public String getMessage(int i){
    return mesg[i];
  }

  public int getLineNumber(int i){
    return line[i];
  }

  public int getColumnNumber(int i){
    return col[i];
  }

  public String getSystemId(int i){
    return sysId[i];
  }

  public String getPublicId(int i){
    return pubId[i];
  }

  public Exception getException(int i){
    return exp[i];
  }

  public int getMessageId(int i){
    return errid[i];
  }

  public int getMessageType(int i){
    return types[i];
  }


  /*****************************************************************
   *                  Error reporting Methods
   *****************************************************************/

  /*
   * Records a message together with the current locator's line, column,
   * public and system id. At most 100 messages are kept.
   */
  public
  void error(int msgid, int etype, String errmesg){
    if( mesg == null)
      init();

    // The store holds at most 100 messages. Anything after that is dropped and only the overflow
    // flag records that it happened.
    if (nerrors == 100) {
      nerrors_stackfull = true;
      return;
    }
    // Warnings are recorded only after showWarnings(true), and they never update firsterr or
    // lasterr.
    if (etype == 2) {
      if (warning == false) return;
      // If no error has been recorded and 99 slots are full, a warning may not take the last slot,
      // so the store always has room for at least one error.
      if ((lasterr == -1) && (nerrors == 100-1)) {
        return; //keep the last slot free for an error
      }
    } else {
      if (firsterr == -1) {
        firsterr = nerrors;
      }
      lasterr = nerrors;
    }
    // The type, exception and related data come from the last error(short, ...) call or from
    // setException(). lastExp is cleared after it is stored, but lastType and lastData stay until
    // they are set again.
    type[nerrors] = lastType;
    exp[nerrors] = lastExp;
    relatedData[nerrors] = lastData;

    // Without a locator, the line, column and id slots keep whatever they held before, which is
    // zero or null for slots never used since init().
    if (locator != null) {
      line[nerrors] = locator.getLineNumber();
      col[nerrors]  = locator.getColumnNumber();
      pubId[nerrors]= locator.getPublicId();
      sysId[nerrors]= locator.getSystemId();
    }

    mesg[nerrors]  = errmesg;
    errid[nerrors] = msgid ;
    types[nerrors] = etype ;

    exp[nerrors] = lastExp;
    lastExp = null;

    nerrors++;
    
    // Only fatal messages are counted in nfatals; errors and warnings are not.
    if(etype == 0){
      nfatals++;
    }
  }


  /*
   * severityCode: 1 = warning, 2 = error, 3 = fatal error.
   */
  public
  void error(short severityCode, String message, int id, String type, DOMException lastExp, Object lastData) {

    this.lastType = type;
    this.lastExp = lastExp;
    this.lastData = lastData;

    if (severityCode == 1 && strictErrorChecking) {
      error(id, 2, message);
    } else if (severityCode == 2 && strictErrorChecking) {
      error(id, 1, message);
    } else if (severityCode == 3) {
      error(id, 0, message);
    }
  }          


  public void error0(int errid, int etype){
    error(errid, etype, getMessage0(errid));
  }

  public void error1(int errid, int etype, String arg1){
    error(errid, etype, getMessage1(errid, arg1));
  }

  public void error2(int errid, int etype, String arg1, String arg2){
    error(errid, etype, getMessage2(errid, arg1, arg2));
  }

  public void error3(int errid, int etype, String arg1, String arg2, String arg3){
    error(errid, etype, getMessage3(errid, arg1, arg2, arg3));
  }

  public void error(int errid, int etype, String[] args){
    error(errid, etype, getMessage(errid, args));
  }

  public void flushErrorStream() throws IOException{
    // Writes the messages at most once; later calls do nothing until reset(). The flag is set even
    // when no stream is attached, so a stream attached afterwards will not get these messages.
    if ((nerrors==0) || (flushed==true)) return;
    flushed = true;
    if (out == null) return;
    for (int i=0; i<nerrors; i++) {
      out.write(System.getProperty("line.separator"));
      out.write(formatErrorMesg(i));
    }
    out.write(System.getProperty("line.separator"));
    out.flush();
  }

  //reporting all errors to the error stream.
  public
  void printErrorListener() throws IOException {
    // Unlike flushErrorStream(), this writes every time it is called, regardless of the flushed
    // flag.
    if (nerrors==0) return;
    flushed = true;
    if (out == null) return;
    for (int i=0; i<nerrors; i++) {
      out.write(System.getProperty("line.separator"));
      out.write(formatErrorMesg(i));
    }
    out.write(System.getProperty("line.separator"));
    out.flush();
  }



  /*****************************************************************
   *                  Message Methods
   *****************************************************************/

  public String getMessage0(int errnum){
    // Throws MissingResourceException if the bundle has no entry for the formatted id.
    alloc();
    String idString = idToString(errnum);
    return messages.getString(idString);
  }


  public String getMessage1(int errnum, String arg1){
    alloc();
    String idString = idToString(errnum);
    String[] arguments = {arg1};
    // The argument array is cast so that it is passed as the varargs array itself, not as a single
    // argument.
    return MessageFormat.format(messages.getString(idString), (Object[]) arguments);
  }


  public String getMessage2(int errnum, String arg1, String arg2){
    alloc();
    String idString = idToString(errnum);
    String[] arguments = {arg1, arg2};
    return MessageFormat.format(messages.getString(idString), (Object[]) arguments);
  }


  public String getMessage3(int errnum, String arg1, String arg2, String arg3){
    alloc();
    String idString = idToString(errnum);
    String[] arguments = {arg1, arg2, arg3};
    return MessageFormat.format(messages.getString(idString), (Object[]) arguments);
  }


  /**
   * retrieve an error message.
   * @param msgid - The error message that is to be retrieved
   */
  public String getMessage4(int msgid, String arg1, String arg2, String arg3, String arg4){
    alloc();
    String idString = idToString(msgid);
    String[] arguments = {arg1, arg2, arg3, arg4};
    return MessageFormat.format(messages.getString(idString), (Object[]) arguments);
  }


  /**
   * retrieve an error message.
   * @param msgid - The error message that is to be retrieved
   */
  public String getMessage5(int msgid, String arg1, String arg2, String arg3, String arg4, String arg5){
    alloc();
    String idString = idToString(msgid);
    String[] arguments = {arg1, arg2, arg3, arg4, arg5};
    return MessageFormat.format(messages.getString(idString), (Object[]) arguments);
  }


  /**
   * retrieve an error message.
   * @param msgid - The error message that is to be retrieved
   */
  public String getMessage(int msgid, String[] args){
    alloc();
    String idString = idToString(msgid);
    // Passing a null args array gives the pattern with its placeholders unfilled.
    return MessageFormat.format(messages.getString(idString), (Object[]) args);
  }


  /*****************************************************************
   *               Error formatting method
   *****************************************************************/
  /**
   * retrieve an error message.
   * @param errnum - the index of the message in XMLError object
   */
  public String formatErrorMesg(int errnum){
    StringBuffer buf = new StringBuffer();

    if (sysId[errnum] != null) {
        buf.append(sysId[errnum]);
    }

    // Line and column are shown only when both are non-zero. For example, line 3 and column 0
    // prints no position at all.
    if ((line[errnum] != 0) && (col[errnum] != 0)) {
        buf.append("<Line " + line[errnum] + ", Column " + col[errnum] + ">");
        buf.append(": ");
    } else if (sysId[errnum] != null) {
        buf.append(": ");
    }
    // Gives output such as "doc.xml<Line 3, Column 5>: XML-20005: (label) text", where the label
    // comes from the bundle.
    buf.append(idToString(errid[errnum]) + ": (" + typeToString(types[errnum]) + ") " + mesg[errnum]);
    return buf.toString();
  }


  /**
   * loads the message resource bundle if not loaded yet.
   */
  void alloc(){
    // Loads the bundle for the default locale unless setLocale() has already loaded one.
    if(messages == null){
      messages = ResourceBundle.getBundle(eFilename);
    }
  }


  /**
   * turn an error type into a String.
   * @param type - the type of the error.
   */
  String typeToString(int type){
    switch(type){
      case 0:
        // The labels themselves are bundle entries, ids 20000 to 20002, which are written as
        // "XML-20000" and so on.
        return getMessage0(FATAL_ERROR_ID);
      case 1:
        return getMessage0(ERROR_ID);
      case 2:
        return getMessage0(WARNING_ID);
      default:
        return "";
    }
  }


  /**
   * turn an error number into a string.
   * @param errnum - the number of the error.
   */
  String idToString(int errnum){
    int j,k;

    // All three prefix letters are rewritten on every call because an earlier XSD id leaves
    // 'S','D' in the buffer.
    errID[0]='X';
    errID[1]='M';
    errID[2]='L';

    if(errnum < 1000){
      if(errnum >= 400 && errnum < 500){
        ; // 400 - 499 keep their own number
      } else {
        errnum += 20000;
      }

    } else if(errnum >= 1000 && errnum < 2000){
      // 1000 - 1999 -> 22000 - 22999
      errnum += 21000;
    }

    // Ids from 2000 to 19999 take the XSD prefix. Both branches keep only the lowest four or five
    // digits, so larger values are truncated.
    if(errnum < 20000) {
      if (errnum >= 2000) {
        errID[1]='S';
        errID[2]='D';
      }

      // four digits after "XML-" / "XSD-"
      for(k = ERRIDLEN-2; k > 3; k--) {
        j = errnum%10;
        errID[k] = (char)('0' + j);
        errnum /= 10;
      }
      // The result has eight characters: the prefix, '-' and four digits.
      return (new String(errID, 0, ERRIDLEN-1));
    } else {
      // five digits after "XML-"
      for(k = ERRIDLEN-1; k > 3; k--) {
        j = errnum%10;
        errID[k] = (char)('0' + j);
        errnum /= 10;
      }
      // The result has nine characters: the prefix, '-' and five digits.
      return (new String(errID));
    }
  }

  
  /**
   * Set whether DOM warnings and errors reported through
   * error(short, ...) are recorded. Fatal errors are always recorded.
   *
   * @param strictErrorChecking    If true, DOM warnings and errors
   *                               are recorded.
   *
   */
  public void setStrictErrorChecking(boolean strictErrorChecking){
    this.strictErrorChecking = strictErrorChecking;
  }// setStrictErrorChecking(boolean)
  

  /**
   * Determine whether DOM warnings and errors are recorded.
   *
   * @return    a boolean indicating whether or not strict error
   *            checking is currently set.
   */
  public boolean getStrictErrorChecking(){
    return strictErrorChecking;
  }// getStrictErrorChecking()

  protected boolean strictErrorChecking = true;

  /*****************************************************************
   *                         Private part
   *****************************************************************/
  private void init() {
    // The arrays have one element more than the 100-message limit, but error() never writes index
    // 100.
    line     = new int[100+1];
    col      = new int[100+1];
    types    = new int[100+1];
    errid    = new int[100+1];
    mesg     = new String[100+1];
    sysId    = new String[100+1];
    pubId    = new String[100+1];
    exp      = new Exception[100+1];
    type     = new String[100+1];
    relatedData = new Object[100+1];
  }

  ResourceBundle messages;

  /**
   * An array of line numbers.
   */
  protected int line[];

  /**
   * An array of column numbers.
   */
  protected int col[];

  /**
   * An array of error types.
   * types could be one of the following values:
   *              FATAL_ERROR
   *              ERROR
   *              WARNING
   * see the constants defined in the XMLException class.
   */
  protected int types[];

  /**
   * An array of error ids
   */
  protected int errid[];

  /**
   * An array of error messages
   */
  protected String mesg[];

  /**
   * An array of system Ids.
   */
  protected String sysId[];

  /**
   * An array of public Ids.
   */
  protected String pubId[];

  /**
   * An array of exceptions.
   */
  protected Exception exp[];

  /**
   * An array of types.
   */
  protected String type[];

    /**
     * An array of objects.
     */
    protected Object[] relatedData;
  
    int nerrors=0;
    private int nfatals = 0;
    int firsterr=-1;
    int lasterr=-1;
    boolean warning=false;
    boolean nerrors_stackfull=false;
    boolean flushed=false;
    Locator locator;
    Exception lastExp;
    Writer out;

    Object lastData;
    String lastType;

    /**
     * This is a scratch buffer reused by idToString(). The initial letters are always overwritten
     * before use.
     */
    char errID[]={'X','D','K','-','0','0','0','0','0'};
    static final int ERRIDLEN        = 9;
    static final String eFilename    = "oracle.xdo11g.mesg.XMLResourceBundle";
    static final int FATAL_ERROR_ID  = 20000;
    static final int ERROR_ID        = 20001;
    static final int WARNING_ID      = 20002;

  /*****************************************************************
     *                XPath function error Methods
     *****************************************************************/

    /**
   * Returns the error message id for a given XPath function error code.
   * @param fo_exceptionCode  the error code, e.g. "FOAR0001".
   * @return  the message id for the error code.  Returns null
   * if an id cannot be found.
   */
  public static String getXPathErrorID(String fo_exceptionCode) {
    // Returns null for codes that are not in the table, including null.
    return (String)xpathfo_err_mesg_ids.get(fo_exceptionCode);
  }// getXPathErrorID(String)
  

  private static final HashMap xpathfo_err_mesg_ids = new HashMap(43);

  static
  {
    // The values are message ids kept as strings, not ints, so callers must convert them before
    // passing them to idToString() or getMessage().
    xpathfo_err_mesg_ids.put("FOAR0001","23007");
    xpathfo_err_mesg_ids.put("FOAR0002","23008");
    xpathfo_err_mesg_ids.put("FOCA0001","23009");
    xpathfo_err_mesg_ids.put("FOCA0002","23010");
    xpathfo_err_mesg_ids.put("FOCA0003","23011");
    xpathfo_err_mesg_ids.put("FOCA0004","23012");
    xpathfo_err_mesg_ids.put("FOCA0005","23013");
    xpathfo_err_mesg_ids.put("FOCH0001","23014");
    xpathfo_err_mesg_ids.put("FOCH0002","23015");
    xpathfo_err_mesg_ids.put("FOCH0003","23016");
    xpathfo_err_mesg_ids.put("FOCH0004","23017");
    xpathfo_err_mesg_ids.put("FODC0001","23018");
    xpathfo_err_mesg_ids.put("FODC0002","23019");
    xpathfo_err_mesg_ids.put("FODC0003","23020");
    xpathfo_err_mesg_ids.put("FODC0004","23021");
    xpathfo_err_mesg_ids.put("FODT0001","23022");
    xpathfo_err_mesg_ids.put("FODT0002","23023");
    xpathfo_err_mesg_ids.put("FONC0001","23024");
    xpathfo_err_mesg_ids.put("FONS0002","23025");
    xpathfo_err_mesg_ids.put("FONS0003","23026");
    xpathfo_err_mesg_ids.put("FONS0004","23027");
    xpathfo_err_mesg_ids.put("FONS0005","23028");
    xpathfo_err_mesg_ids.put("FORG0001","23029");
    xpathfo_err_mesg_ids.put("FORG0002","23030");
    xpathfo_err_mesg_ids.put("FORG0003","23031");
    xpathfo_err_mesg_ids.put("FORG0004","23032");
    xpathfo_err_mesg_ids.put("FORG0005","23033");
    xpathfo_err_mesg_ids.put("FORG0006","23034");
    xpathfo_err_mesg_ids.put("FORG0007","23035");
    xpathfo_err_mesg_ids.put("FORG0008","23036");
    xpathfo_err_mesg_ids.put("FORG0009","23037");
    xpathfo_err_mesg_ids.put("FORX0001","23038");
    xpathfo_err_mesg_ids.put("FORX0002","23039");
    xpathfo_err_mesg_ids.put("FORX0003","23040");
    xpathfo_err_mesg_ids.put("FORX0004","23041");
    xpathfo_err_mesg_ids.put("FOTY0001","23042");
    xpathfo_err_mesg_ids.put("FOTY0011","23043");
    xpathfo_err_mesg_ids.put("FOTY0012","23044");
    xpathfo_err_mesg_ids.put("FOTY0013","23045");
    xpathfo_err_mesg_ids.put("FOTY0014","23046");
    xpathfo_err_mesg_ids.put("FORT0001","23047");
    xpathfo_err_mesg_ids.put("FOTY0002","23048");
    xpathfo_err_mesg_ids.put("FOTY0021","23049");
  }
  
} // ***** END OF XMLError class ***** //
