/*
 * Drives a replaceable delegate parser that holds the DTD, error reporter, entity resolver,
 * content handler chain and current reader. Each parse overload calls init, builds a fresh
 * XMLReader from the delegate's state and validation mode, pushes the input, applies any pending
 * schema source and XML declaration properties, runs parseDocument, and closes the reader in a
 * finally block. Changing the validation mode swaps the delegate for a new validating or
 * non-validating one built around the old one. Schema validation puts an XSDValidator at the head
 * of the content handler chain, tracked by xsdValidatorSet. Process-wide flags are read once from
 * system properties when the class loads.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import oracle.xdo11g.comp.CXMLHandlerBase;
import oracle.xdo11g.parser.schema.XMLSchema;
import oracle.xdo11g.parser.schema.XSDBuilder;
import oracle.xdo11g.parser.schema.XSDException;
import oracle.xdo11g.parser.schema.XSDValidator;
import oracle.xdo11g.util.XMLProperties;
import oracle.xdo11g.xslt.XMLStreamFilter;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public abstract class XMLParser implements XMLConstants, XMLProperties
{

  /**
   * Every setter and parse call reads this field afresh, because a mode change replaces it with a
   * new delegate built from the old one, so a cached reference would go stale.
   */
  NonValidatingParser parser;

  /**
   * Created on the first buildSchema call and reused by later schema builds on this parser.
   */
  XSDBuilder xsdBuilder;
  /**
   * Holds a JAXP schema source until the next parse. setSchemaSource builds it and then resets
   * this field to null, so each value is applied only once.
   */
  Object schemaSource;

  public static final String DTD_OBJECT =
    "oracle.xdo11g.parser.XMLParser.DTDObject";
  public static final String PARSER_DTD =
    "oracle.xdo11g.parser.XMLParser.ParserDTD";
  public static final String PARSER_CDATA =
    "oracle.xdo11g.parser.XMLParser.ParserCData";
  public static final String PARSER =
    "oracle.xdo11g.parser.DOMParser.Parser";
  public static final String USE_DTD_ONLY_FOR_VALIDATION =
    "oracle.xdo11g.parser.XMLParser.UseDTDForValidation";
  public static final String SCHEMA_OBJECT =
    "oracle.xdo11g.parser.XMLParser.SchemaObject";
  public static final String SCHEMA_LANGUAGE =
    "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
  public static final String SCHEMA_SOURCE =
    "http://java.sun.com/xml/jaxp/properties/schemaSource";

  public static final String BASE_URL =
    "oracle.xdo11g.parser.XMLParser.BaseURL";

  public static final String STANDALONE =
    "oracle.xdo11g.parser.XMLParser.Standalone";
  
  public static final String EXPAND_ENTITYREF =
    "oracle.xdo11g.parser.XMLParser.ExpandEntityRef";
  
  public static final String  RESOLVE_ENTITY_DEFAULT =
    "oracle.xdkjava.security.resolveEntityDefault";

  /**
   * Holds each value accepted by setAttribute under its interned name. It stays null until the
   * first successful set, and getAttribute then answers null.
   */
  protected Hashtable attributes;
  boolean validating;
  boolean useDTDForValidation;
  boolean xsdValidatorSet;
  /**
   * Passed into every new XMLReader. Boolean true gives 2, false gives 0, the schema modes keep 3,
   * 5 or 6, and mode 4 is stored as 1.
   */
  int validating_mode;

  static final String releaseVersion =
      "Oracle XML Developers Kit 11.1.0.7.0 - Production";

  static boolean is902compatible = false;
  static boolean is1010compatible = false;

  static boolean noShowForInvalidURLError = false;
  /**
   * Stays null while the reportdocevents property is absent or "none"; otherwise it holds that
   * value's comma-separated tokens.
   */
  static String[] reportedCHClasses = null;

  static boolean extValue;
  
  private static final boolean replaceIllegalCharsProperty;
  
  /**
   * Each instance starts from the class-wide property default, and setXMLProperty can then change
   * it for this parser alone.
   */
  private boolean replaceIllegalChars = replaceIllegalCharsProperty;    
       
  static 
  {
    // With the default value neither flag is set; only the exact strings "9.0.2" or "10.1.0" turn
    // one on.
    String compatibleVersion =
    System.getProperty("oracle.xdkjava.compatibility.version", "10.2.0");
    if (compatibleVersion.equals("9.0.2"))
      is902compatible = true;
    else
    if (compatibleVersion.equals("10.1.0"))
      is1010compatible = true;
    String showForInvalidURLError =
    System.getProperty("oracle.xdo11g.jaxp.NoShowForInvalidURLError","false");
    if (showForInvalidURLError.equals("true"))
      noShowForInvalidURLError = true;

    String reportDocEvents =
    System.getProperty("oracle.xdo11g.reportdocevents","none");
    if (!reportDocEvents.equals("none"))
    reportedCHClasses = XMLUtil.stringTokens(reportDocEvents,",");

    if (System.getProperty(RESOLVE_ENTITY_DEFAULT, "false").equals("true"))
    {
      extValue = true;
    }
    else
    {
      extValue = false;
    }
    
    String replaceIllegal = 
      System.getProperty("oracle.xdo11g.parser.replaceIllegalChars");
    // Boolean's String constructor yields true only for "true" in any letter case, so an absent
    // property (null) gives false.
    replaceIllegalCharsProperty = new Boolean(replaceIllegal);       
  }


  /**
   * A new parser is non-validating, with validating_mode 0 and no schema validator in the chain.
   */
  XMLParser()
  {
    parser = new NonValidatingParser();
  }


  public void reset()
  {
    parser.reset();
  }


  void init()
    throws SAXException, IOException
  {
    parser.init();
  }


  public void parse (InputSource input)
    throws XMLParseException, SAXException, IOException
  {
    try
    {
      // init runs before the reader is built, so each parse starts from freshly initialised
      // delegate state.
      init();
      parser.reader = new XMLReader(parser.dtd, parser.err, 
                                    parser.entResolver, validating_mode);
      parser.reader.setReplaceIllegalChars(replaceIllegalChars);
      // setProperties reads the reader's xmlDecl fields, so it has to run after pushXMLReader and
      // before parseDocument.
      parser.reader.pushXMLReader(input); setProperties(); parser.parseDocument();
    }
    finally
    {
      // The finally block closes the reader even when pushing or parsing throws.
      parser.reader.close();
    }
  }

  public void parse (String urlString)
    throws XMLParseException, SAXException, IOException
  {
    try
    {
      // The string is passed to InputSource as its system id, so pushXMLReader opens it as a URL.
      InputSource ins = new InputSource (urlString);
      init();
      parser.reader = new XMLReader(parser.dtd, parser.err, 
                                    parser.entResolver, validating_mode);
      parser.reader.setReplaceIllegalChars(replaceIllegalChars);
      try
      {
        parser.reader.pushXMLReader(ins);
      }
      catch (IOException e)
      {
        // A document that cannot be opened is reported as an entity that cannot be opened is, and
        // flushErrors1 then throws its IOException.
        parser.err.setException(e);
        parser.err.error1(241, 0, urlString);
        parser.err.flushErrors1();
      }
      // This is reached only when the push succeeded, because flushErrors1 throws once the error
      // is recorded.
      setProperties(); parser.parseDocument();
    }
    finally
    {
      parser.reader.close();
    }
  }


  public final void parse (URL url)
    throws XMLParseException, SAXException, IOException
  {
    try
    {
      init();
      parser.reader = new XMLReader(parser.dtd, parser.err, 
                                    parser.entResolver, validating_mode);
      parser.reader.setReplaceIllegalChars(replaceIllegalChars);
      // The URL's string form serves as the system id of the document entity.
      parser.reader.pushXMLReader(url, url.toString(), null);
      setProperties();
      parser.parseDocument();
    }
    finally
    {
      parser.reader.close();
    }
  }


  public final void parse (InputStream is)
    throws XMLParseException, SAXException, IOException
  {
    try
    {
      init();
      parser.reader = new XMLReader(parser.dtd, parser.err, 
                                    parser.entResolver, validating_mode);
      parser.reader.setReplaceIllegalChars(replaceIllegalChars);
      parser.reader.pushXMLReader(is, null, null);
      setProperties();
      parser.parseDocument();
    }
    finally
    {
      parser.reader.close();
    }
  }


  public final void parse (Reader in)
    throws XMLParseException, SAXException, IOException
  {
    try
    {
      init();
      parser.reader = new XMLReader(parser.dtd, parser.err, 
                                    parser.entResolver, validating_mode);
      parser.reader.setReplaceIllegalChars(replaceIllegalChars);
      parser.reader.pushXMLReader(in, null, null);
      setProperties();
      parser.parseDocument();
    }
    finally
    {
      parser.reader.close();
    }
  }


  public void setEntityResolver (EntityResolver er)
  {
    // The resolver is kept on the delegate for readers built by later parses, and also set on the
    // current reader when one exists.
    parser.entResolver = er;
    if (parser.reader != null)
    parser.reader.entResolver = er;
    // A schema validator at the head of the chain gets the same resolver, so schema documents
    // resolve like other entities.
    if (xsdValidatorSet && parser.cntHandler instanceof XSDValidator)
    ((XSDValidator)parser.cntHandler).setXMLProperty("entityResolver",er);
  }


  public EntityResolver getEntityResolver()
  {
    return parser.entResolver;
  }


  public void setErrorHandler (ErrorHandler eh)
  {
    parser.err.setErrorHandler (eh);
  }


  public ErrorHandler getErrorHandler()
  {
    return parser.err.getErrorHandler();
  }


  public void setLocale (Locale loc)
    throws SAXException
  {
    parser.err.setLocale(loc);
  }


  public void setDoctype (DTD dtd)
  {
    // fixedDTD marks the DTD as supplied from outside rather than read from the document.
    parser.dtd = dtd; parser.fixedDTD = true;
  }


  public void setSchemaValidationMode (boolean validating)
  {
    // true maps to mode 3, automatic schema validation; false maps to mode 0, no validation.
    if (validating)
    setValidationMode (3);
    else
    setValidationMode (0);
  }


  public void setValidationMode (boolean validation)
  {
    // The delegate is replaced only when the requested state differs from the current one. This
    // form never adds or removes a schema validator.
    if (validation != validating)
    {
      if (validation)
      {
        parser = new ValidatingParser (parser);
        validating_mode = 2;
      }
      else
      {
        parser = new NonValidatingParser (parser);
        validating_mode = 0;
      }
      
      validating = validation;
    }
  }

  public void setValidationMode (int mode)
  {
  
    // Mode 0 also removes any schema validator, so the original content handler is restored.
    if (mode == 0)
    {
      validating = false;
      if (xsdValidatorSet)
      removeXSDValidator();
      parser = new NonValidatingParser (parser);      
    }
    else if (mode == 3)
    initializeSchemaValidation("ORACLE_XSD_AutoValidation");
    else if (mode == 5)
    initializeSchemaValidation("ORACLE_XSD_LaxValidation");
    else if (mode == 6)
    initializeSchemaValidation("ORACLE_XSD_StrictValidation");
    else
    {
      // Every other mode, 1, 2 and 4 included, gets DTD validation. For example, mode 4 lands here
      // and is then stored as validating_mode 1.
      parser = new ValidatingParser (parser); validating = true;
    }

    // mode 4 is stored as mode 1
    if (mode == 4)
    validating_mode = 1;
    else
    validating_mode = mode;
  }


  public Object setSchemaValidatorProperty (String name, Object value)
  {
    // Returns null, and sets nothing, when no schema validator heads the chain.
    XSDValidator validator = getSchemaValidator();
    if (validator == null)
    return null;
    return validator.setXMLProperty(name, value);
  }


  private void initializeSchemaValidation (String mode)
  {
    
  // Schema validation runs on a non-validating delegate, leaving all validation to the
  // XSDValidator.
  parser = new NonValidatingParser (parser);
  XSDValidator validator = addXSDValidator();
  try {
    validator.setError (parser.err);
    // The locator is whatever reader the delegate currently holds; each parse then builds a new
    // one.
    validator.setDocumentLocator (parser.reader);
    if (parser.entResolver != null)
    validator.setXMLProperty
    ("entityResolver", parser.entResolver);
    // A null result from the validationMode property is reported as error 1900, the same as an
    // exception.
    if (validator.setXMLProperty("validationMode", mode) == null)
    parser.err.error0 (1900, 0);
  }
  catch (Exception exception)
  {
    parser.err.setException(exception);
    parser.err.error0
    (1900, 0);
  }

  // validating becomes true even when setup reported an error.
  validating = true;
  }


  public void setBaseURL (URL url)
  {
    parser.baseURL = url;
  }


  public URL getBaseURL()
  {
    return parser.baseURL;
  }


  public void setPreserveWhitespace (boolean preserve)
  {
    // preserveWS is a tri-state flag: 0 keeps whitespace, 1 drops it, and -1
    // (resetPreserveWhitespace) hands the choice back to the delegate's default.
    if (preserve)
    parser.preserveWS = 0;
    else
    parser.preserveWS = 1;
  }


  public void resetPreserveWhitespace()
  {
    parser.preserveWS = -1;
  }


  public boolean getValidationMode()
  {
    return validating;
  }


  public int getValidationModeValue()
  {
    return validating_mode;
  }


  public static String getReleaseVersion()
  {
    return releaseVersion;
  }


  public void setXMLSchema (Object schema)
  {
    // Adds a schema validator at the head of the chain if there is none, then fixes the schema on
    // it.
    XSDValidator validator = addXSDValidator ();
    try {
      validator.setError (parser.err);
      validator.setDocumentLocator (parser.reader);
      // The cast sits inside the try, so an object that is not an XMLSchema is reported as error
      // 1900 instead of being thrown.
      validator.setXMLProperty("fixedSchema", (XMLSchema) schema);
    }
    catch (Exception exception)
    {
      parser.err.setException(exception);
      parser.err.error0(1900, 0);
    }
  }


  public XMLSchema getXMLSchema()
  {
    XSDValidator validator = null;
    // A schema is returned only when an XSDValidator heads the chain; otherwise the result is
    // null.
    if (parser.cntHandler instanceof XSDValidator)
    validator = (XSDValidator) parser.cntHandler;
    if (validator != null)
    return (XMLSchema) validator.getXMLSchema(); else return null;
  }


  public XSDValidator getSchemaValidator()
  {
    if (parser.cntHandler instanceof XSDValidator)
    return (XSDValidator) parser.cntHandler;
    else return null;
  }


  XSDValidator addXSDValidator()
  {
    try {
      // The method is idempotent: once a validator is installed, later calls return the current
      // head of the chain.
      if (!xsdValidatorSet)
      {
        XSDValidator validator = new XSDValidator();

        validator.setXMLProperties(this);
        ContentHandler contentHandler = parser.cntHandler; 
        // The previous head becomes the validator's downstream handler, so events pass through
        // validation before reaching it.
        validator.addContentHandler(contentHandler);
        // Document builders are told of the validator so they can query it while building.
        if (contentHandler instanceof DocumentBuilder) 
          ((DocumentBuilder) contentHandler).setXSDValidator(validator);
        if (contentHandler instanceof CXMLHandlerBase) 
          ((CXMLHandlerBase) contentHandler).setXSDValidator(validator);
        parser.cntHandler = (ContentHandler) validator;
        xsdValidatorSet = true;
        return (XSDValidator) validator;
      }
      else
      return (XSDValidator) parser.cntHandler;
    }
    catch (Exception exception)
    {
      // On failure the error is reported and null is returned, so callers may get null back.
      parser.err.setException(exception);
      parser.err.error0 (1900, 0);
    }
    return null;
  }
    

  void removeXSDValidator()
  {
    ContentHandler cntHandler;
    if (parser.cntHandler instanceof XSDValidator)
    {
      ContentHandler[] handlers = (ContentHandler[])
      ((XSDValidator)parser.cntHandler).getContentHandlers();
      // Restores the validator's first downstream handler as the head of the chain.
      if (handlers != null && handlers.length > 0)
      parser.cntHandler = handlers[0];
      cntHandler = parser.cntHandler;
      if (cntHandler instanceof DocumentBuilder) 
      ((DocumentBuilder) cntHandler).setXSDValidator(null);
    }

    // The flag is cleared even when no validator headed the chain.
    xsdValidatorSet = false;
  }


  public void addFilter(XMLStreamFilter filter) 
  {
    // Each filter goes in front of the current head, so the filter added last receives events
    // first.
    filter.addContentHandler(parser.cntHandler);
    parser.cntHandler = filter;
  }


  void setContentHandler (ContentHandler ch, ContentHandler or)
  {
    // While a schema validator heads the chain, the handler `or` is swapped for `ch` among its
    // downstream handlers, so validation stays first.
    if (xsdValidatorSet) 
    {
      XMLMultiHandler multiHandler = (XMLMultiHandler) parser.cntHandler;
      multiHandler.removeContentHandler(or);
      multiHandler.addContentHandler(ch);
    }
    else
    parser.cntHandler = ch;
  }


  void setLexHandler (LexicalHandler lexH)
  {
    parser.lexHandler = lexH;
  }
  

  public void setAttribute (String name, Object value)
    throws IllegalArgumentException
  {
    // Interning lets the == tests below match the interned constant strings. An unknown name, or a
    // value of the wrong type, throws before anything is stored.
    String propertyName = name.intern();      
    if ((propertyName == DTD_OBJECT) && (value instanceof DTD))
    setDoctype ((DTD) value);
    else if (propertyName == SCHEMA_OBJECT)
    setXMLSchema (value);
    else if (propertyName == SCHEMA_SOURCE)
    schemaSource = value;      
    else if (propertyName == SCHEMA_LANGUAGE) {
      String schemaLanguage = (String) value;
      // Only the W3C XML Schema namespace turns on mode 3. For any language, a validator already
      // present is switched into JAXP behaviour.
      if (schemaLanguage.equals("http://www.w3.org/2001/XMLSchema")) 
        setValidationMode(3);
      if (getSchemaValidator() != null)
        getSchemaValidator().setJAXP(true);
    }
    else if ((propertyName == BASE_URL) && (value instanceof URL))
    setBaseURL ((URL) value);
    else if ((propertyName == USE_DTD_ONLY_FOR_VALIDATION) 
    && (value instanceof Boolean))
    useDTDForValidation = ((Boolean) value).booleanValue();
    else if ((propertyName == STANDALONE) && (value instanceof Boolean))
    parser.standalone = ((Boolean) value).booleanValue();
    else if ((propertyName == EXPAND_ENTITYREF) && (value instanceof Boolean))
    parser.expanderef = ((Boolean) value).booleanValue();
    else if ((propertyName == RESOLVE_ENTITY_DEFAULT) 
         && (value instanceof Boolean))
    parser.entResolution = ((Boolean) value).booleanValue();
    else
    throw new IllegalArgumentException();

    if (attributes == null)
      attributes = new Hashtable (5);
    attributes.put (propertyName, value);
  }


  public Object getAttribute (String name)
    throws IllegalArgumentException
  {
     Object value;
     String propertyName = name.intern();
     // PARSER_DTD is read live from the delegate, and the listed names come from the attributes
     // table. SCHEMA_SOURCE, SCHEMA_LANGUAGE, RESOLVE_ENTITY_DEFAULT and any other name throw.
     if (propertyName == PARSER_DTD)
     value = parser.dtd;
     else if ((propertyName == DTD_OBJECT)   
             ||(propertyName == SCHEMA_OBJECT)
             ||(propertyName == BASE_URL)
             ||(propertyName == USE_DTD_ONLY_FOR_VALIDATION)
             ||(propertyName == STANDALONE)
         ||(propertyName == EXPAND_ENTITYREF))
     value = (attributes == null) ? null : attributes.get(propertyName);
     else
     throw new IllegalArgumentException();
     return value;
  }


  public void setError (XMLError err) 
  {
    parser.err = err;
  }

 
  public Object setXMLProperty(String key, Object value) 
  {
    if (key == null)
    return null;

    // Only this key is handled; every other key returns null and changes nothing.
    if (key.equals("oracle.xdo11g.parser.replaceIllegalChars"))
    {
      // A null value resets the flag to false and returns null.
      if(value == null)
      {
        replaceIllegalChars = false;
        return value;
      }
      if(value instanceof String)
      {
        // A string is converted as Boolean parses it, so "TRUE" gives true and "yes" gives false.
        value = new Boolean((String)value);
      }
      Object oldValue = null;
      
      if (value instanceof Boolean) 
      {
         replaceIllegalChars = ((Boolean) value).booleanValue();
         
         return value;
      }

      // A value that is neither a String nor a Boolean leaves the flag unchanged and returns null.
      return null;
    }
        
    return null;
  }    
 
 public Object getXMLProperty(String key) 
 {
    if (key == null)
      return null;
    if (key.equals("oracle.xdo11g.parser.DocumentBuilder") ) 
    {
      // The declaration keys below read the current reader, so they reflect the most recent parse.
      return parser.getDocumentBuilder();
    }
    else if (key.equals("oracle.xdo11g.parser.doc.XmlDeclStandalone"))
      return parser.reader.xmlDeclStandalone;
    else if (key.equals("oracle.xdo11g.parser.doc.xmlDeclEncoding"))
      return parser.reader.xmlDeclEncoding;
    else if (key.equals("oracle.xdo11g.parser.replaceIllegalChars") )
      return replaceIllegalChars;
    else
      return null;
  }
   
  public boolean isXMLPropertySupported(String key) 
  {
    // Only the DocumentBuilder key reports support, although getXMLProperty also answers other
    // keys.
    if (key.equals("oracle.xdo11g.parser.DocumentBuilder"))
      return true;
    else
      return false;
  }

  public boolean isXMLPropertyReadOnly(String key) 
  {
    return true;
  }
  
  /**
   * Runs at the start of every parse through setProperties. It builds any pending JAXP schema
   * source and installs it as the fixed schema.
   */
  private void setSchemaSource() {

    if (schemaSource == null)
      return;

    try {
      this.setXMLSchema(buildSchema(schemaSource));
    } catch (XSDException e) {
      parser.err.setException(e);
      // A build failure is reported as error 1900, and the source is still cleared below.
      parser.err.error0(1900, 0);
    }
        
    XSDValidator validator = this.getSchemaValidator();
    if (validator != null)
      validator.setJAXP(true);
    schemaSource = null;
  }
  
  private XMLSchema buildSchema(Object value) throws XSDException, IllegalArgumentException {
    XMLSchema schema = null;

    if (xsdBuilder == null) xsdBuilder = new XSDBuilder();

    if (value instanceof InputStream) {      
      schema = xsdBuilder.build((InputStream) value, null);      
    } else if (value instanceof String) {     
      String string = (String) value;
      // A string is first offered to the entity resolver as a system id. A resolver exception or a
      // null result falls back to building from the string itself.
      EntityResolver resolver = parser.entResolver;
      if (resolver != null) {
        InputSource inputSource = null;
        try {
          inputSource = resolver.resolveEntity(null, string);
        } catch (Exception e) {}
        if (inputSource != null) 
          schema = xsdBuilder.build(inputSource);        
        else
          schema = xsdBuilder.build(string);
      } else {
        schema = xsdBuilder.build(string);
      }
    } else if (value instanceof InputSource) { 
      schema = xsdBuilder.build((InputSource) value);
      
    } else if (value instanceof Object[]) {      
      Object[] schemas = (Object[]) value;
      // Each array element is built in turn, and the schema from the last element is returned. An
      // empty array gives null.
      for (Object s : schemas) {
        schema = buildSchema(s);
      }
    } else {
      // Unsupported source types throw IllegalArgumentException, which setSchemaSource does not
      // catch.
      throw new IllegalArgumentException();
    }
 
    return schema;
  }
 
  /**
   * Copies the XML declaration's version, standalone and encoding into the head handler. This
   * happens only when the document had a declaration and the head is a CXMLHandlerBase or an
   * XMLMultiHandler.
   */
  private void setProperties() throws XMLParseException 
  {
    setSchemaSource();
    if (parser.cntHandler instanceof CXMLHandlerBase)
    {
      CXMLHandlerBase cxmlHandler = (CXMLHandlerBase)(parser.cntHandler);
      if (parser.reader.xmlDecl)
      {
        cxmlHandler.setProperty("oracle.xdo11g.version", 
                                parser.reader.xmlDeclVersion);
        cxmlHandler.setProperty("oracle.xdo11g.comp.standalone",
                                parser.reader.xmlDeclStandalone);
        cxmlHandler.setProperty("oracle.xdo11g.comp.encoding",
                                parser.reader.xmlDeclEncoding);
      }
    }
    else if (parser.cntHandler instanceof XMLMultiHandler)
    {
      XMLMultiHandler multiHandler = 
                          (XMLMultiHandler)(parser.cntHandler);
      if (parser.reader.xmlDecl)
      {
        multiHandler.setProperty("oracle.xdo11g.version", 
                                 parser.reader.xmlDeclVersion);
        multiHandler.setProperty("oracle.xdo11g.comp.standalone",
                                 parser.reader.xmlDeclStandalone);
        multiHandler.setProperty("oracle.xdo11g.comp.encoding", 
                                 parser.reader.xmlDeclEncoding);
      }
    }
  }
  
  public static boolean getIs1010Compatible()
  {
    return is1010compatible;
  }

  public static String[] getReportedCHClasses()
  {
    // The same array set in the static initializer, or null when reporting is off.
    return reportedCHClasses;
  }
  
  public static boolean getNoShowForInvalidURLError()
  {
    return noShowForInvalidURLError;
  }
   
}
