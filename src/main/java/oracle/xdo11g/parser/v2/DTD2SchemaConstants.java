/*
 * Names the XML Schema vocabulary used when a DTD is turned into a schema: the schema namespace
 * URI, bare element and attribute names, their "xs:"-prefixed forms, and a few int codes. All
 * members are compile-time constants, so any type in this package can read them or implement the
 * interface to use them unqualified. Because the interface has no public modifier, code outside
 * the package cannot see it.
 */
package oracle.xdo11g.parser.v2;

interface DTD2SchemaConstants {

        /**
         * The W3C XML Schema namespace URI; XMLNSXS is the attribute name that binds the xs prefix
         * to it on the schema root.
         */
        public static final String XMLSCHEMANS = "http://www.w3.org/2001/XMLSchema";
	public static final String XMLNSXS = "xmlns:xs";
        public static final String SCHEMA = "schema";
        public static final String PUBLIC = "public";
        public static final String SYSTEM = "system";
        public static final String PCDATA = "PCDATA";
        public static final String OPTIONAL = "optional";
        public static final String REQUIRED = "required";
        public static final String FIXED = "fixed";

        /**
         * These are values for minOccurs and maxOccurs: "0" lets a particle be absent and
         * "unbounded" lifts the upper limit.
         */
        public static final String ZERO = "0";
        public static final String UNBOUNDED = "unbounded";

        public static final String MINOCCURS = "minOccurs";
        public static final String MAXOCCURS = "maxOccurs";

        /**
         * Each NS-prefixed constant below is NS followed by its bare counterpart, e.g. NSELEMENT
         * is "xs:" + ELEMENT = "xs:element". A new pair must follow the same rule.
         */
        public static final String NS = "xs:";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String VALUE = "value";
        public static final String DEFAULT = "default";
        public static final String USE = "use";

        public static final String BASE = "base";
        public static final String ENUMERATION = "enumeration";

	public static final String REF = "ref";
        public static final String MIXED = "mixed";
        public static final String ANY = "any";

        public static final String TRUE = "true";
        public static final String FALSE = "false";

	public static final String ELEMENT = "element";
	public static final String SEQUENCE = "sequence";
	public static final String CHOICE = "choice";
	public static final String ANYTYPE = "anyType";

	public static final String STRING = "string";

	public static final String ATTRIBUTE = "attribute";
	public static final String SIMPLETYPE = "simpleType";
	public static final String COMPLEXTYPE = "complexType";
	public static final String RESTRICTION = "restriction";
	public static final String NOTATION = "notation";
	public static final String SIMPLECONTENT = "simpleContent";
	public static final String EXTENSION = "extension";

        public static final String IMPORT = "import";
        public static final String NAMESPACE = "namespace";

        /**
         * The xml-prefix namespace and the W3C schema published for it; with IMPORT, NAMESPACE and
         * SCHEMALOCATION they make up the parts of an xs:import of that schema.
         */
        public static final String NAMESPACEURI = "http://www.w3.org/XML/1998/namespace";
        public static final String SCHEMALOCATION = "schemaLocation";
        public static final String SCHEMALOCATIONW3CURL = "http://www.w3.org/2001/xml.xsd";


        public static final String NSELEMENT = "xs:element";

        public static final String NSSEQUENCE = "xs:sequence";
        public static final String NSCHOICE = "xs:choice";
        public static final String NSANYTYPE = "xs:anyType";
        public static final String NSMIXED = "xs:mixed";
        public static final String NSANY = "xs:any";

        public static final String NSSTRING = "xs:string";

        public static final String NSATTRIBUTE = "xs:attribute";
        public static final String NSSIMPLETYPE = "xs:simpleType";
        public static final String NSCOMPLEXTYPE = "xs:complexType";
        public static final String NSRESTRICTION = "xs:restriction";
        public static final String NSNOTATION = "xs:notation";

        public static final String NSSIMPLECONTENT = "xs:simpleContent";
        public static final String NSEXTENSION = "xs:extension";

        public static final String NSENUMERATION = "xs:enumeration";

        public static final String NSIMPORT = "xs:import";

	/**
	 * These DTD attribute type keywords share their names with XML Schema built-in types, so each
	 * xs form is just the prefix plus the same keyword.
	 */
	public static final String ID = "ID";
	public static final String IDREF = "IDREF";
	public static final String IDREFS = "IDREFS";
	public static final String ENTITY = "ENTITY";
	public static final String ENTITIES = "ENTITIES";
	public static final String NMTOKEN = "NMTOKEN";
	public static final String NMTOKENS = "NMTOKENS";
	public static final String NSID = "xs:ID";
	public static final String NSIDREF = "xs:IDREF";
	public static final String NSIDREFS = "xs:IDREFS";
	public static final String NSENTITY = "xs:ENTITY";
	public static final String NSENTITIES = "xs:ENTITIES";
	public static final String NSNMTOKEN = "xs:NMTOKEN";
	public static final String NSNMTOKENS = "xs:NMTOKENS";

        /**
         * NONE is -1, so it cannot be confused with the three codes 0, 1 and 2 that follow.
         */
        public static final int NONE = -1;
	public static final int MIN = 0;
	public static final int MAX = 1;
        public static final int BOTH = 2;

	/**
	 * The COMMA codes are the OR codes plus 10 with the same units digit (ASTERISK is 2 and 12,
	 * PLUS is 4 and 14), so subtracting 10 maps a COMMA code to its OR partner.
	 */
	public static final int PURE_OR = 1;
	public static final int ASTERISK_OR = 2;
	public static final int QMARK_OR = 3;
	public static final int PLUS_OR = 4;

	public static final int PURE_COMMA = 11;
	public static final int ASTERISK_COMMA = 12;
	public static final int QMARK_COMMA = 13;
	public static final int PLUS_COMMA = 14;


}
