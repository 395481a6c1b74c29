/*
 * Shared constants for the schema parser: node kinds, group orders, content kinds, reference
 * states, flag bit indices, namespace URIs, processor property names, schema keywords, error codes
 * and two placeholder nodes. XSDConstants implements this interface, so its members are reached
 * through either name. The String constants are compile-time literals and are therefore interned.
 * XSDComplexType interns its inputs and compares them against these constants with ==.
 */
package oracle.xdo11g.parser.schema;

public interface XSDConstantValues
{
    // additional schema constants    
    int  ABSENT_NS = 0;             // target namespace is absent
    /**
     * The namespace, child-kind and source-kind codes reuse small numbers, so each code only means
     * something within its own group.
     */
    int  SCHEMA_NS = 1;             // target namespace is present
    int  NO_CHILD = 0;              // no children 
    int  FACET_CHILD = 1;           // facet      children
    int  ELEMENT_CHILD = 2;         // element    children
    int  TOP_LEVEL = 0; 
    int  INCLUDE  = 1;
    int  IMPORT   = 2; 
    int  REDEFINE = 3; 
    
    /**
     * These are paired resolved/unresolved states. XSDComplexType uses the BASE pair for refState:
     * it starts at BASE_RESOLVED, moves to BASE_UNRESOLVED in setBaseRef and moves back in
     * setBaseType.
     */
    int REF_RESOLVED   = 0;
    int REF_UNRESOLVED = 1;
    int TYPE_RESOLVED   = 2;
    int TYPE_UNRESOLVED = 3;
    int EQUIV_RESOLVED  = 4;
    int EQUIV_UNRESOLVED = 5;
    int BASE_RESOLVED     = 6;
    int BASE_UNRESOLVED   = 7;
    
    // Value constants
    int  ANY            = 0; 
    /**
     * Node-kind codes. XSDComplexType sets TYPE as its nodeType, builds its attribute group with
     * ATTRIBUTE_GROUP and builds the ur-type's attribute wildcard with ANY_ATTRIBUTE.
     */
    int  TYPE           = 1; 
    int  DATATYPE       = 2;
    int  ELEMENT        = 3;
    int  ATTRIBUTE      = 4;
    int  GROUP          = 5;
	int  ATTRIBUTE_GROUP = 6; 
	int  ANY_ATTRIBUTE = 7; 
	int  ANNOTATION	   = 8; 
    
	/**
	 * Group orders stored in XSDGroup.order. initTypeGroup gives SEQ occurrences 1..1 and CHOICE
	 * occurrences 0..INFINITY.
	 */
	int  SEQ            = 0;
    int  CHOICE         = 1;
    int  ALL            = 2;
    
    /**
     * Content kinds stored in XSDComplexType.content. That field starts at UNDEF until setContent
     * or setMixedContent assigns one of these four values.
     */
    int  EMPTY          = 10;
    int  TEXT_ONLY      = 11;
    int  ELEMENT_ONLY   = 12;
    int  MIXED          = 13;
    int  RESTRICTION    = 14;
    int  EXTENTION      = 15;
    
    int  ERROR          = 17;
    int  NEW_STATE      = 17; 
    int  NOT_DONE       = 18;
    int  ACCEPTED       = 19; 
    int  DONE           = 20;
    int  UNDEF          = 21;
    
    /**
     * Used as the maxOccurs value for unbounded occurrence, for example by the ur-type's element
     * wildcard and by CHOICE type groups.
     */
    int  INFINITY       = 2147483640;

    int  IDENTITY_UNIQUE = 22; 
    int  IDENTITY_KEY    = 23;
    int  IDENTITY_KEYREF = 24; 
    int  NOTATION        = 25; 
        
    /**
     * Bit indices into the properties BitSet of a complex type. The eight values 0 to 7 fit the
     * BitSet(8) allocations there. The static BitSets BlockAll and FinalAll are built from the
     * block bits and the final bits respectively.
     */
    int  IBLOCKSUB         = 0;
    int  IBLOCKEXT         = 1;
    int  IBLOCKRST         = 2;
    int  IFINALEXT         = 3;
    int  IFINALRST         = 4;
    int  IFINALLIST        = 5;
    int  IFINALUNION       = 6; 
    int  IABSTRACT         = 7;

    // namespaces
    String XSDRECNS  = "http://www.w3.org/2001/XMLSchema"; 
    /**
     * These namespace strings are compile-time literals, so they are interned like the other
     * String constants here.
     */
    String XSDRECTYPENS  = "http://www.w3.org/2001/XMLSchema-datatypes"; 
    String XSIRECNS  = "http://www.w3.org/2001/XMLSchema-instance"; 
    // Oracle xdk xsd processor constants 
    String VALIDATION_MODE       = "validationMode"   ; 
    String FIXED_SCHEMA          = "fixedSchema"      ;  
    String BASE_URL              = "baseURL"          ;  
    String NS_RESOLVER           = "nsResolver"       ; 
    String ENTITY_RESOLVER       = "entityResolver"   ;  
    String SCHEMA_RESOLVER       = "Schema Resolver"   ;  
    		  // oracle proprietary constants            
    String STRICT_VALIDATION     = "ORACLE_XSD_StrictValidation"     ;  
    String LAX_VALIDATION        = "ORACLE_XSD_LaxValidation"        ;  
    String AUTO_VALIDATION       = "ORACLE_XSD_AutoValidation"       ;  
    String DEEP_VALIDATION       =  "ORACLE_XSD_DeepValidation"       ;  
    String ROOT_NODE             = "ORACLE_XSD_Root_Node"            ;   
    String ROOT_ELEMENT          = "ORACLE_XSD_Root_Element"         ; 
    String ROOT_TYPE             = "ORACLE_XSD_Root_Type"            ; 
  
	// qname                        
	String  _attrTag             = "#xmlAttr";
	/**
	 * Schema element local names, kept as literals so that interned strings can be compared with
	 * them by identity.
	 */
	String _simpleType         = "simpleType";
	String _complexType        = "complexType";
	String _element            = "element";
	String _attribute          = "attribute"; 
	String _annotation         = "annotation"; 
	String _group              = "group";
	String _attributeGroup     = "attributeGroup"; 
	String _restrictions       = "restrictions";         
	String _import             = "import";
	String _include	           = "include";
	String _redefine	       = "redefine"; 
	String _sequence           = "sequence";
	String _choice             = "choice";
	String _all                = "all";
	String _schema             = "schema"; 
    String _any                = "any";  
	String _anyAttribute       = "anyAttribute";  
	String _notation           = "notation"; 
	String _simpleContent      = "simpleContent"; 
	String _complexContent     = "complexContent"; 
	String _union              = "union"; 
	/**
	 * setDerivedBy accepts only these two values, and the derivation queries compare derivedBy
	 * with them using ==.
	 */
	String _restriction        = "restriction"; 
	String _extension          = "extension"; 
    String _list               = "list"; 
	String _pattern            = "pattern";  
	String _enumeration        = "enumeration"; 
	String _documentation      = "documentation";
	String _appinfo            = "appinfo";    
	String _name               = "name"; 
	// attributes       
	String _content            = "content"; 
	String _abstract           = "abstract";
	String _final              = "final";
	String _form               = "form";
	String _block              = "block"; 
	String _derivedBy          = "derivedBy";
	String _base               = "base";
	/**
	 * The ur-type passes _mixed to setContent, which maps it to MIXED.
	 */
	String _mixed              = "mixed"; 
	String _value		       = "value";
	String _equivClass         = "equivClass";
	String _substitutionGrp    = "substitutionGroup";
    String _substitution       = "substitution"; 
	String _use                = "use";
	String _minOccurs          = "minOccurs";
	String _maxOccurs          = "maxOccurs";
	String _type               = "type"; 
	String _default            = "default";
	String _fixed              = "fixed";
	String _nullable           = "nullable";
	String _nillable           = "nillable"; 
    String _nil                = "nil"; 
	String _ref                = "ref";    
	String _refer              = "refer";  
	String _id                 = "id";
	String _targetNS           = "targetNamespace";
	String _processContents    = "processContents";
	String _namespace          = "namespace";
	String _schemaLocation     = "schemaLocation"; 
	String _noNSSchemaLocation = "noNamespaceSchemaLocation"; 
	String _null               = "null";
    String _xmlns              = "xmlns";  
    String _finalDefault       = "finalDefault";
    String _blockDefault       = "blockDefault";
    String _attrFormDefault    = "attributeFormDefault"; 
    String _elemFormDefault    = "elementFormDefault"; 
    String _version            = "version"; 
    String _unique             = "unique"; 
    String _key                = "key"; 
    String _keyref             = "keyref"; 
    String _selector           = "selector"; 
    String _field              = "field"; 
    String _publicid           = "public"; 
    String _systemid           = "system"; 
    String _itemType           = "itemType"; 
    String _memberTypes        = "memberTypes";  
    // attribute values
	String _undef              = "#undef";
       
    /**
     * _elementOnly, _textOnly, _empty and _mixed are the only strings setContent accepts; anything
     * else throws XSDException.
     */
    String _true               = "true";
    String _false              = "false";
    String _elementOnly        = "elementOnly";
    String _textOnly           = "textOnly";
    String _empty              = "empty";
    /**
     * getBlockString returns _nall when both the extension and restriction block bits are set.
     */
    String _nall               = "#all";
    String _skip               = "skip"; 
    /**
     * The lax value is given to the ur-type's element wildcard through setProcessContents.
     */
    String _lax                = "lax"; 
    String _strict             = "strict"; 
    String _nnlist             = "##list"; 
    String _nnlocal            = "##local";
    String _nnany              = "##any"; 
    String _nnother            = "##other";
    String _nntargetNS         = "##targetNamespace";
    String _this               = "##this";
    String _required        = "required";
    String _optional        = "optional";
    String _prohibited      = "prohibited";
    String _qualified       = "qualified";
    String _unqualified     = "unqualified"; 

    // built-in simpletype  
	String _anyType            = "anyType"; 
	String _anySimpleType      = "anySimpleType"; 

	// Error Constants
    int	INVALID_SCHEMA_NS    = 24100; 
	/**
	 * Numeric error codes. postProcess passes INVALID_DERIVATION to XSDException when a
	 * restriction of its base fails the check.
	 */
	int	INVALID_NOTATION     = 24282;  
	int INVALID_DERIVATION   = 24226; 
	int INVALID_FACET        = 24068; 
	int NS_CONFLICT          = 24121;  
	int MISSING_NS           = 24122; 
	int NS_DIF_SPECIFIED     = 24123; 
	int NS_NOT_EXPECTED      = 24124; 
	int NS_NOT_SAME          = 24126;  
	int NS_NOT_ALLOWED       = 24127; 
    int INTERNAL_ERROR	     = 24000; 
    int XSITYPE_ABSENT		 = 24065;
    int CIRCULAR_SUBST       = 24297;
    int INVALID_DATE         = 24022;
    int INVALID_TIME         = 24024;
    int INVALID_DATETIME     = 24023;
    int BUILD_FAIL       = 24500;         
        
    int invalidTargetNS           = 24519;
    int invalidPrefix             = 24520;
    int notComplete               = 24521;
    int invalidAttrVal            = 24523;
    int invalidChars          =  24525 ;
    int invalidAttr        =  24526;
    int invalidElem        =  24527;
    int invalidRef         =  24528;
    int invalidNS          =  24530;
    int elemNotNullable        =  24532;
    int invalidFixedChars      =  24533;
    int unexpectedElem         =  24534;
    int unexpectedAttr         =  24535;
    int missingAttr            =  24536;
    int notSubTypeOf           =  24537;
    int noDefinition           =  24538;
    int derivationBlock        =  24539;
    int notSubstitutable       =  24540;
    int invalidSubstitution    =  24541;
    int INCORRECT_ELEM         =  24542;
    int INCORRECT_ATTR         =  24543;
    int duplicateId            = 24544;
    int invalidProperty        = 24545;
    
    int INVALID_REGEX          =  24501;
    int VIOLATE_FACET          =  24502;
    int CONFLICIT_FACET        =  24504;
    int INVALID_FACET_VALUE    =  24505;
    int IDENTITY_ERROR         =  24506;
    int INVALID_TYPE_VALUE     =  24507;
	int DUPLICATE_DEF          =  24509;
	
    /**
     * A fixed array of name strings.
     */
    String[] constName =
    {"ANY",      
     "TYPE",     
     "DATATYPE", 
     "ELEMENT",  
     "ATTRIBUTE", 
     "GROUP", 
     "ATTRIBUTE_GROUP", 
     "CHOICE",
     "SEQ",
     "ALL",
     "TEXT_ONLY",
     "MIXED",
     "ELEMENT_ONLY",
     "EMPTY",
     "RESTRICTION",
     "EXTENTION", 
     "SCHEMA",
     "ERROR",
     "NEW_STATE",
     "NOT_DONE",
     "ACCEPTED",
     "DONE",
     "UNDEF", 
     "UNIQUE",  
     "KEY",  
     "KEYREF",  
     "NOTATION"}; 
         
    /**
     * Interface fields are implicitly public, static and final, so this single XSDGroup is created
     * once, when the interface is initialized, and is shared by every user.
     */
    XSDGroup FAKE_NODE = new XSDGroup();
    
    // non qualified name -- for lookup table
	String ANY_NODE     = ":any";
    /**
     * Like FAKE_NODE, this is one XSDAttribute instance created when the interface is initialized
     * and shared.
     */
    XSDAttribute FAKE_ATTR = new XSDAttribute();
}
