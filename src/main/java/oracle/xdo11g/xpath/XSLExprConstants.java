/*
 * Defines the integer codes shared by the XPath parser and evaluator: token kinds, literal kinds,
 * node tests, axes, function ids, value-type bit masks, default pattern priorities and property
 * names. Token and id constants are compared by equality, while the value-type and sequence
 * constants are single bits that are OR-ed into an expression's type word and tested with masks.
 * The parser returns tokens such as EOF from nextToken, and expression nodes compare operators and
 * function ids against these values when they analyse a tree.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.datamodel.OXMLConstants;

// Static constant definition interface for XPath evaluator.
public interface XSLExprConstants extends OXMLConstants {

  // The expression tokens.
  static final int TK_COMMA             =  1;
  /**
   * Punctuation and keyword tokens use 1 through 30, while operator and name tokens start at 100,
   * so the two groups never share a value.
   */
  static final int TK_SEMICOLON         =  2;
  static final int TK_DOT               =  3;
  static final int TK_DOTDOT            =  4;
  static final int TK_SLASH             =  5;
  static final int TK_SLASHSLASH        =  6;
  static final int TK_DOLLAR            =  7;
  static final int TK_QUOTE             =  8;
  static final int TK_DOUBLEQUOTE       =  9;
  static final int TK_IF_LPAR           = 10;
  static final int TK_THEN              = 11;
  static final int TK_ELSE              = 12;
  static final int TK_FOR_DOLLAR        = 13;
  static final int TK_SOME_DOLLAR       = 14;
  static final int TK_EVERY_DOLLAR      = 15;
  static final int TK_SATISFIES         = 16;

  static final int TK_OF_TYPE           = 17;
  static final int TK_TYPE              = 18;
  static final int TK_IN                = 19;
  static final int TK_INSTANCE_OF       = 20;
  static final int TK_CAST_AS           = 21;
  static final int TK_CASTABLE_AS       = 22;
  static final int TK_TREAT_AS          = 23;
  static final int TK_RETURN            = 24;

  static final int TK_LPAREN            = 25;
  static final int TK_RPAREN            = 26;
  static final int TK_LSQBRACE          = 27;
  static final int TK_RSQBRACE          = 28;
  static final int TK_LCURLYBRACE       = 29;
  static final int TK_RCURLYBRACE       = 30;
  static final int TK_ADDOP             = 100;
  static final int TK_MULTOP            = 101;
  static final int TK_UNIONOP           = 102;
  static final int TK_INTERSECTOP       = 103;
  static final int TK_UNARYOP           = 104;
  static final int TK_COMPAREOP         = 105;
  static final int TK_RANGEOP           = 106;
  /**
   * getPositionTest in XSLExprBase combines both operands of an and-node. For [position()=2 and
   * position()=5], ln is 2 and rn is 5. The first test fails because 5 > 2, and the second returns
   * ln because 2 <= 5, giving 2. For a left operand of 0 and a right operand of 3, the first test
   * returns 3.
   */
  static final int TK_ANDOP             = 107;
  static final int TK_OROP              = 108;
  static final int TK_LITERAL           = 109;
  static final int TK_NODETEST          = 110;
  static final int TK_AXIS              = 111;
  static final int TK_VARNAME           = 112;
  static final int TK_FUNCTION          = 113;

  static final int TK_ITEMTYPE          = 114;
  static final int TK_OCCUR             = 115;
  static final int TK_VOID_SEQTYPE      = 116;
  static final int TK_KINDTEST          = 117;

  static final int TK_NCNAME            = 118;
  static final int TK_STAR              = 119;
  static final int TK_QNAME             = 120;

  /**
   * Literal kinds occupy the 300 range, apart from every token code above.
   */
  static final int INTEGER_LIT          = 300;
  static final int DOUBLE_LIT           = 301;
  static final int DECIMAL_LIT          = 302;
  static final int STRING_LIT           = 303;

  /**
   * Node kind tests are numbered in the 400s. The name-test forms that follow start at 450, so a
   * kind test and a name test cannot be confused.
   */
  static final int PI_TEST              = 400;
  static final int COMMENT_TEST         = 401;
  static final int TEXT_TEST            = 402;
  static final int ANYKIND_TEST         = 403;
  static final int DOC_TEST             = 404;
  static final int ELEMENT_TEST         = 405;
  static final int ATTR_TEST            = 406;
  static final int SCHEMA_ELEMENT_TEST  = 407;
  static final int SCHEMA_ATTR_TEST     = 408;

  static final int STAR_NT              = 450;
  static final int QNAME_NT             = 451;
  static final int STARNS_NT            = 452;
  static final int NSSTAR_NT            = 453;

  /**
   * Axis codes run from 501 to 513 with no gaps.
   */
  static final int CHILD_AXIS              = 501;
  static final int DESCENDANT_AXIS         = 502;
  static final int ATTRIBUTE_AXIS          = 503;
  static final int SELF_AXIS               = 504;
  static final int FOLLOWING_AXIS          = 505;
  static final int NAMESPACE_AXIS          = 506;
  static final int PARENT_AXIS             = 507;
  static final int ANCESTOR_AXIS           = 508;
  static final int PRECEDING_AXIS          = 509;
  static final int DESCENDANTORSELF_AXIS   = 510;
  static final int FOLLOWINGSIBLING_AXIS   = 511;
  static final int PRECEDINGSIBLING_AXIS   = 512;

  static final int ANCESTORORSELF_AXIS = 513;

  /**
   * Function classes are kept in the 600s, separate from the negative ids of individual functions.
   */
  static final int FN_BUILTIN           = 600;
  static final int FN_EXTENSION         = 601;
  static final int FN_USERDEFINED       = 602;

  static final int ITEM_TYPE            = 710;
  static final int ATOMIC_TYPE          = 711;

  static final int STAR_OCCUR           = 720;
  static final int PLUS_OCCUR           = 721;
  static final int QMARK_OCCUR          = 722;

  /**
   * createExpression and createPattern call nextToken after parsing and throw error 1026 unless it
   * returns this value, so any trailing text is rejected. Both this and TK_ERROR are negative and
   * cannot collide with any positive token code.
   */
  static final int EOF                  = -1;
  static final int TK_ERROR             = -2;

  // The Curly braces for parsing.
  static final int LEFTCURLYBRACES      = '{';
  static final int RIGHTCURLYBRACES     = '}';

  /**
   * Specific functions and special forms use negative ids from -16 down. They therefore never
   * equal EOF (-1), TK_ERROR (-2) or any positive token.
   */
  static final int FIRSTOFTYPE          = -16;
  static final int LASTOFTYPE           = -17;

  static final int FIRSTOFANY           = -18;
  static final int LASTOFANY            = -19;

  static final int COUNTFN              = -23;
  /**
   * getPositionTest compares a function call's funcId with this value to recognise position() = n,
   * or n = position(), when one operand is a constant.
   */
  static final int POSITIONFN           = -24;
  static final int IDFN                 = -26;

  static final int KEYFN                = -28;
  static final int DOCUMENTFN           = -30;
  static final int GENERATEIDFN         = -35;

  static final int IDLITFN              = -55;
  static final int KEYLITFN             = -56;

  static final int EXTENSIONFUNCTION    = -57;

  static final int EXPRFILTER           = -75;

  static final int FORMATNUMBERFN       = -99;

  static final int SYSTEMPROPERTYFN      = -110;
  static final int EXTFUNCTIONAVAILABLEFN = -111;
  static final int EXTELEMENTAVAILABLEFN  = -112;
  static final int UNPARSEDENTITYURIFN    = -113;
  static final int UNPARSEDENTITYPUBLICIDFN = -114;


  static final int UNPARSEDTEXTFN       = -201;
  static final int SORTFN               = -202;
  static final int CURRENTGROUPFN       = -203;
  static final int CURRENTGROUPKEYFN    = -204;


  /**
   * Each value kind is a single bit from 0x1 up to 0x00800000, so several kinds can be OR-ed into
   * one exprType. isExprType ANDs with 0x00FFFFFE, which drops ANYSIMPLEVALUE and every sequence
   * bit.
   */
  static final int ANYSIMPLEVALUE       = 0x00000001;
  static final int STRINGVALUE          = 0x00000002;
  static final int BOOLEANVALUE         = 0x00000004;
  static final int FLOATVALUE           = 0x00000008;
  static final int DOUBLEVALUE          = 0x00000010;
  static final int DECIMALVALUE         = 0x00000020;
  static final int DURATIONVALUE        = 0x00000040;
  static final int DATETIMEVALUE        = 0x00000080;
  static final int TIMEVALUE            = 0x00000100;
  static final int DATEVALUE            = 0x00000200;
  static final int GYEARMONTHVALUE      = 0x00000400;
  static final int GYEARVALUE           = 0x00000800;
  static final int GMONTHVALUE          = 0x00001000;
  static final int GMONTHDAYVALUE       = 0x00002000;
  static final int GDAYVALUE            = 0x00004000;
  static final int HEXBINARYVALUE       = 0x00008000;
  static final int BASE64BINARYVALUE    = 0x00010000;
  static final int ANYURIVALUE          = 0x00020000;
  static final int QNAMEVALUE           = 0x00040000;
  static final int NOTATIONVALUE        = 0x00080000;
  static final int INTEGERVALUE         = 0x00100000;

  static final int NODEVALUE            = 0x00200000;
  static final int RESULTTREEVALUE      = 0x00400000;

  static final int EXTENSIONVALUE       = 0x00800000;

  // Sequence type bits.
  static final int SINGLETON            = 0x01000000;
  static final int SEQUENCE             = 0x02000000;
  static final int MIXED_SEQ            = 0x04000000; 
  static final int EMPTY_SEQ            = 0x08000000;

  /**
   * This sets all twenty bits from STRINGVALUE (bit 1) through INTEGERVALUE (bit 20), giving
   * 0x001FFFFE. ANYSIMPLEVALUE, node, result-tree and extension values are left out.
   */
  static final int ATOMICVALUE  = STRINGVALUE | BOOLEANVALUE | FLOATVALUE | 
  DOUBLEVALUE | DURATIONVALUE | DECIMALVALUE | 
  DATETIMEVALUE | TIMEVALUE | DATEVALUE | GYEARMONTHVALUE | GYEARVALUE |
  GMONTHDAYVALUE | GDAYVALUE | GMONTHVALUE | HEXBINARYVALUE | BASE64BINARYVALUE | 
  QNAMEVALUE | NOTATIONVALUE | INTEGERVALUE | ANYURIVALUE;
  
  /**
   * Adding the node, result-tree and extension bits gives 0x00FFFFFE, the same mask that
   * isExprType applies.
   */
  static final int ITEMVALUE = ATOMICVALUE | NODEVALUE | RESULTTREEVALUE |
  EXTENSIONVALUE;

  /**
   * Evaluates to 0x00100038: the float (0x8), double (0x10), decimal (0x20) and integer (0x100000)
   * bits.
   */
  static final int NUMERICVALUE = FLOATVALUE | DOUBLEVALUE | DECIMALVALUE |
  INTEGERVALUE;

  /**
   * Each value kind is paired with a SEQUENCE form and a SINGLETON form. For example, STRING_SEQ
   * is 0x02000002 and SINGLE_STRING is 0x01000002.
   */
  static final int STRING_SEQ       = SEQUENCE | STRINGVALUE;
  static final int SINGLE_STRING    = SINGLETON | STRINGVALUE;

  static final int BOOLEAN_SEQ      = SEQUENCE | BOOLEANVALUE;
  static final int SINGLE_BOOLEAN   = SINGLETON | BOOLEANVALUE;

  static final int FLOAT_SEQ        = SEQUENCE | FLOATVALUE;
  static final int SINGLE_FLOAT     = SINGLETON | FLOATVALUE;

  static final int DOUBLE_SEQ       = SEQUENCE | DOUBLEVALUE;
  static final int SINGLE_DOUBLE    = SINGLETON | DOUBLEVALUE; 

  static final int DECIMAL_SEQ      = SEQUENCE | DECIMALVALUE;
  static final int SINGLE_DECIMAL   = SINGLETON | DECIMALVALUE;

  static final int DURATION_SEQ     = SEQUENCE | DURATIONVALUE;
  static final int SINGLE_DURATION  = SINGLETON | DURATIONVALUE;


  static final int DATETIME_SEQ     = SEQUENCE | DATETIMEVALUE;
  static final int SINGLE_DATETIME  = SINGLETON | DATETIMEVALUE;

  static final int TIME_SEQ         = SEQUENCE | TIMEVALUE;
  static final int SINGLE_TIME      = SINGLETON | TIMEVALUE;

  static final int DATE_SEQ         = SEQUENCE | DATEVALUE;
  static final int SINGLE_DATE      = SINGLETON | DATEVALUE;

  static final int GYEARMONTH_SEQ   = SEQUENCE | GYEARMONTHVALUE;
  static final int SINGLE_GYEARMONTH = SINGLETON | GYEARMONTHVALUE;

  static final int GYEAR_SEQ        = SEQUENCE | GYEARVALUE;
  static final int SINGLE_GYEAR     = SINGLETON | GYEARVALUE;

  static final int GMONTH_SEQ       = SEQUENCE | GMONTHVALUE;
  static final int SINGLE_GMONTH    = SINGLETON | GMONTHVALUE;

  static final int GMONTHDAY_SEQ    = SEQUENCE | GMONTHDAYVALUE;
  static final int SINGLE_GMONTHDAY = SINGLETON | GMONTHDAYVALUE;

  static final int GDAY_SEQ         = SEQUENCE | GDAYVALUE;
  static final int SINGLE_GDAY      = SINGLETON | GDAYVALUE;

  static final int HEXBINARY_SEQ    = SEQUENCE | HEXBINARYVALUE;
  static final int SINGLE_HEXBINARY = SINGLETON | HEXBINARYVALUE;

  static final int BASE64BINARY_SEQ = SEQUENCE | BASE64BINARYVALUE;
  static final int SINGLE_BASE64BINARY = SINGLETON | BASE64BINARYVALUE;

  static final int ANYURI_SEQ       = SEQUENCE | ANYURIVALUE;
  static final int SINGLE_ANYURI    = SINGLETON | ANYURIVALUE;

  static final int QNAME_SEQ        = SEQUENCE | QNAMEVALUE;
  static final int SINGLE_QNAME     = SINGLETON | QNAMEVALUE;

  static final int NOTATION_SEQ     = SEQUENCE | NOTATIONVALUE;
  static final int SINGLE_NOTATION  = SINGLETON | NOTATIONVALUE;

  static final int INTEGER_SEQ      = SEQUENCE | INTEGERVALUE;
  static final int SINGLE_INTEGER   = SINGLETON | INTEGERVALUE;

  static final int NODE_SEQ         = SEQUENCE | NODEVALUE;
  static final int SINGLE_NODE      = SINGLETON | NODEVALUE;

  static final int EXTENSION_SEQ    = SEQUENCE | EXTENSIONVALUE;
  static final int SINGLE_EXTENSION = SINGLETON | EXTENSIONVALUE;
  /**
   * Result trees have only a singleton combination here.
   */
  static final int SINGLE_RESULTTREE = SINGLETON | RESULTTREEVALUE;

  // keywords
  static final int CURRENTFN            = -156;
  static final int  QNAMEFN              =-157;
  static final int NOTFN           =-158;
  static final int BOOLEANFN       =-159;

  /**
   * These are float priorities for match patterns, of the kind stored in XSLExprBase.priority
   * through setPriority and read back with getPriority.
   */
  static final float DEFNEGPRIORITY        = -0.5f;
  static final float DEFNSSTARPRIORITY     = -0.25f;
  static final float DEFZEROPRIORITY       = 0.0f;
  static final float DEFPOSPRIORITY        = 0.5f;

  /**
   * These name strings are matched as plain text. XSLEXTCONSTRUCTOR holds the name "new".
   */
  public static final String XSLVERSION        = "version";
  public static final String XSLVENDOR         = "vendor";
  public static final String XSLVENDORURL      = "vendor-url";
  public static final String XSLPRODUCTNAME    = "product-name";
  public static final String XSLPRODUCTVERSION = "product-version";
  public static final String XSLISSCHEMAWARE = "is-schema-aware";
  public static final String XSLSUPPORTSERIALIZATION = "supports-serialization";
  public static final String XSLSUPPORTSBACKWARDSCOMP = "supports-backwards-compatibility";
  public static final String XSLEXTCONSTRUCTOR     = "new";

  /**
   * This is the default collation URI: the codepoint collation from the XPath functions namespace,
   * which compares strings by character code.
   */
  public static final String XPATHDEFAULTCOLLATION = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
}
