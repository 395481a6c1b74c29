package oracle.xdo11g.parser.v2;

import org.w3c.dom.DOMException;

/**
 * DOM is an exception handling interface for reporting domain-specific
 * exceptions. The oracle.xdo11g.parser.v2 class DOM Exception follows this interface. However, the W3C defined DOM
 * exception specifies that code contains an unsigned short value. The class
 * XMLDOMException goes beyond the ranges defined in the W3C recommendations
 * to provide more detailed error messages.
 * 
 * @see DOMException
 */

public class XMLDOMException extends DOMException
{
  // following are XDK specific error codes
  public final static int    INVALID_SIZE       = 21000;
  /**
   * Codes from 21000 up are XDK message numbers passed to XMLError as ecode, never as the
   * DOMException code; 21027 is not assigned.
   */
  public final static int    INVALID_INDEX      = 21001;
  public final static int    INVALID_HIERARCHY  = 21002;
  public final static int    INVALID_NODE_TYPE  = 21003;
  public final static int    INVALID_DOC_CHILD  = 21004; 
  public final static int    INVALID_ATTR_NODE  = 21005;
  public final static int    DOCUMENT_MISMATCH  = 21006;
  public final static int    INVALID_CHAR       = 21007;
  public final static int    VALUE_NOT_ALLOWED  = 21008;
  public final static int    READ_ONLY_CONTENT  = 21009;
  public final static int    READ_ONLY_DTD      = 21010;
  public final static int    MISSING_ATTR       = 21011;
  public final static int    MISSING_CHILD      = 21012;
  public final static int    INVALID_PARAMETER  = 21013;
  public final static int    INVALID_VALUE      = 21014;
  public final static int    INVALID_OWNER_ELEM = 21015;
  public final static int    INVALID_NAMESPACE  = 21016;
  public final static int    INVALID_QNAME      = 21017;
  public final static int    NAMESPACE_CONFLICT = 21018;
  public final static int    DETACHED_OBJECT    = 21019;
  public final static int    BAD_BOUNDARY       = 21020;
  public final static int    INVALID_RANGE_OP   = 21021;
  public final static int    INVALID_EVENT_TYPE = 21022;
  public final static int    PREFIX_NOT_ALLOWED = 21023;
  public final static int    IMPORT_NOT_ALLOWED = 21024;
  public final static int    RENAME_NOT_ALLOWED = 21025;
  public final static int    ADOPT_NOT_ALLOWED  = 21026;
  public final static int    ACCESS_NOT_ALLOWED = 21028;

  // default implementation errors
  public final static int    UNSUPPORTED_OPERATION = 21997;
  public final static int    SYS_ERROR             = 21998;
  public final static int    GENERIC_DOM_ERROR     = 21999;
  
  /**
   * Short DOM code 16, used beside the standard codes where a validation failure must travel as a
   * DOMException code.
   */
  public final static short VALIDATION_ERR = 16;

  public XMLDOMException(short code, String message) {
    super(code, message);
  }

  // generic form of DOMException to support default code
  public XMLDOMException(short code) {
    // Builds the message as the generic 21999 text with the numeric DOM code as its argument, e.g.
    // code 9 gives the generic message filled with "9".
    super(code, (new XMLError()).getMessage1(GENERIC_DOM_ERROR, 
                                             Integer.toString(code)));
  }

  public XMLDOMException(short code, XMLError errh) {
    super(code, errh.getMessage1(GENERIC_DOM_ERROR, 
                                 Integer.toString(code)));
  }

  /**
   * c is the DOM code stored in the exception; ecode only picks the message text, so the two are
   * independent.
   */
  public XMLDOMException(short c, int ecode, XMLError errh) {
    super(c, errh.getMessage0(ecode));
  }
  
  public XMLDOMException(short c, int ecode, XMLError errh, String msg) {
    super(c, errh.getMessage1(ecode, msg));
  }

  public XMLDOMException(short c, int ecode, XMLError errh, 
                         String msg1, String msg2) {
    super(c, errh.getMessage2(ecode, msg1, msg2));
  }
  
}
