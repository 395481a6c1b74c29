package oracle.xdo11g.parser.schema;

/**
 * Names of the primitive built-in types (ids 0 to 19) and of the constraining facets (ids 1 to
 * 12). Facet names must stay literals: XSDSimpleType.getFacetId compares them with ==.
 */
public interface XSDTypeConstants
{
    // primitive type names, built-in ids 0 to 19
    String ANY_SIMPLE    = "anySimpleType";
    /**
     * Each type's built-in id is its index in sTypes, so ANY_SIMPLE is 0 and STRING is 1.
     */
    String STRING        = "string";
    String BOOLEAN       = "boolean";
    String FLOAT         = "float";
    String DOUBLE        = "double";
    String DECIMAL       = "decimal";
    String DURATION      = "duration";
    String DATE_TIME     = "dateTime";
    String TIME          = "time";
    String DATE          = "date";
    String GYEAR_MONTH   = "gYearMonth";
    String GYEAR         = "gYear";
    String GMONTH        = "gMonth";
    String GMONTH_DAY    = "gMonthDay";
    String GDAY          = "gDay";
    String HEX_BINARY    = "hexBinary";
    String BASE64_BINARY = "base64Binary";
    String ANY_URI       = "anyURI";
    String QNAME         = "QName";
    /**
     * SNOTATION is id 19, the last primitive; sTypes continues with the other built-ins from id
     * 20, starting with "yearMonthDuration".
     */
    String SNOTATION     = "NOTATION";

    // facet names, facet ids 1 to 12
    String MININCLUSIVE    = "minInclusive";
    /**
     * Each facet's id is its index in sFacets, so MININCLUSIVE is 1 and WHITESPACE is 12;
     * inserting a facet shifts every id after it.
     */
    String MINEXCLUSIVE    = "minExclusive";
    String MAXINCLUSIVE    = "maxInclusive";
    String MAXEXCLUSIVE    = "maxExclusive";
    String TOTAL_DIGITS    = "totalDigits";
    String FRACTION_DIGITS = "fractionDigits";
    String LENGTH          = "length";
    String MAXLENGTH       = "maxLength";
    String MINLENGTH       = "minLength";
    String ENUMERATION     = "enumeration";
    String PATTERN         = "pattern";
    /**
     * Moving a name in sFacets changes its id, and so changes every stored id that refers to it.
     */
    String WHITESPACE      = "whiteSpace";

    /** Facet names indexed by facet id; slot 0 is unused. */
    String[] sFacets = {
        null, MININCLUSIVE, MINEXCLUSIVE, MAXINCLUSIVE, MAXEXCLUSIVE, TOTAL_DIGITS,
        FRACTION_DIGITS, LENGTH, MAXLENGTH, MINLENGTH, ENUMERATION, PATTERN, WHITESPACE
    };

    /** Type local names indexed by built-in id, in XSDSimpleType.builtInArray order. */
    String[] sTypes = {
        ANY_SIMPLE, STRING, BOOLEAN, FLOAT, DOUBLE, DECIMAL, DURATION, DATE_TIME, TIME, DATE,
        GYEAR_MONTH, GYEAR, GMONTH, GMONTH_DAY, GDAY, HEX_BINARY, BASE64_BINARY, ANY_URI, QNAME,
        SNOTATION, "yearMonthDuration", "dayTimeDuration", "integer", "nonPositiveInteger",
        "long", "nonNegativeInteger", "negativeInteger", "int", "short", "byte", "unsignedLong",
        "positiveInteger", "unsignedInt", "unsignedShort", "unsignedByte", "normalizedString",
        "token", "language", "ID", "IDREF", "NMTOKEN", "ENTITY", "Name", "NCName", "IDREFS",
        "ENTITIES", "NMTOKENS"
    };
}
