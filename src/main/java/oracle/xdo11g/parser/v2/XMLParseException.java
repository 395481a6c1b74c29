package oracle.xdo11g.parser.v2;

import org.xml.sax.SAXParseException;

/**
 * Wrapper class for obtaining and recording XML Parse Errors.
 */
public class XMLParseException extends SAXParseException 

{
    /**
     * When error is set, each getter reads from its message table by id. Otherwise the getters
     * fall back to the single values given to the public constructor.
     */
    private transient XMLError error;
    private String mesg;
    private String sysId;
    private String pubId;
    private int type;

    /**
    * Error Type
    */
    public static final int ERROR = 1;
    
    /**
    * Fatal Error Type
    */
    public static final int FATAL_ERROR = 0; 
    
    /**
    * Warning Type
    */
    public static final int WARNING = 2;
    
    /**
     * Placeholder with message "ERROR" and no locator. error is null, so the getters return the
     * null fields and zeros.
     */
    XMLParseException() {
        super("ERROR", null);
    }
    
    /**
     * Creates new XMLParseException
     *
     * @param mesg Error Message
     * @param pubId Public Identifier
     * @param sysId System Identifier
     * @param lineNumber Line Number
     * @param columnNumber Column Number
     * @param type Type of Error message
     */
    public XMLParseException(String mesg, String pubId, String sysId,
                             int lineNumber, int columnNumber,
                             int type) 
    {
        super(mesg, pubId, sysId, lineNumber, columnNumber);
        this.pubId = pubId;
        this.sysId = sysId;
        this.mesg = mesg;
        this.type = type;
    }

    /**
     * The parent exception is built from entry id in the error table.
     */
    XMLParseException(XMLError error, int id) {
        super(error.getMessage(id), error.getPublicId(id),
              error.getSystemId(id), error.getLineNumber(id),
              error.getColumnNumber(id));
        this.error = error;
    }

    XMLParseException(XMLError error, int id, Exception e) {
        super(error.getMessage(id), error.getPublicId(id),
              error.getSystemId(id), error.getLineNumber(id),
              error.getColumnNumber(id), e);
        this.error = error;
    }

    /**
     * Uses entry 0 for the parent exception's message and location.
     */
    XMLParseException(XMLError error, Exception e) {
        super(error.getMessage(0), error.getPublicId(0),
              error.getSystemId(0), error.getLineNumber(0),
              error.getColumnNumber(0), e);
        this.error = error;
    }

    /**
     * Without an error table this exception counts as one message.
     */
    public int getNumMessages() {
        if (error == null)
            return 1;
        return error.getNumMessages();
    }

    /**
     * Returns message at specified index
     * @param id Index of message in Error table
     */
    public String getMessage(int id) {
        if (error == null)
            return mesg;
        return error.getMessage(id);
    }
    
    public String formatErrorMessage(int id) {
        if (error == null)
            return mesg;
        return error.formatErrorMesg(id);
    }

    /**
     * Returns line number at specified index
     * @param id Index of message in Error table
     */
    public int getLineNumber(int id) {
        if (error == null)
            return 0;
        return error.getLineNumber(id);
    }

    /**
     * Returns column number at specified index
     * @param id Index of message in Error table
     */
    public int getColumnNumber(int id) {
        if (error == null)
            return 0;
        return error.getColumnNumber(id);
    }

    /**
     * Returns system id at specified index
     * @param id Index of message in Error table
     */
    public String getSystemId(int id) {
        // Without an error table this returns null, not the sysId that was stored.
        if (error == null)
            return null;
        return error.getSystemId(id);
    }
    
    /**
     * Returns public id at specified index
     * @param id Index of message in Error table
     */
    public String getPublicId(int id) {
        if (error == null)
            return pubId;
        return error.getPublicId(id);
    }
    
    /**
     * Returns inner exception at specified index
     * @param id Index of message in Error table
     */
    public Exception getException(int id) {
        if (error == null)
            return null;
        return error.getException(id);
    }

    /**
    * Returns Message Type
    * @param id Index of message in Error table
    */
    public int getMessageType(int id) {
        if (error == null)
            return type;
        return error.getMessageType(id);
    }


}
