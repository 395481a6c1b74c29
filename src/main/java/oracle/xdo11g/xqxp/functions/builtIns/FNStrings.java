/*
 * Maps a string-function id to a new function object. getFunction switches on the id constants,
 * builds one class per id and passes numParams to those that take it, such as compare, substring,
 * contains and normalize-unicode. All 22 ids from 0 to 21 have a case. Any other id returns null,
 * which callers must test. Each call builds a new instance.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.functions.OXMLFunction;

/**
 * Creates the built-in string functions by function id.
 */
class FNStrings
{
  /**
   * These ids are switch labels and must stay distinct, or the switch in getFunction no longer
   * compiles.
   */
  static final int codepoints_to_string = 0;
  static final int string_to_codepoints = 1;
  static final int compare = 2;
  static final int concat = 3;
  static final int string_join = 4;
  static final int starts_with = 5;
  static final int ends_with = 6;
  static final int contains = 7;
  static final int substring = 8;
  static final int string_length = 9;
  static final int substring_before = 10;
  static final int substring_after = 11;
  static final int normalize_space = 12;
  static final int normalize_unicode = 13;
  static final int upper_case = 14;
  static final int lower_case = 15;
  static final int translate = 16;
  static final int string_pad = 17;
  static final int encode_for_uri = 18;
  static final int codepoint_equal = 19;
  static final int escape_html_uri = 20;
  static final int iri_to_uri = 21;

  private FNStrings()
  {
  }

  
  /**
   * numParams is read only by constructors that take it. For example, getFunction(8, 2) gives
   * Substring(2), while getFunction(3, 5) gives Concat and the count is dropped.
   */
  static OXMLFunction getFunction
    (int functionId, int numParams)
  {
    OXMLFunction function = null;
    // The case order differs from the id order; only the label values matter.
    switch (functionId)
    {
      case codepoints_to_string:
        function = new CodepointsToString();
        break;

      case string_to_codepoints:
        function = new StringToCodepoints();
        break;

      case compare:
        function = new Compare(numParams);
        break;

      case concat:
        function = new Concat();
        break;

      case starts_with:
        function = new StartsWith(numParams);
        break;

      case ends_with:
        function = new EndsWith(numParams);
        break;

      case contains:
        function = new Contains(numParams);
        break;

      case substring:
        function = new Substring(numParams);
        break;

      case string_length:
        function = new StringLength(numParams);
        break;

      case substring_before:
        function = new SubstringBefore(numParams);
        break;

      case substring_after:
        function = new SubstringAfter(numParams);
        break;

      case normalize_space:
        function = new NormalizeSpace(numParams);
        break;

      case upper_case:
        function = new UpperCase();
        break;

      case lower_case:
        function = new LowerCase();
        break;

      case translate:
        function = new Translate();
        break;

      case string_join:
        function = new StringJoin();
        break;

      case string_pad:
        function = new StringPad();
        break;

      case encode_for_uri:
          function = new EncodeForURI();
          break;
          
      case iri_to_uri:
          function = new IRIToURI();
          break;

      case escape_html_uri:
        function = new EscapeHtmlURI();
        break;

      case codepoint_equal:
        function = new CodepointEqual();
        break;
		
      case normalize_unicode:
        function = new NormalizeUnicode(numParams);
        break;
		
      default:
        break;
    }

    return function;
  }
}
