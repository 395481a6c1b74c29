/*
 * Holds the names, namespace URIs, default values and small integer codes shared by the XSLT
 * instruction classes. Every field of an interface is implicitly public, static and final, so
 * implementing classes such as XSLCondition, XSLCopy and XSLElement use the names unqualified. The
 * string fields are compile-time constants and therefore interned, which is what lets those
 * classes compare names with == (localName == CHOOSE, qName == TEST). That test fails for an equal
 * string that was not interned, so callers intern values first, as XSLCopy does with
 * rawName.intern() != "no".
 */
package oracle.xdo11g.xslt;

public interface XSLConstants {

  /**
   * Either name may appear on the stylesheet root element.
   */
  final String STYLESHEET           = "stylesheet";
  final String TRANSFORM            = "transform";

  // XSL Instructions names
  final String APPLY_TEMPLATES       = "apply-templates";
  final String TEMPLATE              = "template";
  final String CALL_TEMPLATE         = "call-template";
  final String APPLY_IMPORTS         = "apply-imports";
  final String FOR_EACH              = "for-each";
  final String VALUE_OF              = "value-of";
  final String COPY_OF               = "copy-of";
  final String NUMBER                = "number";
  /**
   * XSLCondition handles both choose and if; its getElementType maps choose to MISC_ELEMENTS and
   * every other name to INST_TEMPLATE.
   */
  final String CHOOSE                = "choose";
  final String IF                    = "if";
  final String TEXT                  = "text";
  final String PI                    = "processing-instruction";
  final String COMMENT               = "comment";
  final String ELEMENT               = "element";
  final String ATTRIBUTE             = "attribute";
  final String ATTRIBUTE_SET         = "attribute-set";
  final String USE_ATTRIBUTE_SETS    = "use-attribute-sets";
  final String USE                   = "use";
  final String MATCH                 = "match";
  final String COPY                  = "copy";
  final String IMPORT                = "import";
  final String INCLUDE               = "include";
  final String FALLBACK              = "fallback";
  final String VARIABLE              = "variable";
  final String KEY                   = "key";
  final String MESSAGE               = "message";
  final String LOCALE                = "locale";
  final String COLLATION             = "collation";
  final String OUTPUT                = "output";
  final String NAMESPACE_ALIAS       = "namespace-alias";
  final String DEFAULT_COLLATION     = "default-collation";
  final String EXCLUDE_RESULT_PREFIXES     = "exclude-result-prefixes";
  final String EXTENSION_ELEMENT_PREFIXES  = "extension-element-prefixes";
  final String XPATH_DEFAULT_NAMESPACE     = "xpath-default-namespace";
  final String XPATH_DEFAULT_NS            = "#xpath-default-namespace";
  final String DECIMAL_FORMAT        = "decimal-format";
  final String XSLFUNCTION           = "function";
  final String XSLSORTKEY            = "sort-key";
  final String FOR_EACH_GROUP        = "for-each-group";
  final String NEXT_MATCH            = "next-match";
  final String RESULT_DOCUMENT       = "result-document";
  final String CHARACTER_MAP         = "character-map";
  final String OUTPUT_CHARACTER      = "output-character";
  final String XSLSEQUENCE           = "sequence";
  final String PERFORM_SORT          = "perform-sort";
  final String XSLDOCUMENT           = "document";

  // DecimalFormat attributes names
  final String DECIMAL_SEPARATOR     = "decimal-separator";
  final String GROUP_SEPARATOR       = "grouping-separator";
  final String INFINITY              = "infinity";
  final String MINUS_SIGN            = "minus-sign";
  final String NAN                   = "NaN";
  final String PERCENT               = "percent";
  final String PER_MILLE             = "per-mille";
  final String ZERO_DIGIT            = "zero-digit";
  final String DIGIT                 = "digit";
  final String PATTERN_SEPARATOR     = "pattern-separator";

  //Output attributes
  final String SEPARATOR              = "separator";

    // DecimalFormat default attribute values
  final String DEFAULT_DECIMAL_SEPARATOR      = ".";
  final String DEFAULT_GROUP_SEPARATOR        = ",";
  final String DEFAULT_INFINITY               = "Infinity";
  final String DEFAULT_MINUS_SIGN             = "-";
  final String DEFAULT_NAN                    = "NaN";
  final String DEFAULT_PERCENT                = "%";
  final String DEFAULT_PER_MILLE              = "&#x2030";
  final String DEFAULT_ZERO_DIGIT             = "0";
  final String DEFAULT_DIGIT                  = "#";
  final String DEFAULT_PATTERN_SEPARATOR      = ";";

  // Other names
  final String PARAM                = "param";
  final String SORT                 = "sort";
  final String WITH_PARAM           = "with-param";
  /**
   * These are counted only as children of choose, and only when the child's namespace is
   * XSLNAMESPACE: XSLCondition.appendChild raises error 1010 for an otherwise that comes before
   * any when, and error 1029 for any child appended after an otherwise.
   */
  final String WHEN                 = "when";
  final String OTHERWISE            = "otherwise";
  final String NODE_SET             = "node-set";
  // Attribute names
  final String NAME                 = "name";
  final String NAMESPACE            = "namespace";
  final String DISABLEOUTESC        = "disable-output-escaping";
  final String HREF                 = "href";
  final String FORMAT               = "format";
  /**
   * Attribute names are matched by identity as well, so select and test are recognised only when
   * the parser passes the interned name with an empty namespace.
   */
  final String SELECT               = "select";
  final String TEST                 = "test";
  final String MODE                 = "mode";
  final String TERMINATE            = "terminate";
  final String ELEMENTS             = "elements";
  final String PRIORITY             = "priority";
  final String VERSION              = "version";
  final String OVERRIDE             = "override";
  final String GROUPBY              = "group-by";
  final String GROUPADJACENT        = "group-adjacent";
  final String GROUPSTARTINGWITH    = "group-starting-with";
  final String GROUPENDINGWITH      = "group-ending-with";
  /**
   * Read by XSLCopy and XSLCopyOf, where only the exact value "no" turns namespace copying off,
   * and a version equal to V10 forces it back on.
   */
  final String COPY_NAMESPACES      =  "copy-namespaces";
  final String USE_CHARACTER_MAPS   =  "use-character-maps";
  final String CHARACTER            =  "character";
  final String STRING               =  "string";
  final String STYLESHEET_PREFIX    =  "stylesheet-prefix";
  final String RESULT_PREFIX        =  "result-prefix";


  /**
   * Both begin with '#', which cannot start an XML name, so neither can collide with a real
   * namespace prefix.
   */
  final String DEFAULT_PREFIX               = "#default";
  final String ALL_PREFIX                   = "#all";

  final float NEGINFPRIORITY = -1000;

  // XSLNode type
  public final static int  INIT              = 0;
  /**
   * Node-type codes 0 to 8 stored in an XSLNode's elementType; for example XSLCopyOf sets EMPTY
   * (3), while XSLCopy and XSLElement set INST_TEMPLATE (7).
   */
  public final static int  IMPORTS           = 1;
  public final static int  TOP_LEVEL         = 2;
  public final static int  EMPTY             = 3;
  public final static int  MISC_ELEMENTS     = 4;
  public final static int  CHAR_TEMPLATE     = 5;
  public final static int  MISC_TEMPLATE     = 6;
  public final static int  INST_TEMPLATE     = 7;
  public final static int  XSL_TEXT_ONLY     = 8;

  /**
   * Property key that XSLDocumentBuilder sets to Boolean.TRUE on a text node it builds while
   * output escaping is disabled inside a variable context.
   */
  final static String DISABLEOUTESC_PROP    = "oracle.xdo11g.disable-output-escaping";

  // Stripping Elements
  final static String STRIP_SPACE      = "strip-space";
  final static String PRESERVE_SPACE   = "preserve-space";

  // XSL Namespace URI
  final static String XSLNAMESPACE      = "http://www.w3.org/1999/XSL/Transform";
  final static String XHTMLNAMESPACE    = "http://www.w3.org/1999/xhtml";
  final static String FNNAMESPACE       = "http://www.w3.org/2005/xpath-functions";
  final static String XSNAMESPACE       = "http://www.w3.org/2001/XMLSchema";
  // Extension function namespace
  final static String XSLEXTFUNCNS      = "http://www.oracle.com/XSL/Transform/java/";
  /**
   * The two extension URIs differ only by the trailing slash, so they are distinct values and an
   * equality test tells them apart.
   */
  final static String XSLBUILTINNS      = "http://www.oracle.com/XSL/Transform/java";
  // extension function attributes
  final static String EXTLIB            = "extlib";
  final static String CLASSNAME         = "classname";
  final static String IMPLEMENTS        = "implements";
  final static String LANGUAGE        = "language";

  // XSLT 2.0
  final static String XSLT_SPEC_VERSION = "2.0";
  /**
   * Numeric twin of XSLT_SPEC_VERSION; changing one without the other leaves them disagreeing.
   */
  public final static double XSLT_SPEC_VERSION_NUMBER = 2.0;
  final static String ORACLE_NAME       = "Oracle Corporation.";
  final static String ORACLE_URL        = "http://www.oracle.com";


  /**
   * Stylesheet index constants
   */
  public final static int TEMPLATE_INDEX_NULL       = -1;
  /**
   * Both markers are negative, so they can be told apart from any non-negative template index.
   */
  public final static int TEMPLATE_INDEX_CALLTEMPLATE = -2;

  /**
   * Variable index constants
   */
  public final static int VARIABLE_NOT_INDEXED       = -1;
  /**
   * Negative like the template markers, so neither can be mistaken for a non-negative variable
   * index.
   */
  public final static int VARIABLE_GLOBAL_REF        = -2;

  // error level
  final static int FATAL_ERROR                  = 0;
  /**
   * Severity passed as the second argument of error1 and error2; every such call in the shown
   * instruction classes passes ERROR.
   */
  final static int ERROR                        = 1;
  final static int WARNING                      = 2;

  // version number
  final static int V20                          = 20;
  /**
   * The codes are ordered (10 < 20): XSLCopy and XSLCopyOf test version == V10 to force namespace
   * copying, and XSLCopyOf tests version >= V20 to write each atomic value separately, whereas
   * version 10 writes the single string value of the whole sequence.
   */
  final static int V10                          = 10;


}
