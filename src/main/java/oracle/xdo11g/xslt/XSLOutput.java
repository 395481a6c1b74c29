package oracle.xdo11g.xslt;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xdo11g.jaxp.JXUtil;
import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xqxp.XQException;

/**
 * This class represents an
 * <a href="http://www.w3.org/TR/xslt#output">xsl:output</a> element
 * within an XSL stylesheet. The attributes of an xsl:output element
 * specify how the result tree is to be output.  
 */

public class XSLOutput extends XSLNode implements XSLConstants, Cloneable {
  /**
   * Empty string marks "not specified"; getters compare with == against interned literals, so
   * every value stored here must be interned or "".
   */
  String method;
  String version;
  String encoding;
  boolean bom;
  boolean setbommanually = false;
  String standalone;
  String mediaType;
  /**
   * Tri-state: -1 means unset and is resolved lazily from the method in getIndent, 0 is no, 1 is
   * yes.
   */
  int    indent;
  /**
   * Tri-state like indent: -1 is resolved in getOmitXMLDecl, 0 keeps the declaration, 1 omits it.
   */
  int    omitXMLDecl;
  /**
   * Once true, later omit-xml-declaration values are ignored, so an encoding or standalone that
   * forces a declaration under XSLT 2.0 wins.
   */
  boolean ignoreOmitXMLDecl;
  String doctypePublic;
  String doctypeSystem;

  Hashtable cdataSectionElements;
  boolean isChMapped = false;
  HashMap mappings;
  Vector calledCharacterMaps;
  NSName name2;
  boolean ict = true;
  boolean eua = true;
  String  normunicode10gr1 = "no";

  String  normunicode = NONE;
  static String NFC = "NFC";
  static String NFD = "NFD";
  static String NKFC = "NFKC";
  static String NKFD = "NFKD";
  static String FULLY_NORMALIZED = "fully-normalized";
  static String NONE = "none";

  /**
   * Both sit above 0x10000 so they never collide with the small codes 0 to 3 that
   * normalizationForm returns for the real forms.
   */
  public static final int INONE              = 0x10000;
  public static final int IFULLY_NORMALIZED  = 0x10001;
  
  final static String INCLUDE_CONTENT_TYPE = "include-content-type";
  final static String ESCAPE_URI_ATTRIBUTES = "escape-uri-attributes";
  final static String NORMALIZATION_FORM = "normalization-form";
  final static String NORMALIZE_UNICODE = "normalize-unicode";
  final static String BYTE_ORDER_MARK = "byte-order-mark";

  String oraHref;
  String oraName;
  boolean oraOmitXMLEncoding;

  Hashtable outProps;
  final static String HTML = "html";
  final static String XML = "xml";
  final static String TEXT = "text";
  final static String XHTML = "xhtml";
  final static String YES = "yes";
  final static String NO = "no";
  final static String OMIT = "omit";
  final static String ORAHREF = "href";
  final static String OMIT_XML_ENCODING = "omit-xml-encoding";

  Properties m_props;
  Properties m_defaultProps;


  /**
   * Creates a new object of the XSLOutput class that represents an
   * xsl:output element. 
   *
   */
  public XSLOutput (XSLStylesheet xss) throws XSLException {
    super (xss);
    elementType = 3;
    initialize();  
  }

  /**
   * Initializes the elements of the XSLOutput instance.
   */
  void initialize () {
    method = "";
    version = "";
    encoding = "";
    // for XSLT 2.0
    bom = false;
    setbommanually = false;

    standalone = "";  
    mediaType = "";
    indent = -1;
    omitXMLDecl = -1;
    ignoreOmitXMLDecl = false;
    doctypePublic = "";
    doctypeSystem = "";
    outProps = new Hashtable(20);
    name2 = null;
    
    ict = true;
    eua = true;
    normunicode = NONE;
    normunicode10gr1 = "no";

    oraName = "";
    oraOmitXMLEncoding = false;    

    m_defaultProps = new Properties();
    // m_props falls back to m_defaultProps, so reloading the defaults for a new method changes
    // lookups of every key not set explicitly.
    m_props = new Properties(m_defaultProps);
    JXUtil.setDefaultProps(m_defaultProps, XML);
  }

  boolean isCDATASectionElement () {
    // True as soon as any cdata-section-elements value has been processed, even if it produced no
    // names.
    return ((cdataSectionElements != null) ? true : false);
  }

  boolean checkCDATASectionElement (String expandedName) {
    if (cdataSectionElements == null) return false;

    return (cdataSectionElements.get(expandedName)) != null;
  }
  
  String getOraHref() {
    return oraHref;
  }
  
  void setOraHref(String href) {
    oraHref = href;
  }
  
  boolean getOraOmitXMLEncoding() {
    return oraOmitXMLEncoding;
  }
  
  void setOraOmitXMLEncoding(boolean t) {
    oraOmitXMLEncoding = t ;
  }

  /**
   * returns a Qname
   */
  NSName getName2() {
    return name2;
  }

  /**
   * The name
   */
  String getName() {
    return oraName;
  }

  void setName(String value) {
    oraName = value;
  }


  /**
   * returns a method type
   */
  String getMethod() {
    return method;
  }

  /**
   * By default, a formatter yields markup that follows XML syntax. However, the
   * stylesheet may use the method attribute of the xsl:output element to
   * specify that the formatter is to follow HTML or text output conventions.
   * @param value "xml", "html", "xhtml", "text", or non-standard must be
   *        interned
   */
  public void setMethod (String value) {
    method = value;
  }  

  /**
   * Returns the element type names of all the elements for which the
   * formatter must use CDATA sections for their string-value while
  * formatting.
   * @return Hashtable
   */
  Hashtable getCdataSectionElements() {
    return cdataSectionElements;
  }


  void setCdataSectionElements(Hashtable tableVal) {
    cdataSectionElements = tableVal;
  }
  
/**
   * For XML and HTML, the value of the version attribute is a version for the
   * output method. For XML, it specifies the version of the XML specification
   * to which the markup produced by the formatter will conform. XML version
   * 1.0 is specified by [XML]. <br>
   * <br>
   * <br>
   * For HTML, the version attribute specifies the version of the HTML
   * specification to which the formatter will try to conform. The formatter
   * should use this attribute in selecting appropriate syntax for the emitted
   * HTML. For example, for version 4.0 of HTML, the formatter is not to used
   * empty tags such as <br />. The output method must output a
   * &lt;META&nbsp;HTTP-EQUIV="Content-Type"> for HTML in conformance with
   * section 5.2 of [HTML 4.0].
   * @param value the value for a version attribute
   */
  void setVersion (String value) {
    // Interning is required because getVersion tests the stored value with ==.
    if (value != null) version = value.intern();
    else version = "";
  }

  /**
   * For XML and HTML, the value of the version attribute is a version for the
   * output method. For XML, it specifies the version of the XML specification
   * to which the markup produced by the formatter will conform. XML version
   * 1.0 is specified by [XML]. <br>
   * <br>
   * For HTML, the version attribute specifies the version of the HTML
   * specification to which the formatter will try to conform. The formatter
   * uses this attribute in selecting appropriate syntax for the emitted HTML.
   * For example, for version 4.0 of HTML, the formatter is not to use empty
   * tags such as <br /> . The output method will output a &lt;META
   * HTTP-EQUIV="Content-Type"> for HTML in conformance with section 5.2 of
   * [HTML 4.0].
   * @return version value of a version
   */
  String getVersion () {
    // With no method, 1.0 is returned but not stored, so a method set later can still pick its own
    // default; with a method, the default is cached.
    if (version == "") {
      if (method == HTML) version = "4.0";
      else if (method == "") return "1.0";
      else version = "1.0";
    }
    return version;
  }

  /**
   * The attribute encoding only applies when the output method is xml, html,
   * xhtml, or text. For the html and xhtml methods, if the encoding attribute
   * is specified, the formatter will output encoding information as either
   * &lt;META HTTP-EQUIV="Content-Type" CONTENT="content; charset=enc"> for
   * HTML or
   * &lt;META http-equiv="Content-Type" content="content; charset=enc">
   * (note lowercase element and attributes)  for XHTML. In this case,
   * the value of enc will be taken from the encoding attribute and the
   * value of content will be taken from the media-type attribute, if it
   * is specified.
   *
   * @return UTF-8 if the encoding attribute was not specified in the
   * xsl:output declaration of the default output type.
   */
  String getEncoding () {
    // This is a reference comparison, which only works because setters store interned values or
    // the literal "".
    if (encoding == "") { 
      return "UTF-8";
    } else { 
      return encoding; 
    }
  }

  /**
   * Tells if encoding is explicitly specified.
   *
   * @return true encoding was explicitly specified, false otherwise
   */
  boolean isEncodingSpecified () {
    if (encoding == "") return false;
    else return true;
  }

  /**
   * value of encoding attribute of xsl:output
   */
  void setEncoding (String value) {
    if (value != null) encoding = value.intern();
    else encoding = "";
    // Must run after the field is updated, since the default BOM depends on the new encoding.
    setDefaultBOM();
  }


  /**
   * value of byte-order-mark attribute of xsl:output
   */

  void setBOM(boolean b) {
    bom = b;
    setbommanually = true;
  }

  boolean getBOM() {
    return bom;
  }

  /**
   * Only ever turns the BOM on: UTF-16 under XSLT 2.0 or later with no explicit byte-order-mark;
   * any other encoding leaves bom as it was.
   */
  private void setDefaultBOM() {
    // 
    // recalculate default BOM
    // unless the byte-order-mark attribute has been set explicitly
    //
    
    if(encoding.equalsIgnoreCase("UTF-16")) 
      if(xss.getXSLTVersion() >= 20) {
        if(!setbommanually )
          bom = true;
      }
  }


  /**
   * The value of the standalone attribute is either "yes" or "no". If it is
   * "yes", then a standalone="yes" will be output in the xml
   * declaration.
   *
   * @return empty string if the standalone attribute was not specified in the
   * xsl:output declaration
   */
  String getStandalone () {
    // A value of "omit" is cleared to "" on first read, so the declaration gets no standalone
    // pseudo-attribute.
    if (standalone.equals(OMIT))
        standalone = "";
    return standalone;
  }

  /**
   * The value of the standalone attribute is either "yes" or "no". If it is
   * "yes", then a standalone="yes" will be output in the xml
   * declaration.
   * @param value yes or no must be interned
   */
  void setStandalone (String value) {
    if (value != null) standalone = value.intern();
    else standalone = "";
  }


  /**
   * The value of the omitXMLDeaclaration  attribute is either "yes" or "no". 
   * It is used only if the result method is xml. It controld output of
   * the declaration 
   * of xml version. If it is "yes", then a xml declaration is not output.
   * Otherwise the declaration is output. 
   *
   * @return true if the xml declaration is to be omitted
   */
  boolean getOmitXMLDecl () {
    // Defaults to keeping the declaration for xml or no method and omitting it for every other
    // method; the result is cached.
    if( omitXMLDecl == -1 ) {
      if( method == XML ||
          method == "" )
        omitXMLDecl = 0;//false;
      else omitXMLDecl = 1;//true;
    }
    if( omitXMLDecl == 1 ) return true;
    else return false;
  }

  /**
   * The value of the omitXMLDeclaration attribute is either "yes" or "no". If
   * it is "yes", then a xml declaration is not output. Otherwise the
   * declaration is output.
   */
  void setOmitXMLDecl (boolean value) {
    if( value ) omitXMLDecl = 1;//true;
    else omitXMLDecl = 0;//false;
  }

  /**
   * If a doctype-public value is specified, this should be used in the
   * document type declaration that is output. The xml output method must
   * output a document type declaration containing doctype-public as the public
   * identifier and doctype-system as the system identifier, if
   * doctype-system was specified.
   * @return doctype-public atribute
   */
  String getDoctypePublic () {
    return doctypePublic;
  }

  /**
   * If a doctype-public value is specified, this should be used in the
   * document type declaration that is output. The xml output method must
   * output a document type declaration containing doctype-public as the public
   * identifier and doctype-system as the system identifier, if
   * doctype-system was specified.
   */
  void setDoctypePublic (String value) {
    if (value != null) doctypePublic = value.intern();
    else doctypePublic = "";
  }

  /**
   * There is no guarantee that a system identifier can be used to retrieve an
   * actual DTD that can be used to validate doc ument conforming to that DTD;
   * for example, the system identifier may just be universal index identifier,
   * which is only a unique identifier and carries no implicit directions
   * for retrieving an actual document.
   * @return doctype-system attribute
   */
  String getDoctypeSystem () {
    return doctypeSystem;
  }

  /**
   * There is no guarantee that a system identifier can be used to retrieve an
   * actual DTD that can be used to validate document conforming to that DTD;
   * for example, the system identifier may just be universal index identifier,
   * which is only a unique identifier and carries no implicit directions
   * for retrieving an actual document.
   */
  void setDoctypeSystem (String value) {
    if (value != null) doctypeSystem = value.intern();
    else doctypeSystem = "";
  }

  /**
   * If the indent value is "yes", then additional whitespace may be output to
   * indicate the structure of the document. Such whitespace must not be added
   * when the the output method is "text", and should not be added when
   * the xsl:strip-space value was specified.
   *
   * @return indent
   */
  boolean getIndent() {
    // Only xml, no method and html get a default; for text, xhtml and other methods indent stays
    // -1 and this returns false on each call.
    if ( indent == -1 ) {
      if ( method == XML ||
           method == "" )
        indent = 0;
      else if ( method == HTML ) 
        indent = 1;
    }
    if( indent == 1 ) return true;
    else return false;
  }

  /**
   * If the indent value is "yes", then additional whitespace may be
   * output to indicate the structure of the document. Such whitespace
   * must not be added when the the output method is "text", and
   * should not be added when the xsl:strip-space value was
   * specified.
   * @param value yes or no
   */
  void setIndent (boolean value) {
    if( value ) indent = 1;//true;
    else indent = 0;//false;
  }

  /**
   * The attribute "media-type" only applies when the methods is "xml", "html
  * ", "xhtml", or "text".
   * @return text/xml for xml and empty methods, text/html for html and xhtml,
   * and text/plain for text
   */
  String getMediaType () {
    // As in getVersion, the default for an unset method is returned without caching so a later
    // method can change it.
    if (mediaType == "") {
      if (method == HTML) mediaType = "text/html";
      else if (method == TEXT) mediaType = "text/plain";
      else if (method == XHTML) mediaType = "text/html";
      else if (method == "") return "text/xml";
      else mediaType = "text/xml";
    }
    return mediaType;
  }

  /**
   * The attribute "media-type" only applies when the methods is "xml", "html ",
   * "xhtml", or "text".
   */
  void setMediaType (String value) {
    if (value != null) mediaType = value.intern();
    else mediaType = "";
  }

  boolean getIncludeContentType() {
    return ict;
  }

  void setIncludeContentType(boolean value) {
    ict = value;
  }

  boolean getEscapeURIAttributes() {
    return eua;
  }

  void setEscapeURIAttributes( boolean value) {
    eua = value;
  }

  public void setAttribute (String uri, 
                            String localName, 
                            String name, 
                            String value)
    throws XSLException, XQException 
  {
    // The namespace test is by reference; it assumes the namespace field holds an interned string.
    if( ( namespace ==  "http://www.oracle.com/XSL/Transform/java" ) &&
        ( uri == "" ) ) 
      outProps.put (name, value);
    else
      super.setAttribute (uri, localName, name, value);
  }
  
  public String getAttribute (String uri, String name) throws XSLException {
    if( ( namespace ==  "http://www.oracle.com/XSL/Transform/java" ) &&
        ( uri == "" ) ) 
      return (String) outProps.get(name);
    else return super.getAttribute (uri, name);
  }
      
  
  public void startContent() throws XSLException {
    if( namespace ==  "http://www.oracle.com/XSL/Transform/java" )
    {
      // The extension form needs both name and href; each missing one is reported separately.
      if( getAttribute("", "name") == null )
        xss.err.error2( 1009, 1, "name", getQualifiedName() );
      if( getAttribute("", "href") == null )
        xss.err.error2( 1009, 2, ORAHREF, getQualifiedName() );
    }
  }
  
  
  // Merge a new xsl:output node into this one.  Any values specified
  // in new node will replace old ones.  If the new node refers to an extern stylesheet,
  // first argument refers to the stylesheet of that xsl:output and "this" refers to
  // an xsl:ouput from the main stylesheet
  void merge (XSLOutput stylesheet) 
       throws XSLException 
  {
    String value;
     // name only for ora
    if( (value = stylesheet.getAttribute("","name")) != null )
      name2 = resolveQname( value );
 
    if ((value = stylesheet.getAttribute ("", "method")) != null) {
      method = value.intern();
      m_props.put("method", method);
      // Reloads the defaults for the new method; since m_props chains to m_defaultProps, every
      // unset key now shows that method's defaults.
      JXUtil.setDefaultProps(m_defaultProps,method);
    }
    if ((value = stylesheet.getAttribute ("", "version")) != null) {
      version = value;
      m_props.put("version", version);
    }
    if ((value = stylesheet.getAttribute ("", "encoding")) != null) {
      encoding = value;
      

      // Under XSLT 2.0 an encoding other than UTF-8 or UTF-16 forces the XML declaration on and
      // locks it against a later omit-xml-declaration.
      if(xss.getXSLTVersion() >= 20 && 
         !(encoding.equalsIgnoreCase("UTF-8")||encoding.equalsIgnoreCase("UTF-16")) &&
         ignoreOmitXMLDecl == false ) {
          omitXMLDecl = 0;//false;
          ignoreOmitXMLDecl = true;
        } 
      setDefaultBOM();
      m_props.put("encoding", encoding);
    }
    // Read after encoding so an explicit byte-order-mark overrides the UTF-16 default set just
    // above.
    if ((value = stylesheet.getAttribute ("", "byte-order-mark")) != null) {
      bom = XMLUtil.checkYesNo(value, xss.err);
      setbommanually = true;
    }
    if ((value = stylesheet.getAttribute ("", "standalone")) != null) {
      standalone = value;
      // Under XSLT 2.0 a standalone value also forces the declaration and locks omitXMLDecl.
      if(xss.getXSLTVersion() >= 20 &&
         ignoreOmitXMLDecl == false ) {
            omitXMLDecl = 0;//false;
            ignoreOmitXMLDecl = true;
            
      }

      m_props.put("standalone", standalone);
    }
    if ((value = stylesheet.getAttribute ("", "media-type")) != null) {
      mediaType = value;
      m_props.put("media-type", mediaType);
    }
    if ((value = stylesheet.getAttribute ("", "doctype-public")) != null) {
      doctypePublic = value;
      m_props.put("doctype-public", doctypePublic);
    }
    if ((value = stylesheet.getAttribute ("", "doctype-system")) != null) {
      doctypeSystem = value;
      m_props.put("doctype-system", doctypeSystem);
    }
   
    if( namespace ==  "http://www.oracle.com/XSL/Transform/java" ) {
      // Both are overwritten, even with null; oraName alone is reset to "".
      oraHref = stylesheet.getAttribute ("", "href");
      oraName = stylesheet.getAttribute ("", "name");
      if( oraName == null ) oraName = "";
    }
    if ((value = stylesheet.getAttribute ("", "indent")) != null) {
      m_props.put("indent", value);
      // Values other than yes or no are still recorded in m_props but leave the indent field
      // unchanged.
      if (value.equals(YES)) indent = 1;//true;
      else if (value.equals (NO)) indent = 0;//false;
    }
    if ((value = stylesheet.getAttribute ("", "omit-xml-declaration")) != null) {
      m_props.put("omit-xml-declaration", value);
      // Skipped once an earlier encoding or standalone has locked the declaration on.
      if( ignoreOmitXMLDecl == false ) {
        if (value.equals(YES)) omitXMLDecl = 1;//true;
        else if (value.equals(NO)) omitXMLDecl = 0;//false;      
      }
    }

    if ((value = stylesheet.getAttribute ("", OMIT_XML_ENCODING)) != null) {
      m_props.put(OMIT_XML_ENCODING, value);
      if (value.equals(YES)) oraOmitXMLEncoding = true;
      else if (value.equals (NO)) oraOmitXMLEncoding = false;      
    }
    
    /* 
       new attribute in XSLT20
       ignore include-content-type, normalization-form and escape-uri-attributes
       if the stylesheet is XSTL 1.0
    */
    
    if(xss.getXSLTVersion() == 10) {
      ict = true;
      normunicode = NONE;
      normunicode10gr1 = "no";
      eua = false;
    } else if(xss.getXSLTVersion() >= 20) {
      if((value = stylesheet.getAttribute("", INCLUDE_CONTENT_TYPE)) != null) {
        // Only "no" changes the flag; any other value keeps its current state, which starts out
        // true.
        if(value.equals(NO)) ict = false;
      }
      if((value = stylesheet.getAttribute("", NORMALIZATION_FORM)) != null) {
        normunicode = value;
      }
      // normalize-unicode is honored only in this compatibility mode; otherwise the attribute is
      // ignored.
      if(XMLParser.getIs1010Compatible()) {
         if((value = stylesheet.getAttribute("", NORMALIZE_UNICODE)) != null) {
            normunicode10gr1 = value;
         }
      }
      if((value = stylesheet.getAttribute("", ESCAPE_URI_ATTRIBUTES)) != null) {
        if(value.equals(NO)) eua = false;
      }

      if ((value = stylesheet.getAttribute ("", "use-character-maps")) != null) {
            calledCharacterMaps = processUseCharacterMaps(value);
            // Rebuilds the merged character map from this list alone, replacing any earlier one.
            makeCharacterMaps(calledCharacterMaps);  
      }

    }
    
    value = stylesheet.getAttribute ("", "cdata-section-elements");
    
    if (value != null) {
            m_props.put("cdata-section-elements", value);
            // Merging passes true, so names are put unconditionally and added to the existing
            // table; existing entries are not removed.
            cdataSectionElements = 
                processCdataSectionElement(cdataSectionElements, 
                                           stylesheet, 
                                           value, 
                                           true);
    }
  }
  
  Hashtable processCdataSectionElement(Hashtable tableVal,
                                       XSLOutput nodeVal,
                                       String value, 
                                       boolean xslOutTransfer)
                  throws oracle.xdo11g.xslt.XSLException
  {
  
    // The table passed in is changed in place and returned; a new one is created only if it is
    // null.
    Hashtable table = tableVal;
    StringTokenizer st = new StringTokenizer(value, " \t\n\r");
  
    while (st.hasMoreTokens()) {
          // Splits on any run of whitespace, so empty tokens never reach resolveQname.
          // Example: "a b" yields "a", then "b".
          String token = st.nextToken();
          String expandedName = 
              nodeVal.resolveQname(token).getExpandedName();
          //
          // If this was XslOutput.merge(), we overwrite
          // existing cdata-section-elements. If this was 
          // setProps(), we append to existing ones unless 
          // they already exist.
          //
          if (table == null) 
            table = new Hashtable (20);
            
          if (xslOutTransfer)
            table.put (expandedName, expandedName);
          else {
            // Keys and values are the same string, so this put only replaces an equal entry with
            // itself; both branches leave the same contents.
            Object exist = table.get(expandedName);
            if ((exist == null) || (!exist.toString().equals (expandedName)))
              table.put (expandedName, expandedName);
          }
    }
  
    return table;
  }

  Vector calledUCM() {
    return calledCharacterMaps;
  }

  void makeCharacterMaps(Vector callings) 
       throws XSLException 
  {
    // Cleared first so that getCharacterMap fills the expanded list again from the maps named
    // here.
    xss.expandedCharacterMaps = null;
    for(int i=0; i<callings.size(); i++) {
      xss.getCharacterMap((NSName) callings.get(i));
    }
    // caution: callings and xss.expandedCharacterMaps can refer to 
    // the same instance 
    for(int i=0; i<callings.size(); i++) {
      // Appends from the field rather than the parameter; callers pass calledCharacterMaps, so
      // they are the same list.
      xss.expandedCharacterMaps.add(calledCharacterMaps.get(i));
    }

    // isChMapped is set only once merging returns; if an earlier step throws, the node keeps
    // reporting no mapping.
    Properties mergedMap = xss.mergeCharacterMap();
    isChMapped = true;
    makeCharacterMap(mergedMap);    
  }

  // merge the calling table into the called table 
  Vector mergeCharacterMaps(Vector calledmap, Vector callingmap) {
    // Changes calledmap in place; the caller's vector is the result.
    Vector newmap = calledmap;
    int  currentsize = newmap.size();
    // Grows the vector to its largest possible size first, then trims it once duplicates are
    // known. Example: 3 called, 2 calling with 1 duplicate gives size 5, then 4.
    newmap.setSize(currentsize + callingmap.size());
    int dupcount = 0;
    for(int i=0; i<callingmap.size(); i++) {
      NSName newname = (NSName) callingmap.get(i);
      int j;
      for(j=0; j<currentsize; j++) {
        // Duplicates are found by reference equality on NSName, so only identical instances count.
        if((NSName) newmap.get(j) == newname) {
          dupcount++;
          break;
        }
      }
      if(j == currentsize) {
        // Writes at the position after the last kept entry, so new names stay together in order.
        newmap.set(currentsize + i - dupcount, newname);
      }
    }
    newmap.setSize(currentsize + callingmap.size() - dupcount);
    return newmap;
  }

  Vector processUseCharacterMaps( String value )
         throws XSLException 
  {
    Vector maps = new Vector(5,5);
    StringTokenizer str = new StringTokenizer(value, " \t");
    while(str.hasMoreTokens()) {
          NSName qname = resolveQname(str.nextToken());
          maps.add(qname);
    }
    return maps;
  }

//
// Setup a character map from a Properties 
//
private void makeCharacterMap (Properties characterMap) {
  // Assumes each key is a non-empty string; only its first char is kept, so longer keys sharing a
  // first char overwrite each other.
  int       mapEntries = characterMap.size();
  char[]    chars      = new char[mapEntries];    
  String[]  chMaps     = new String[mapEntries];
  Enumeration cmEnum;  
  cmEnum = characterMap.propertyNames();
  int idx = 0;
  while (cmEnum.hasMoreElements()) {
    String key = (String) cmEnum.nextElement();
    chars[idx] = key.toCharArray()[0];
    chMaps[idx++]  = (String) characterMap.get(key);
  }         

  mappings = new HashMap(mapEntries);
  
  for (int cnt=0; cnt<mapEntries; cnt++) {
    // Later entries overwrite earlier ones with the same character.
    mappings.put(new Character(chars[cnt]), chMaps[cnt]);
  }
}      
  
  boolean isCharacterMapped() {
    return isChMapped;  
  }
    
  HashMap getMappings() {
    return mappings;
  }

  int normalizationForm() {
    // special treat for normalize-unicode attribute in XSLT 1.0
    if(XMLParser.getIs1010Compatible() && (normunicode10gr1.intern() == 
          YES.intern())) {
      return 1;
    }
    if(normunicode.intern() == NFC.intern()) return 1;
    if(normunicode.intern() == NFD.intern()) return 0;
    if(normunicode.intern() == NKFC.intern()) return 3;
    if(normunicode.intern() == NKFD.intern()) return 2;
    if(normunicode.intern() == NONE.intern()) return INONE;    
    if(normunicode.intern() == 
       FULLY_NORMALIZED.intern()) return IFULLY_NORMALIZED;

    // Unknown form names fall back to no normalization.
    return INONE;
  }

  void setNormalizationForm(String mode) {
    if (mode != null) normunicode = mode.intern();
    else normunicode = NONE;
  }
      
    void printAttributes (PrintWriter out) {

        super.printAttributes (out);
        Hashtable delegate = attrHash;
        // Swaps outProps into attrHash for the second call so the extension attributes print too,
        // then puts the original table back.
        attrHash = outProps;
        super.printAttributes(out);
        attrHash = delegate;
    }

  /**
   * A copy for one result, so that what a result sets while it is written (an inferred method,
   * xsl:result-document attributes) stays out of the stylesheet's shared output. The tables such a
   * result adds to are copied too.
   */
  XSLOutput copy() {
    try {
      XSLOutput c = (XSLOutput)clone();
      if (cdataSectionElements != null)
        c.cdataSectionElements = (Hashtable)cdataSectionElements.clone();
      if (calledCharacterMaps != null)
        c.calledCharacterMaps = (Vector)calledCharacterMaps.clone();
      return c;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.getMessage());
    }
  }

  public Properties getDefaultProps() {
    return m_defaultProps;
  }  
  
  public Properties getProps() { 
    return m_props;
  }

  /**
   * Sets the format properties of the output.
   *
   * @param props Properties set on the Output object
   */
  public void setProps( Properties props ) {
    // Keeps the caller's object instead of copying it, so later changes to it show through
    // getProps.
    m_props = props;

    for (Enumeration expand = m_props.propertyNames();
        expand.hasMoreElements(); ) {
        String key = expand.nextElement().toString();
        if ( key.equals("method") ) {
           method = m_props.getProperty("method");
           
           if( method != null ) {
              method = method.intern();
              // Reloads defaults into the existing m_defaultProps; they affect the new props only
              // if those chain to it.
              JXUtil.setDefaultProps(m_defaultProps, method);
           }
           else
              method = "";
        } else if ( key.equals("version") ) {
           String tmpStr = m_props.getProperty("version");
           
           if( tmpStr != null )
              version = tmpStr.intern();
           else
              version = "";
        } else if ( key.equals("encoding") ) {
           encoding = (String) m_props.get("encoding");
           if( encoding != null )
              encoding = encoding.intern();
           else encoding = "";

           if(xss.getXSLTVersion() >= 20 && 
           !(encoding.equalsIgnoreCase("UTF-8")||encoding.equalsIgnoreCase("UTF-16")) &&
              ignoreOmitXMLDecl == false ) {
                omitXMLDecl = 0;//false;
                ignoreOmitXMLDecl = true;
           }

           setDefaultBOM();
        } else if ( key.equals(BYTE_ORDER_MARK) ) {
           String tmpStr = m_props.getProperty(BYTE_ORDER_MARK);
           // On a bad value an error is reported, and the BOM is still marked as explicitly set,
           // so setDefaultBOM will not change it later.
           try {
             bom = XMLUtil.checkYesNo(tmpStr, xss.err);
           } catch(XSLException xe) {
             xss.err.error2(1069, 1, "yes", "no");
           }
           setbommanually = true;
        } else if ( key.equals("standalone") ) {
           String tmpStr = m_props.getProperty("standalone");
           
           if( tmpStr != null ) {
              standalone = tmpStr.intern();
              if(xss.getXSLTVersion() >= 20 &&
                 ignoreOmitXMLDecl == false ) {
                 omitXMLDecl = 0;//false;
                 ignoreOmitXMLDecl = true;
              }
              
           }
           else
              standalone = "";
        } else if ( key.equals("media-type") ) {
           String tmpStr = m_props.getProperty("media-type");
             
           if( tmpStr != null )
              mediaType = tmpStr.intern();
           else
              mediaType = "";
        } else if ( key.equals("doctype-public") ) {
           String tmpStr = m_props.getProperty("doctype-public");
             
           if( tmpStr != null ) 
              doctypePublic = tmpStr.intern();
           else {
              doctypePublic = "";
           }
         } else if ( key.equals("doctype-system") ) {
            String tmpStr = m_props.getProperty("doctype-system");

            if( tmpStr != null ) 
              doctypeSystem = tmpStr.intern();
            else 
              doctypeSystem = "";
          } else if ( key.equals("indent") ) {
             String tmpStr = m_props.getProperty("indent");
             String value;

             // Values other than yes or no are ignored, leaving indent unchanged.
             if( tmpStr != null &&
                 ( ( value = tmpStr.intern() ) == YES ||
                   value == NO ) )
             if( value == YES ) indent = 1;//true;
             else indent = 0;//false;  
          }  else if ( key.equals("omit-xml-declaration") ) {
             String tmpStr = m_props.getProperty("omit-xml-declaration");
             String value;

             if( tmpStr != null &&
                 ( ( value = tmpStr.intern() ) == YES ||
                   value == NO ) )
                if( ignoreOmitXMLDecl == false ) {
                   if( value == YES ) omitXMLDecl = 1;//true;
                   else omitXMLDecl = 0;//false;
                   }
          } else if ( key.equals(NORMALIZATION_FORM) ) {
             String tmpStr = m_props.getProperty(NORMALIZATION_FORM);

            if(tmpStr != null) 
                normunicode = tmpStr.intern();
            else
                normunicode = NONE;
          } else if (  XMLParser.getIs1010Compatible() &&  
              key.equals(NORMALIZE_UNICODE) ) {
             String tmpStr = m_props.getProperty(NORMALIZE_UNICODE);

            if(tmpStr != null) {
                normunicode10gr1 = tmpStr.intern();
            } else {
              normunicode10gr1 = "no";
            }
          } else if ( key.equals("cdata-section-elements") ) {
             // Passes false so names are added to those from the stylesheet; resolution errors are
             // discarded and the table keeps what it had.
             String tmpStr = 
                        m_props.getProperty("cdata-section-elements");
             try
             {
               if( tmpStr != null ) 
                  cdataSectionElements = 
                      processCdataSectionElement(cdataSectionElements, 
                                                 this,
                                                 tmpStr, 
                                                 false);
             }
             catch (XSLException e0) {} 
          }
    }
  }
  
}
