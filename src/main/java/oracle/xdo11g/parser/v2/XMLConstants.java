/*
 * Collects the constants shared by the parser package: error severity levels, validation mode
 * codes, character codes held as ints, preset hash sizes, XML declaration and DOM node names, SAX2
 * feature URIs, character-class bit flags, markup keywords spelled as char arrays, and parser
 * state codes. As interface fields, every one is implicitly public, static and final. A class that
 * implements the interface can therefore use them unqualified.
 */
package oracle.xdo11g.parser.v2;

/**
 This interface contains constants used all over the parser
 */
public interface XMLConstants
{
 
  /** refer to {@link XMLError} */
  public static final int FATAL_ERROR    = 0;

  /** refer to {@link XMLError} */
  public static final int ERROR          = 1;

  /** refer to {@link XMLError} */
  public static final int WARNING        = 2;

  /* Validation modes of parser */

  public static final int NONVALIDATING             = 0;
  /**
   * Validation modes run as consecutive ints from NONVALIDATING at 0 up to
   * SCHEMA_STRICT_VALIDATION at 6, so a new mode needs a value of 7 or more to stay distinct from
   * these.
   */
  public static final int PARTIAL_VALIDATION        = 1;
  public static final int DTD_VALIDATION            = 2;
  public static final int SCHEMA_VALIDATION         = 3;
  public static final int AUTO_VALIDATION           = 4;
  public static final int SCHEMA_LAX_VALIDATION     = 5;
  public static final int SCHEMA_STRICT_VALIDATION  = 6;
  
  /* Character codes */
  
  static final int TAGSTART        = 0x3c;
  /**
   * Character codes are ints rather than chars so they share a type with EOF and can be compared
   * with an int-valued read without a cast.
   */
  static final int TAGEND          = 0x3e;
  static final int SLASH           = 0x2f;
  static final int EQ              = 0x3d;
  static final int LPAREN          = 0x28;
  static final int RPAREN          = 0x29;
  static final int QMARK           = 0x3f;
  static final int PERCENT         = 0x25;
  static final int AMP             = 0x26;
  static final int LEFTSQB         = 0x5b;
  static final int RIGHTSQB        = 0x5d;
  static final int QUOTE           = 0x27;
  static final int DOUBLEQUOTE     = 0x22;

  static final int OR              = 0x7c;
  static final int ASTERISK        = 0x2a;
  static final int PLUS            = 0x2b;
  static final int HASH            = 0x23;
  static final int COMMA           = 0x2c;
  static final int COLON           = 0x3a;
  static final int SEMICOLON       = 0x3b;
  /**
   * EOF is -1, which lies outside the char range 0 to 0xFFFF, so it can never equal any of the
   * character codes above.
   */
  static final int EOF             = -1;
  static final int EXCLAMATION     = 0x21;  
  
  /**
   * Two preset hash sizes; only the numbers are fixed here, with the big one thirty times the
   * small one.
   */
  static final int DEFAULT_HASHSIZE_SMALL = 20;
  static final int DEFAULT_HASHSIZE_BIG = 600;
  
  /** 
   * Attribute name for version in the XML declaration.
   */
  public final static String nameVERSION      = "version";
  /** 
   * Attribute name for encoding in the XML declaration.
   */
  public final static String nameENCODING     = "encoding";
  /** 
   * Attribute name for standalone in the XML declaration.
   */
  public final static String nameSTANDALONE   = "standalone";
  /** 
   * Attribute name for xml.
   */
  public final static String nameXML          = "xml";
  /** 
   * Attribute name for PI of stylesheet.
   */
  public final static String nameXSLPI        = "xml-stylesheet";
  /** 
   * Attribute name of xml:space 
   */
  public final static String nameXMLSpace     = "xml:space";
  /** 
   * Attribute name of xml:lang 
   */
  public final static String nameXMLLang      = "xml:lang";
  /** 
   * Attribute name of xmlns (namespace feature.)
   */
  public final static String nameNameSpace    = "xmlns";
  /** 
   * Namespace URI associated with the xml prefix. 
   */
  public final static String nameXMLNamespace = "http://www.w3.org/XML/1998/namespace";
 
 /**
  * DEFAULT_PREFIX starts with '#', a character XML forbids at the start of a name, so it cannot
  * clash with any prefix that appears in a document.
  */
 public final static String DEFAULT_PREFIX   = "#default";

  /** Namespace URI associated with the xmlns prefix. */
  public final static String nameXMLNSNamespace = "http://www.w3.org/2000/xmlns/";

  /** DOM name of #documentFragment node */
  public final static String nameDOCUMENTFRAGMENT = "#document-fragment";
  /** DOM name of #document node */
  public final static String nameDOCUMENT     = "#document";
  /** DOM name of #text node */
  public final static String nameTEXT         = "#text";
  /** DOM name of #comment node */
  public final static String nameCOMMENT      = "#comment";
  /** XDK name of #CDATASection node */
  public final static String nameCDATA        = "#cdata-section";

  // Core SAX2 feature/property names.
  
  public static final String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
  
  /**
   * Each value is a standard SAX2 feature identifier and must be kept character for character,
   * because a feature is named by its exact URI string.
   */
  public static final String NAMESPACE_PREFIX_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
  
  public static final String STRING_INTERN_FEATURE = "http://xml.org/sax/features/string-interning";
  
  public static final String VALIDATION_FEATURE = "http://xml.org/sax/features/validation";
  
  public static final String EXT_GEN_ENTITY_FEATURE = "http://xml.org/sax/features/external-general-entities";
  
  public static final String EXT_PAR_ENTITY_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
  
  public static final String USE_LOC2_FEATURE = "http://xml.org/sax/features/use-locator2";

 
  /**
   * Holds the same string as FEATURE_SECURE_PROCESSING in the JAXP javax.xml.XMLConstants class.
   */
  public static final String FEATURE_SECURE_PROCESSING =
                                               "http://javax.xml.XMLConstants/feature/secure-processing";

  
  /**
   * Character-class flags are distinct single bits (1, 2, 4, 8, 16), so several can be ORed into
   * one int and tested with a mask; for example FLETTER | FSTARTNAME is 0x14, and 0x14 & FDIGIT is
   * 0.
   */
  static final int FWHITESPACE = 0x01;
  static final  int FDIGIT = 0x02;
  static final  int FLETTER = 0x04;
  static final  int FMISCNAME = 0x08;
  static final  int FSTARTNAME = 0x10;

  /**
   * The namespace separator.
   */
  final char               nameSpaceSeparator = ':';

  /* Parser constants */

  static final char[] cPISTART   = {'<', '?'};
  static final char[] cPIEND     = {'?', '>'};
  /**
   * Markup tokens are spelled one char per element: cCOMMENTSTART holds four chars and cCOMMENTEND
   * three, and cCDATASTART is the full nine-char opener while cCDATA further down is only the bare
   * five-letter keyword.
   */
  static final char[] cCOMMENTSTART = {'<','!','-','-'};
  static final char[] cCOMMENTEND = {'-','-','>'};
  static final char[] cXML          = {'x', 'm', 'l'};
  static final char[] cDECLSTART   = {'<', '!'};
  static final char[] cEMPTYTAGEND = {'/', '>'};
  static final char[] cENDTAGSTART = {'<', '/'};
  static final char[] cCDATASTART  = {'<', '!', '[', 'C', 'D', 'A', 'T', 'A', '['};
  static final char[] cCDATAEND    = {']', ']', '>'};
  /**
   * DTD keywords are uppercase while cVERSION, cENCODING and cSTANDALONE are lowercase, matching
   * the case the XML grammar requires in each place.
   */
  static final char[] cDOCTYPE     = {'D', 'O', 'C', 'T', 'Y', 'P', 'E'};
  static final char[] cSYSTEM      = {'S', 'Y', 'S', 'T', 'E', 'M'};
  static final char[] cPUBLIC      = {'P', 'U', 'B', 'L', 'I', 'C'};
  static final char[] cVERSION     = {'v', 'e', 'r', 's', 'i', 'o', 'n'};
  static final char[] cENCODING    = {'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g'};
  static final char[] cSTANDALONE  = {'s', 't', 'a', 'n', 'd', 'a', 'l', 'o', 'n', 'e'};
  static final char[] cELEMENT     = {'E', 'L', 'E', 'M', 'E', 'N', 'T'};
  static final char[] cATTLIST     = {'A', 'T', 'T', 'L', 'I', 'S', 'T'};
  static final char[] cENTITY      = {'E', 'N', 'T', 'I', 'T', 'Y'};
  static final char[] cNOTATION    = {'N', 'O', 'T', 'A', 'T', 'I', 'O', 'N'};
  static final char[] cEMPTY       = {'E', 'M', 'P', 'T', 'Y'};
  static final char[] cANY         = {'A', 'N', 'Y'};
  static final char[] cCDATA       = {'C', 'D', 'A', 'T', 'A'};
  /**
   * cID is a prefix of cIDREF, which is a prefix of cIDREFS, and cNMTOKEN is a prefix of
   * cNMTOKENS, so a keyword match has to check the following character or try the longer token
   * first to tell them apart.
   */
  static final char[] cID          = { 'I', 'D'};
  static final char[] cIDREF       = {'I', 'D', 'R', 'E', 'F'};
  static final char[] cIDREFS      = {'I', 'D', 'R', 'E', 'F', 'S'};
  static final char[] cENTITIES    = {'E', 'N', 'T', 'I', 'T', 'I', 'E', 'S'};
  static final char[] cNMTOKEN     = {'N', 'M', 'T', 'O', 'K', 'E', 'N'};
  static final char[] cNMTOKENS    = {'N', 'M', 'T', 'O', 'K', 'E', 'N', 'S'};
  static final char[] cNDATA       = {'N', 'D', 'A', 'T', 'A'};
  static final char[] cINCLUDE     = {'I', 'N', 'C', 'L', 'U', 'D', 'E'};
  static final char[] cIGNORE      = {'I', 'G', 'N', 'O', 'R', 'E'};
  static final char[] cIMPLIED     = {'I', 'M', 'P', 'L', 'I', 'E', 'D'};
  static final char[] cREQUIRED    = {'R', 'E', 'Q', 'U', 'I', 'R', 'E', 'D'};
  static final char[] cFIXED       = {'F', 'I', 'X', 'E', 'D'};
  /**
   * cDECCREF is the first two chars of cHEXCREF, so testing the decimal form first would also
   * match the start of every hexadecimal character reference.
   */
  static final char[] cHEXCREF     = {'&', '#', 'x'};
  static final char[] cDECCREF     = {'&', '#'};

  /* parser states */

  static final int  ISTART       = 0;
  /**
   * Parser state codes start at ISTART = 0, with ICOUNT = 1 next.
   */
  static final int  ICOUNT       = 1;
  
  
  
}
