/*
 * Stores DOM Level 3 configuration parameters in a map keyed by the names in configFeature, seeded
 * with defaults by init. setParameter maps a name to its index through a case-insensitive scan,
 * rejects values this implementation does not support, and applies side effects such as the error
 * handler and infoset before storing the value. getParameter reads values back and derives
 * schema-type from the owner document, and canSetParameter gives the acceptance answer without
 * changing state. Every index constant must equal its name's position in configFeature.
 */
package oracle.xdo11g.parser.v2;

import java.util.HashMap;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * XMLDOMConfiguration class implements DOMConfiguration interface. 
 */

public class XMLDOMConfiguration implements DOMConfiguration 
{
  /**
   * Default Constructor
   * 
   */
  public XMLDOMConfiguration() 
  {
    // A private XMLDocument is created so that error-handler and schema-type have an owner
    // document to work with.
    this.ownerDoc = new XMLDocument(); 
    init();
  }

  /**
   * Constructor which should be used by the Document instance.
   * 
   */
  XMLDOMConfiguration(XMLDocument doc)
  {
    this.ownerDoc = doc;
    init();
  }

  public void setParameter(String name, Object value)
    throws DOMException
  {
    // A null name makes the scan call equalsIgnoreCase on null and throw NullPointerException,
    // unlike getParameter, which checks for null first.
    int paramId = getParamId(name);
    boolean boolVal = false;

    if(paramId == -1)
      throw new XMLDOMException(DOMException.NOT_FOUND_ERR);

    // A non-Boolean value, null included, leaves boolVal false; a String given for namespaces
    // therefore fails as false, while null for canonical-form passes and is stored.
    if(value instanceof Boolean)
      boolVal = ((Boolean)value).booleanValue();

    switch(paramId) 
    {
      // Unsupported features may be turned off but never on: true throws NOT_SUPPORTED_ERR, while
      // false falls through to the store at the end.
      case CANONICAL_FORM:
        // not supported
        if(boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case CHECK_CHARACTER_NORMALIZATION:
        //not supported
        if(boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case DATATYPE_NORMALIZATION:
        // not supported
        if(boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case ERROR_HANDLER:
        // The handler is passed to the owner document's error object before being stored, so
        // reporting uses it right away.
        if(value instanceof DOMErrorHandler)
          ownerDoc.getXMLError().setDOMErrorHandler((DOMErrorHandler)value);
        else
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      // infoset = false returns before the final put, so the stored infoset value is left as it
      // was; true first forces the four related parameters and then stores true.
      case INFOSET:
        // infoset = false changes nothing
        if (!boolVal)
          return;
        // infoset = true implies these parameter values
        paramValues.put(configFeature[COMMENTS], new Boolean(true));
        paramValues.put(configFeature[NAMESPACE_DECLARATIONS], new Boolean(true));
        paramValues.put(configFeature[CDATA_SECTIONS], new Boolean(false));
        paramValues.put(configFeature[ENTITIES], new Boolean(false));
        break;
      case NAMESPACES: 
        //only true can be set
        if(!boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break; 
      case NORMALIZE_CHARACTERS: 
        //not supported
        if(boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;   
      case SCHEMA_LOCATION:
      // Both schema parameters throw for any value, so neither is ever stored.
      case SCHEMA_TYPE:
        //not supported
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
      case VALIDATE:
        //not supported
        if(boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case VALIDATE_IF_SCHEMA:
        //not supported
        if(boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case WELL_FORMED:
        //only true can be set
        if(!boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case ELEMENT_CONTENT_WHITESPACE:
        //only true can be set
        if(!boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case CHARSET_OVERRIDES_XML_ENCODING:
      case DISALLOW_DOCTYPE:
        //only false can be set
        if(boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case IGNORE_UNKNOWN_CHARACTER:
        //only true can be set
        if(!boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case RESOURCE_RESOLVER:
        if(!(value instanceof LSResourceResolver))
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case SUPPORTED_MEDIATYPES_ONLY:
        //only false can be set
        if(boolVal)
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR);
        break;
      case DISCARD_DEFAULT_CONTENT:
      case FORMAT_PRETTY_PRINT:
        // Turning either on stores canonical-form as false through a recursive call, which passes
        // the canonical-form case because false is allowed there.
        if(boolVal)
          this.setParameter(configFeature[CANONICAL_FORM],new Boolean(false));
        break;
      default:
        break;
    }
    // The value is stored under the canonical spelling from configFeature, so "Comments" and
    // "comments" update the same entry.
    paramValues.put(configFeature[paramId], value);
  }

  public Object getParameter(String name)
    throws DOMException
  {
    if(name == null) 
      return null;

    if(getParamId(name) == -1) // no such parameter
      throw new XMLDOMException(DOMException.NOT_FOUND_ERR);

    Object obj = paramValues.get(name);

    // A schema on the owner document takes precedence over a doctype; with neither present the
    // stored value, which is never set for schema-type, gives null.
    if(name.equals(configFeature[SCHEMA_TYPE]))
    { 
      /* 
       * TypeInfo provides a namespace URI of the schema like 
       * "http://www.w3.org/TR/REC-xml" for DTD,
       * "http://www.w3.org/2001/XMLSchema" for Schema.
       */ 
      if (ownerDoc.getSchema() != null) 
      {
        return nameSchema;
      } 
      else if (ownerDoc.getDoctype() != null) 
      { //DTD
        return nameDTD;
      }
    }
    return obj;
  }

  public boolean canSetParameter(String name, Object value)
  {
    int paramId = getParamId(name);

    if(paramId == -1)
      return false;

    // A null value is acceptable for any known name and is checked before any type test, so null
    // for schema-type still returns true.
    if(value == null)
      return true;

    if(paramId == ERROR_HANDLER) 
    {
      if(value instanceof DOMErrorHandler)
        return true;
      else
        return false;            
    }

    if(paramId == SCHEMA_TYPE)
      return false;

    if(paramId == SCHEMA_LOCATION)
      return false;


    if(paramId == RESOURCE_RESOLVER) 
    {
      if(value instanceof LSResourceResolver)
        return true;
      else
        return false;
    }

    // Every parameter left after the object-valued ones needs a Boolean; any other type returns
    // false.
    if(!(value instanceof Boolean)) 
      return false;

    // Three groups: parameters settable only to false, those accepting either value, and those
    // settable only to true; infoset is in the middle group.
    switch(paramId)
    {
      case CANONICAL_FORM:
      case CHECK_CHARACTER_NORMALIZATION:
      case DATATYPE_NORMALIZATION:
      case NORMALIZE_CHARACTERS:            
      case VALIDATE:
      case VALIDATE_IF_SCHEMA:    
      case CHARSET_OVERRIDES_XML_ENCODING:
      case DISALLOW_DOCTYPE:        
      case SUPPORTED_MEDIATYPES_ONLY:
            if(!((Boolean)value).booleanValue())
               return true;
            else
               return false;

      case CDATA_SECTIONS:
      case COMMENTS:                                                      
      case ENTITIES:
      case INFOSET:
      case NAMESPACE_DECLARATIONS:
      case SPLIT_CDATA_SECTIONS:
      case DISCARD_DEFAULT_CONTENT:
      case FORMAT_PRETTY_PRINT:
      case XML_DECLARATION:
                 return true;

      case NAMESPACES:
      case WELL_FORMED:
      case ELEMENT_CONTENT_WHITESPACE:
      case IGNORE_UNKNOWN_CHARACTER:
            if(!((Boolean)value).booleanValue()) 
              return false;
            else
              return true;

      default:
           return false;
    } 
  }


  public DOMStringList getParameterNames()
  {
    // All 26 names are listed in index order, including those that can never be set.
    int length = configFeature.length;
    XMLDOMStringList retlist = new XMLDOMStringList(length);
    for(int i = 0; i < length; i++) {
      retlist.addString(configFeature[i]);
    }
    return retlist;
  }

  void init() 
  {
    // The defaults fill 22 of the 26 names; error-handler, schema-location, schema-type and
    // resource-resolver get no entry, so each reads as null until set.
    paramValues.put(configFeature[CANONICAL_FORM], new Boolean(false));
    paramValues.put(configFeature[CDATA_SECTIONS], new Boolean(true));
    paramValues.put(configFeature[CHECK_CHARACTER_NORMALIZATION], new Boolean(false));
    paramValues.put(configFeature[COMMENTS], new Boolean(true));
    paramValues.put(configFeature[DATATYPE_NORMALIZATION], new Boolean(false));
    paramValues.put(configFeature[ENTITIES], new Boolean(true));        
    paramValues.put(configFeature[INFOSET], new Boolean(false));
    paramValues.put(configFeature[NORMALIZE_CHARACTERS],new Boolean(false));            
    paramValues.put(configFeature[NAMESPACES], new Boolean(true));
    paramValues.put(configFeature[NAMESPACE_DECLARATIONS], new Boolean(true));
    paramValues.put(configFeature[SPLIT_CDATA_SECTIONS],new Boolean(true));
    paramValues.put(configFeature[VALIDATE], new Boolean(false));
    paramValues.put(configFeature[VALIDATE_IF_SCHEMA], new Boolean(false));
    paramValues.put(configFeature[WELL_FORMED],new Boolean(true));
    paramValues.put(configFeature[ELEMENT_CONTENT_WHITESPACE], new Boolean(true));
    paramValues.put(configFeature[CHARSET_OVERRIDES_XML_ENCODING], new Boolean(true));
    paramValues.put(configFeature[DISALLOW_DOCTYPE], new Boolean(false));
    paramValues.put(configFeature[IGNORE_UNKNOWN_CHARACTER], new Boolean(true));
    paramValues.put(configFeature[SUPPORTED_MEDIATYPES_ONLY],new Boolean(false));
    paramValues.put(configFeature[DISCARD_DEFAULT_CONTENT], new Boolean(true));
    paramValues.put(configFeature[FORMAT_PRETTY_PRINT], new Boolean(false));
    paramValues.put(configFeature[XML_DECLARATION], new Boolean(true));
  }

  int getParamId(String name)
  {
    // A linear, case-insensitive scan that returns the first matching index, e.g. "COMMENTS" gives
    // 3, or -1 for an unknown name.
    for( int i = 0; i < configFeature.length ; i++) 
    {
      if(name.equalsIgnoreCase(configFeature[i]))
       return i;
    }
    return -1;
  }

  /**
   * Map from canonical parameter name to its current value, shared by init, setParameter and
   * getParameter.
   */
  HashMap paramValues = new HashMap();
  XMLDocument ownerDoc;

  /* Type name for XML schema */
  final static String nameSchema = "http://www.w3.org/2001/XMLSchema";
  /* Type name for DTD */
  final static String nameDTD = "http://www.w3.org/TR/REC-xml";

  /**
   * Each index is a position in configFeature; adding or reordering a parameter means updating the
   * constant and the array together.
   */
  static final int CANONICAL_FORM = 0;
  static final int CDATA_SECTIONS = 1;
  static final int CHECK_CHARACTER_NORMALIZATION = 2;
  static final int COMMENTS = 3;
  static final int DATATYPE_NORMALIZATION = 4;
  static final int ENTITIES = 5;
  static final int ERROR_HANDLER = 6;
  static final int INFOSET = 7;
  static final int NAMESPACES = 8;
  static final int NAMESPACE_DECLARATIONS = 9;
  static final int NORMALIZE_CHARACTERS = 10;
  static final int SCHEMA_LOCATION = 11;
  static final int SCHEMA_TYPE = 12;
  static final int SPLIT_CDATA_SECTIONS  = 13;
  static final int VALIDATE =  14;
  static final int VALIDATE_IF_SCHEMA = 15;
  static final int WELL_FORMED = 16;

  static final int ELEMENT_CONTENT_WHITESPACE = 17;
  static final int CHARSET_OVERRIDES_XML_ENCODING  = 18;
  static final int DISALLOW_DOCTYPE = 19;
  static final int IGNORE_UNKNOWN_CHARACTER = 20;
  static final int RESOURCE_RESOLVER = 21;
  static final int SUPPORTED_MEDIATYPES_ONLY = 22;
  static final int DISCARD_DEFAULT_CONTENT = 23;
  static final int FORMAT_PRETTY_PRINT   = 24;
  static final int XML_DECLARATION       = 25;  

                                               
  /**
   * 26 names at indices 0 to 25; the name at index 20 is longer than its constant name, and
   * getParamId relies on this exact order.
   */
  static final String[] configFeature = { "canonical-form",
                                          "cdata-sections",
                                          "check-character-normalization",
                                          "comments",
                                          "datatype-normalization",
                                          "entities",
                                          "error-handler",
                                          "infoset",           
                                          "namespaces",
                                          "namespace-declarations",
                                          "normalize-characters",
                                          "schema-location",
                                          "schema-type",
                                          "split-cdata-sections",
                                          "validate",
                                          "validate-if-schema",
                                          "well-formed",
                                          "element-content-whitespace",
                                          "charset-overrides-xml-encoding",
                                          "disallow-doctype",
                                          "ignore-unknown-character-denormalizations",
                                          "resource-resolver",
                                          "supported-mediatypes-only", 
                                          "discard-default-content", 
                                          "format-pretty-print",
                                          "xml-declaration"                
                                       };
}
