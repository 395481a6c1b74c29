/*
 * Maps a sequence-function id to a new function object. getFunction switches on the id constants
 * and builds one class per id, passing numParams only to functions whose constructor takes it,
 * such as index-of, subsequence, deep-equal, max, min, sum, id and idref. Every id from 0 to 26
 * has a case. Any other id falls to the default and yields null, so callers must check the result.
 * Each call returns a new instance, so calls share no state.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.functions.OXMLFunction;

/**
 * Creates the built-in sequence functions by function id.
 */
class FNSequences
{
  /**
   * These ids are the switch labels below and must stay distinct; two constants with the same
   * value would stop the switch from compiling.
   */
  static final int zero_or_one = 0;
  static final int one_or_more = 1;
  static final int exactly_one = 2;
  /**
   * This int constant shares its name with the Boolean class created below. Java keeps field and
   * type names apart, so "new Boolean()" still names the class.
   */
  static final int Boolean = 3;
  static final int item_at = 4;
  static final int index_of = 5;
  static final int empty = 6;
  static final int exists = 7;
  static final int distinct_nodes = 8;
  static final int distinct_values = 9;
  static final int insert_before = 10;
  static final int remove = 11;
  static final int subsequence = 12;
  static final int unordered = 13;
  static final int deep_equal = 14;
  static final int sequence_node_identical = 15;
  static final int count = 16;
  static final int avg = 17;
  static final int max = 18;
  static final int min = 19;
  static final int sum = 20;
  static final int id = 21;
  static final int idref = 22;
  static final int doc = 23;
  static final int collection = 24;
  static final int input = 25;
  static final int reverse = 26;

  private FNSequences()
  {
  }

  
  /**
   * numParams only reaches constructors that take it. For example, getFunction(12, 3) builds
   * Subsequence(3), while getFunction(6, 3) builds Empty and drops the count.
   */
  static OXMLFunction getFunction
    (int functionId, int numParams)
  {
    OXMLFunction function = null;
    // The case order differs from the id order; only the label values decide which branch runs.
    switch (functionId)
    {
      case zero_or_one:
        function = new ZeroOrOne();
        break;

      case one_or_more:
        function = new OneOrMore();
        break;

      case exactly_one:
        function = new One();
        break;

      case Boolean:
        function = new Boolean();
        break;

      case item_at:
        function = new ItemAt();
        break;

      case index_of:
        function = new IndexOf(numParams);
        break;

      case empty:
        function = new Empty();
        break;

      case exists:
        function = new Exists();
        break;

      case distinct_nodes:
        function = new DistinctNode();
        break;

      case distinct_values:
        function = new DistinctValue(numParams);
        break;

      case insert_before:
        function = new InsertBefore();
        break;

      case remove:
        function = new Remove();
        break;

      case subsequence:
        function = new Subsequence(numParams);
        break;

      case unordered:
        function = new Unordered();
        break;

      case doc:
        function = new Doc();
        break;

      case collection:
        function = new Collection();
        break;

      case input:
        function = new Input();
        break;

      case deep_equal:
        function = new DeepEqual(numParams);
        break;

      case sequence_node_identical:
          function = new NodeIdentical();
          break;

      case count:
        function = new Count();
        break;

      case avg:
        function = new Avg();
        break;

      case max:
        function = new Max(numParams);
        break;

      case min:
        function = new Min(numParams);
        break;

      case id:
        function = new ID(numParams);
        break;

      case idref:
        function = new IDRef(numParams);
        break;

      case sum:
        function = new Sum(numParams);
        break;

      case reverse:
        function = new Reverse();
        break;

      default:
        break;
    }

    return function;
  }
}
