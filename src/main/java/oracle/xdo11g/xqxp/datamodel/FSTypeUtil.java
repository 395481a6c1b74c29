/*
 * Computes static types for query expressions: quantifier algebra, castability, arithmetic and
 * comparison checks, atomization, effective boolean value, and the types reached along child,
 * attribute and descendant steps through an XML schema. Public entry points take an FSType and
 * switch on getKind(): kind 2 is cast to a single OXMLSequenceType, kind 6 to an FSPrimeChoiceType
 * whose types list holds the alternatives, and kinds 3, 4 and 6 to an FSMultiArgType walked with
 * reset(), hasNextType() and getNextType(). Private overloads then handle one alternative at a
 * time and either return a type or add it to a DistinctArrayList, which getTypeFromArrayList folds
 * into one result. Those walks move the FSMultiArgType's own cursor, so each one calls reset()
 * before iterating. The subtype map built by getSchemaTypeChain is passed into getChildType,
 * getAttribute and getDescendantType so that types derived from a declared type are searched too.
 */
package oracle.xdo11g.xqxp.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.schema.XMLSchema;
import oracle.xdo11g.parser.schema.XMLSchemaNode;
import oracle.xdo11g.parser.schema.XSDAny;
import oracle.xdo11g.parser.schema.XSDAttribute;
import oracle.xdo11g.parser.schema.XSDComplexType;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDGroup;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.xqxp.XQException;

public class FSTypeUtil
{

  /**
   * Selector codes for calculateQuantifier's method argument; each picks one of the tables below.
   */
  public static final int QUANTIFIER_SUM     = 0;
  public static final int QUANTIFIER_CHOICE  = 1;

  public static final int QUANTIFIER_PRODUCT = 2;

  /**
   * Result of joining two sequences, indexed [quan1 - 1][quan2 - 1] with quantifier codes 1 to 4,
   * which appendQuanString prints as nothing, '?', '+' and '*'. For example, [0][0] = 3: one item
   * followed by one item gives '+', and [1][1] = 4: '?' followed by '?' gives '*'.
   */
  static private final int[][] sumTable = { { 3, 3, 3, 3 }, { 3, 4, 3, 4 },
      { 3, 3, 3, 3 }, { 3, 4, 3, 4 } };

  /**
   * Widest quantifier covering either operand, indexed like sumTable. For example, [0][1] = 2 (one
   * or '?' gives '?') and [1][2] = 4 ('?' or '+' gives '*'). Row 0 returns its column unchanged,
   * so code 1 acts as the identity, and calculateFnData relies on that.
   */
  static private final int[][] choiceTable = { { 1, 2, 3, 4 }, { 2, 2, 4, 4 },
      { 3, 4, 3, 4 }, { 4, 4, 4, 4 } };

  /**
   * Shares the very same array object as choiceTable, so product and choice always give the same
   * result.
   */
  static private final int[][] productTable = choiceTable;

  /**
   * Entry [a - 1][b - 1] is true when every count allowed by quantifier a is also allowed by b.
   * For example, row 2 ('?') is true only for columns 2 and 4, because '?' allows zero items and
   * neither 1 nor '+' does.
   */
  static private final boolean[][] lessThanTable = { { true, true, true, true },
      { false, true, false, true }, { false, false, true, true },
      { false, false, false, true } };

  /**
   * Type name kindTest and nodeTestNoSchema attach to non-element nodes when a wildcard namespace
   * forces an untyped result; the field is public and not final.
   */
  public static QName              UNTYPED_ATOMIC_QNAME = new QName(
                                                            "http://www.w3.org/2001/XMLSchema",
                                                            "untypedAtomic");

  /**
   * Counterpart of UNTYPED_ATOMIC_QNAME, used when the node type code is 1.
   */
  public static QName              UNTYPED_QNAME        = new QName(
                                                            "http://www.w3.org/2001/XMLSchema",
                                                            "untyped");

  /**
   * Both quantifiers must lie in 1 to 4, or the table lookup throws
   * ArrayIndexOutOfBoundsException. Example: calculateQuantifier(2, 3, QUANTIFIER_SUM) reads
   * sumTable[1][2] = 3, so '?' followed by '+' gives '+'.
   */
  public static int calculateQuantifier(int quan1, int quan2, int method)
  {
    switch (method)
    {
      case QUANTIFIER_SUM:
        return (sumTable[quan1 - 1][quan2 - 1]);

      case QUANTIFIER_CHOICE:
        return (choiceTable[quan1 - 1][quan2 - 1]);

      case QUANTIFIER_PRODUCT:
        return (productTable[quan1 - 1][quan2 - 1]);
      // An unknown method yields 99, which appendQuanString prints as '*'; passing that 99 back
      // into calculateQuantifier would go out of bounds.
      default:
        return (99);

    }
  }

  /**
   * Returns whether quan1 fits within quan2. Equal codes return true before the lookup, so even 99
   * compared with 99 is accepted; any other code outside 1 to 4 throws.
   */
  public static boolean quantifierLessThan(int quan1, int quan2)
  {
    if (quan1 == quan2)
      return true;
    // Example: quantifierLessThan(3, 4) reads lessThanTable[2][3] = true, since '+' fits in '*';
    // quantifierLessThan(4, 3) reads false.
    return lessThanTable[quan1 - 1][quan2 - 1];
  }

  /**
   * Codes 1 and 3 are the two quantifiers whose minimum count is one rather than zero.
   */
  public static boolean quantifierAtLeastOne(int quan)
  {
    // 1 or 3
    return quan == 1 || quan == 3;
  }

  /**
   * 
   * @param t
   *          the static FSType
   * @param t2
   *          the target sequence type
   * @return 0, -> is castable. 1 -> is not castable; 2 -> can't determined in
   *         static phase
   */
  public static int castable(FSType t, OXMLSequenceType t2)
  {
    // Kind 2 is decided directly. Kind 6 is decided alternative by alternative. Every other kind
    // is left to run time as 2.
    switch (t.getKind())
    {
      // A single sequence type goes straight to the private overload.
      case 2:
        return castable((OXMLSequenceType) t, t2);
      // An FSPrimeChoiceType whose types list is null stands for the empty sequence, so only an
      // EMPTY_SEQUENCE target counts as castable.
      case 6:
        FSPrimeChoiceType pt = (FSPrimeChoiceType) t;
        if (pt.types == null)
        {
          // must be empty sequence
          return (t2 == OXMLSequenceType.EMPTY_SEQUENCE) ? 0 : 1;
        }
        else
        {
          // Scanning stops at the first alternative that is not 0. So the order decides between 1
          // and 2: with results {2, 1} the answer is 2, and with {1, 2} it is 1.
          int size = pt.types.size();
          for (int i = 0; i < size; i++)
          {
            int sub_result = castable((OXMLSequenceType) pt.types.get(i), t2);
            if (sub_result == 1)
              return 1; // return fail on first failed item
            else if (sub_result == 2)
              return 2;
          }
          // all pass, return 0;
          return 0;
        }
      // Kinds other than 2 and 6 are not analysed statically.
      default:
        return 2; // can't determine at static phase
    }
  }

  /**
   * Gives 0, 1 or 2 with the same meaning as the public castable. Identity and subtyping both mean
   * no conversion is needed. Otherwise the answer comes from OXMLItem.castTable, indexed by source
   * and target primitive id.
   */
  private static int castable(OXMLSequenceType t1, OXMLSequenceType t2)
  {

    // if either of them is the AnyAtomic type, nothing can be said statically
    if (t1.isAnyAtomicType() || t2.isAnyAtomicType())
      return 2; // can't determine at static phase

    // The same instance is trivially castable; this skips the isOfType call.
    if (t1 == t2)
      return 0;

    // t1 is sub type of t2, no need to do cast
    if (t1.isOfType(t2))
      return 0;
    // Both ids index castTable directly, so they must lie within that table's bounds.
    int t2_id = t2.getPrimitiveId();
    int t1_id = t1.getPrimitiveId();
    // castTable is consulted with id 22 treated as 5. This remap covers the source row, and the
    // branch below covers the target column.
    if (t1_id == 22)
      t1_id = 5;

    // Example: with source id 22 and target id 22, the source becomes row 5 and the lookup reads
    // castTable[5][5].
    if (t2_id == 22)
    {
      return OXMLItem.castTable[t1_id][5] ? 0 : 1;
    }

    // For all other ids the table entry alone decides between 0 and 1.
    return OXMLItem.castTable[t1_id][t2_id] ? 0 : 1;
  }

  /**
   * Folds ids 20 and 21 into 6, and 22 into 5, before the arithmetic case lookup, so those ids
   * share the rows of their base id in OXMLItem.getCase. Any other id passes through unchanged.
   */
  private static int getBasicType(int id)
  {
    int new_id = id;
    switch (id)
    {
      case 20:
      case 21:
        new_id = 6;
        break;
      case 22:
        new_id = 5;
        break;
    }
    return new_id;
  }

  /**
   * check the FSType against arithmetic operations.
   * 
   * @param t1
   * @param t2
   * @param op_type
   *          the arithmetic operation
   * @return the resulting type, null if arithmetic operation is not OK
   */
  public static FSType arithmeticOK(FSType t1, FSType t2, int op_type)
  {
    // Collects every distinct result type over the cross product of t1's alternatives and t2's
    // alternatives. Pairs that fail add nothing, so the result is null only when no pair at all
    // supports the operation.
    DistinctArrayList resultTypes = new DistinctArrayList();
    switch (t1.getKind())
    {
      case 2:
        arithmeticOK((OXMLSequenceType) t1, t2, op_type, resultTypes);
        break;
      case 6:
        FSPrimeChoiceType pt = (FSPrimeChoiceType) t1;
        // An empty FSPrimeChoiceType on the left gives null at once. An empty one on the right
        // only adds nothing, which ends in the same null below.
        if (pt.types == null)
          return null;
        else
        {
          int size = pt.types.size();
          for (int i = 0; i < size; i++)
          {
            // Each left alternative is paired with all of t2 by the overload that itself splits t2
            // into its alternatives.
            arithmeticOK((OXMLSequenceType) pt.types.get(i), t2, op_type,
                resultTypes);
          }
          break;
        }
      default:
        throw new XQException("invalid FSType - arithmeticOK");
    }
    // Example: if int+int and int+double give two different types, the result is an
    // FSPrimeChoiceType over both; if both give the same type, DistinctArrayList keeps one and
    // that type is returned alone.
    int size_result = resultTypes.size();
    if (size_result > 0)
    {
      if (size_result == 1)
        return (FSType) resultTypes.get(0);
      else
        return new FSPrimeChoiceType(resultTypes.getArrayList());
    }
    else
    {
      return null;
    }

  }

  /**
   * Splits t2 into its alternatives, like the public method does for t1. Each non-null pair result
   * is added to the shared resultTypes, whose distinctness removes duplicates.
   */
  private static void arithmeticOK(OXMLSequenceType t1, FSType t2,
      int op_type, DistinctArrayList resultTypes)
  {

    // Kinds other than 2 and 6 throw XQException here, as they do for t1.
    switch (t2.getKind())
    {
      case 2:
        OXMLSequenceType result = arithmeticOK(t1, (OXMLSequenceType) t2,
            op_type);
        if (result != null)
          resultTypes.add(result);
        break;
      case 6:
        FSPrimeChoiceType pt = (FSPrimeChoiceType) t2;
        // A null types list adds nothing for this left alternative.
        if (pt.types == null)
          return;
        else
        {
          int size = pt.types.size();
          for (int i = 0; i < size; i++)
          {
            result = arithmeticOK(t1, (OXMLSequenceType) pt.types.get(i),
                op_type);
            if (result != null)
              resultTypes.add(result);
          }
        }
        break;
      default:
        throw new XQException("invalid FSType - arithmeticOK");
    }
  }

  /**
   * Returns the static result type of one pair, or null when the operation is not allowed for
   * these types. An any-atomic operand is returned as is, because nothing more can be known before
   * run time.
   */
  private static OXMLSequenceType arithmeticOK(OXMLSequenceType t1,
      OXMLSequenceType t2, int op_type)
  {

    if (t1.isAnyAtomicType())
      return t1;
    if (t2.isAnyAtomicType())
      return t2;
    // The primitive ids are read before the lookup; the raw ids are still needed below for the id
    // 22 check.
    int id1 = t1.getPrimitiveId();
    int id2 = t2.getPrimitiveId();
    int result_type = -1;
    try
    {
      // getCase signals a disallowed pair by throwing XQException, which is turned into null here,
      // so callers see no exception.
      result_type = OXMLItem.getCase(getBasicType(id1), getBasicType(id2),
          op_type);
    }
    catch (XQException e)
    {
      // the operation is not allowed for these types
      return null;
    }
    // These case codes keep the left operand's type instead of reading it from the table.
    if (((result_type >= 17) && (result_type <= 20))
        || (result_type == 37))
    {
      return t1;
    }
    // These case codes keep the right operand's type.
    if (((result_type == 36) || (result_type == 38)))
    {
      return t2;
    }
    // getBasicType folded id 22 into 5 for the lookup. When both operands have id 22, and the case
    // is neither 0 nor 12, t1 is returned so the result keeps id 22 instead of the table's type
    // for id 5.
    if ((result_type != 0) && (result_type != 12) && (id1 == 22)
        && (id2 == 22))
    {
      return t1;
    }
    // The case code must be a valid index into arithmeticTypeMatching; every code that none of the
    // branches above catches ends up here.
    return OXMLSequenceType.arithmeticTypeMatching[result_type];

  }

  /**
   * check the FSType if it can be atomized if greater than style operations:
   * gt, ls,..
   * 
   * @param t
   * @return 0, 1, or 2 if it can't be determined
   */
  public static int gtComparisonOK(FSType t)
  {
    // Results follow the private overload: 0, 1, or 2 when undecided. For kind 6 the alternatives'
    // results are merged; any kind other than 2 or 6 throws.
    switch (t.getKind())
    {
      case 2:
        return (gtComparisonOK((OXMLSequenceType) t));
      case 6:
        FSPrimeChoiceType pt = (FSPrimeChoiceType) t;
        // A null types list is the empty sequence, which is accepted as 0.
        if (pt.types == null)
          return 0; // it's empty sequence type
        else
        {
          int size = pt.types.size();
          // Both flags start true. Each alternative clears the flag that its result rules out.
          // Examples: results {0, 0} give 0, {1, 1} give 1, and {0, 1} or any 2 give 2. An empty,
          // non-null list keeps both flags set and returns 0.
          boolean can_promot = true;
          boolean need_promote = true;
          for (int i = 0; i < size; i++)
          {
            int sub_result = gtComparisonOK((OXMLSequenceType) pt.types.get(i));
            if (sub_result == 0)
            {
              can_promot = false;
            }
            else if (sub_result == 1)
            {
              need_promote = false;
            }
            else
            {
              need_promote = false;
              can_promot = false;
            }
          }

          // Checked before can_promot, so a list where both flags stay set (only possible when it
          // is empty) yields 0.
          if (need_promote)
          {
            return 0;
          }

          if (can_promot)
          {
            return 1;
          }
          return 2;
        }
      default:
        throw new XQException("invalid FSType - comparisonOK");
    }
  }

  /**
   * Any-atomic types give 2. Primitive ids 10 to 19 inclusive give 1, and every other id gives 0.
   */
  private static int gtComparisonOK(OXMLSequenceType t)
  {
    if (t.isAnyAtomicType())
    {
      return 2; // means can't determine.
    }
    // The case labels list ids 10 through 19 one by one; ids outside that range fall to the
    // default and give 0.
    int id = t.getPrimitiveId();
    switch (id)
    {
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        return 1;
      default:
        return 0;
    }
  }

  /**
   * check the FSType if it can be atomized if equal comparison table: eq, ne
   * 
   * @param t
   * @return OK(can be atomized, but maybe needed to be promoted), NO(type
   *         error), MAYBE(can't determined)
   */
  public static int valueComparisonOK(FSType t, FSType t2, int op_type)
  {
    // Passes false as the flag that the single-type comparison reads as general, so id 0 operands
    // are treated as id 1 rather than accepted outright.
    return comparisonOK(t, t2, op_type, false);
  }

  /**
   * Passes true, so an operand with primitive id 0 is accepted at once as 0.
   */
  public static int generalComparisonOK(FSType t, FSType t2, int op_type)
  {
    return comparisonOK(t, t2, op_type, true);
  }

  /**
   * Splits the left operand into its alternatives, checks each one against the whole of t2, and
   * merges the results the same way gtComparisonOK does.
   */
  private static int comparisonOK(FSType t, FSType t2, int op_type,
      boolean ignoreEMPTY)
  {
    switch (t.getKind())
    {
      case 2:
        return comparisonOK((OXMLSequenceType) t, t2, op_type, ignoreEMPTY);
      case 6:
        FSPrimeChoiceType pt = (FSPrimeChoiceType) t;
        // An empty left side compares as 0 only against an empty right side; anything else gives
        // 1.
        if (pt.types == null)
        {
          // must be empty sequence
          return (t2.isEmpty()) ? 0 : 1;
        }
        else
        {
          int size = pt.types.size();
          // Same merge rule as in gtComparisonOK: all 0 gives 0, all 1 gives 1, and any mix or any
          // 2 gives 2.
          boolean can_promot = true;
          boolean need_promote = true;
          // for each Item to be compared
          for (int i = 0; i < size; i++)
          {
            int sub_result = comparisonOK((OXMLSequenceType) pt.types.get(i),
                t2, op_type, ignoreEMPTY);
            if (sub_result == 1)
            { // type error
              need_promote = false;
            }
            else if (sub_result == 0)
            {
              can_promot = false;
            }
            else
            { // 2, can't determined for one of alternative, mark as maybe
              need_promote = false;
              can_promot = false;
            }
          }
          // need_promote is tested first, so an empty non-null list gives 0.
          if (need_promote)
          {
            return 0;
          }
          if (can_promot)
          {
            return 1;
          }
          return 2;
        }

      default:
        throw new XQException("invalid FSType - comparisonOK");
    }
  }

  /**
   * Splits the right operand into its alternatives against one left alternative. The flag is
   * passed through under the name general; kinds other than 2 and 6 end at the throw below.
   */
  private static int comparisonOK(OXMLSequenceType t1, FSType t, int op_type,
      boolean general)
  {
    switch (t.getKind())
    {
      case 2:
        return comparisonOK(t1, (OXMLSequenceType) t, op_type, general);
      case 6:
        FSPrimeChoiceType pt = (FSPrimeChoiceType) t;
        // Mirrors the left-side rule: an empty right side matches only an empty left side.
        if (pt.types == null)
        {
          // must be empty sequence
          return (t1.isEmpty()) ? 0 : 1;
        }
        // The merge is the same as in the left-side overload: 0 only when every pair gives 0, 1
        // only when every pair gives 1.
        int size = pt.types.size();
        boolean can_promot = true;
        boolean need_promote = true;
        // for each Item to be compared
        for (int i = 0; i < size; i++)
        {
          int sub_result = comparisonOK(t1, (OXMLSequenceType) pt.types.get(i),
              op_type, general);
          if (sub_result == 0)
          {
            can_promot = false;
          }
          else if (sub_result == 1)
          {
            need_promote = false;
          }
          else
          {
            need_promote = false;
            can_promot = false;
          }
        }
        if (need_promote)
        {
          return 0;
        }
        if (can_promot)
        {
          return 1;
        }
        return 2;
    }
    throw new XQException("invalid FSType - comparisonOK");
  }

  // 0 stands for comparable; 1 for type error; 2 for maybe
  private static int comparisonOK(OXMLSequenceType t1, OXMLSequenceType t2,
      int op_type, boolean general)
  {

    // Only the left operand is checked for any-atomic at this point; the right operand's check
    // comes after the ordering-operator tests and the id 0 handling of the left side.
    if (t1.isAnyAtomicType())
      return 2;
    int id1 = t1.getPrimitiveId();
    int id2 = t2.getPrimitiveId();

    // Operator codes 212 to 215 get extra rejections before the general rules. The list of ids
    // below is checked against the left operand only.
    switch (op_type)
    {
      case 212:
      case 213:
      case 214:
      case 215:
        switch (id1)
        {
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 18:
          case 19:
            return 1;
          default:
            // For these operators, id 6 on either side is rejected. So is the pairing of 20 with
            // 21 in either order, although the general rule below would accept that pairing.
            if ((id1 == 6) || (id2 == 6))
            {
              return 1;
            }
            else
            {
              // Example: with op_type 212, id1 = 20 and id2 = 21 return 1 here, while with any
              // other op_type the same ids pass on to the final 0.
              if (((id1 == 20) && (id2 == 21)) || ((id1 == 21) && (id2 == 20)))
              {
                return 1;
              }
            }

        }
    }

    // In a general comparison, a left operand with id 0 is comparable at once. In a value
    // comparison it continues as if it had id 1, so it goes on to meet the same-type and 1/17
    // rules.
    if (id1 == 0)
    {
      if (general)
      {
        return (0);
      }
      else
      {
        id1 = 1;
      }
    }

    // Checked after the left side's id 0 shortcut, so a general comparison with a left id of 0
    // returns 0 even when the right side is any-atomic.
    if (t2.isAnyAtomicType())
    {
      return 2;
    }

    // Same treatment of id 0 for the right operand.
    if (id2 == 0)
    {
      if (general)
        return 0;
      else
        id2 = 1;
    }

    // if they have the same type
    if (id1 == id2)
    {
      return (0);
    }
    // they are both numeric
    if (isNumeric(id1) && isNumeric(id2))
    {
      return (0);
    }

    // Ids 1 and 17 are accepted as comparable in either order.
    if (((id1 == 1) && (id2 == 17)) || ((id2 == 1) && (id1 == 17)))
    {
      return 0;
    }

    // Past this point, the pair is accepted only if both ids belong to the set {6, 20, 21}.
    // Example: id1 = 20 with id2 = 6 gives 0, while id1 = 3 with id2 = 1 gives 1.
    if (((id1 != 6) && (id1 != 21) && (id1 != 20))
        || ((id2 != 6) && (id2 != 21) && (id2 != 20)))
    {
      // type error
      return (1);
    }
    return (0);
  }

  /**
   * Ids 3, 4 and 5 and id 22 count as numeric here and in the promotion logic below.
   */
  private static boolean isNumeric(int id)
  {
    return ((id <= 5) && (id >= 3) || (id == 22));
  }

  /**
   * Adds the prime alternatives of both types into pt's types list, in order: t first, then t2.
   */
  public static void addPrime(FSType t, FSType t2, FSPrimeChoiceType pt)
  {
    addPrime(t, pt);
    addPrime(t2, pt);
  }

  /**
   * Writes straight into pt.types, so that list must not be null.
   */
  static void addPrime(FSType t, FSPrimeChoiceType pt)
  {
    addPrime(t, pt.types);
  }

  /**
   * Flattens t's prime type into target. A choice of primes contributes each of its members,
   * NoneType contributes nothing, and a null prime means t has to be an FSMultiArgType, which
   * computes its own primes; otherwise the cast throws ClassCastException.
   */
  static void addPrime(FSType t, ArrayList target)
  {

    // prime() is called once; its result decides which of the three branches applies.
    FSType prime = t.prime();
    if (prime != null)
    {
      // Adding the choice's members, rather than the choice itself, keeps target a flat list of
      // single types.
      if (prime.getKind() == 6)
      {
        target.addAll(((FSPrimeChoiceType) prime).types);
      }
      else if (prime != FSType.NoneType)
      {
        // Duplicates are not filtered when target is a plain ArrayList.
        target.add(prime);
      }
    }
    else
    {
      // must be a multi-argument type
      ((FSMultiArgType) t).calculatePrime(target);
    }
  }

  /**
   * 
   * @param t1
   *          the source type to calculate fn:data
   * @param pt
   *          the target FSPrimeChoiceType you want to get this result
   * @return true if the result type is the same as the parameter, false
   *         otherwise
   */

  public static boolean calculateFnData(FSType t1, FSPrimeChoiceType pt)
  {
    // Computes the atomized type of t1 into pt and its quantifier. Returns true only when
    // applyDataOn returned every prime alternative unchanged, compared by identity.
    boolean result = true;
    // A plain list, so duplicate primes from addPrime are kept and processed more than once; the
    // choice merge below gives the same quantifier either way.
    ArrayList types = new ArrayList();
    addPrime(t1, types);

    int size = types.size();
    // Starting at 1 makes the first choice step return the first alternative's quantifier
    // unchanged, because row 0 of choiceTable is {1, 2, 3, 4}.
    int new_quan = 1;
    for (int i = 0; i < size; i++)
    {
      OXMLSequenceType t2 = (OXMLSequenceType) types.get(i);
      OXMLSequenceType t3 = applyDataOn(t2);

      // Reference comparison: a distinct but equal type object still counts as a change.
      if (t2 != t3)
        result = false;

      // add the result into pt
      addPrime(t3, pt);
      // Example: alternatives with quantifiers 1 and 2 give choice(1, 1) = 1, then choice(1, 2) =
      // 2. If t1's own quantifier is 3, the product step then reads choiceTable[1][2] = 4, so pt
      // becomes '*'.
      new_quan = calculateQuantifier(new_quan, t2.quantifier(),
          QUANTIFIER_CHOICE);
    }

    // recalculate the quantifier
    new_quan = calculateQuantifier(new_quan, t1.quantifier(),
        QUANTIFIER_PRODUCT);
    // Overwrites whatever quantifier pt had; the quantifiers of the types added by addPrime are
    // not merged into it.
    pt.setQuantifier(new_quan);

    return result;
  }

  // given a OXMLSequenceType, calculate the type of its atomized value
  public static OXMLSequenceType applyDataOn(OXMLSequenceType t2)
  {

    // A generic item type atomizes to exactly one value of unknown atomic type.
    if (t2.isItemType())
    {
      return OXMLSequenceType.ANYATOMIC_ONE;
    }
    else if (t2.isNode())
    {

      // Node type codes 1 and 2 derive the value type from the attached schema type. The listed
      // other codes give fixed results, and any code not listed falls through to return t2
      // unchanged.
      switch (t2.getNodeType())
      {
        case 1:
        case 2:
          return (applyDataOn(t2.getType(), t2.getOccurence()));

        // These codes atomize to the untyped atomic type; codes 7 and 8 atomize to the string
        // type.
        case 3:
        case 4:
        case 9:
        case 11:
        case 92:
          return OXMLSequenceType.TUNTYPED;
        case 7:
        case 8:
          return OXMLSequenceType.TSTRING;
        case 90:
          return OXMLSequenceType.TUNTYPED;
      }
    }
    // Types that are neither item nor node are assumed already atomic and come back unchanged,
    // which calculateFnData counts as no change.
    return t2;
  }

  // a helper function
  static private OXMLSequenceType applyDataOn(XSDNode type, int quan)
  {
    // A missing schema type is treated like the default case: getConstantType(quan, 0) with the
    // caller's quantifier.
    if (type == null)
    {
      return OXMLSequenceType.getConstantType(quan, 0);
    }
    // XSD node codes seen in this method: 1 is a complex type, 2 a simple type, 3 an element
    // declaration and 4 an attribute declaration. Declarations recurse into their declared type.
    switch (type.getNodeType())
    {
      case 1:
      {
        XSDComplexType satype = (XSDComplexType) type;
        // A complex type with simple content atomizes to the value type of its simple type.
        if (satype.isSimpleContent())
        {
          XSDSimpleType simple = satype.getSimpleType();
          return OXMLSequenceType.createValueType(simple, quan);
        }
        else
        {
          int ct = satype.getContent();
          // Only content code 13 is accepted for a complex type without simple content; every
          // other content raises the error FOTY0012.
          if (ct == 13)
          {
            return OXMLSequenceType.getConstantType(quan, 0);
          }
          else
          {
            // - wrong/variety type error
            throw new XQException("FOTY0012");
          }
        }
      }
      // A simple type becomes its value type, with the caller's quantifier.
      case 2:
      {
        return OXMLSequenceType.createValueType((XSDSimpleType) type, quan);
      }
      // Declarations carry no value themselves, so the lookup continues with their declared type
      // and keeps the same quantifier.
      case 4:
      {
        return applyDataOn(((XSDAttribute) type).getType(), quan);
      }
      case 3:
      {
        return applyDataOn(((XSDElement) type).getType(), quan);
      }
      // Any other schema node code gives the same constant type as a missing schema type.
      default:
      {
        return OXMLSequenceType.getConstantType(quan, 0);
      }
    }
  }

  /**
   * Returns 0 when t is statically an instance of at least one candidate, 1 when it is certainly
   * an instance of none, and 2 otherwise. Any-atomic input is always 2.
   */
  public static int isInOneOfTypes(FSType t, OXMLSequenceType[] types)
  {
    // Any-atomic is settled before instanceOf is called on any candidate.
    if (isAnyAtomicType(t))
      return 2;
    // result starts at 1 and becomes 0 once any candidate answers 2, which marks the outcome as
    // undecided.
    int result = 1;
    for (int i = 0; i < types.length; i++)
    {
      int instanceof_result = t.instanceOf(types[i]);
      // A definite match returns at once, even if an earlier candidate answered 2.
      if (instanceof_result == 0)
        return instanceof_result;
      else if (instanceof_result == 2)
        result = 0;
    }
    // Example: answers {1, 2, 1} leave result at 0, so the method returns 2; answers {1, 1, 1}
    // return 1.
    return (result == 1) ? 1 : 2;
  }

  /**
   * The first three codes coincide with isInOneOfTypes' 0/1/2, which lets hasEBV return that
   * result unchanged; the fields are public and not final.
   */
  public static int EBV_VALID       = 0;

  public static int EBV_INVALID     = 1;

  public static int EBV_UNKNOWN     = 2;

  // EBV stands for Effective Boolean Value
  public static int EBV_VALUE_TRUE  = 3;

  public static int EBV_VALUE_FALSE = 4;

  /**
   * Classifies t's effective boolean value. Empty is known false, and a node first or one-or-more
   * nodes is known true. Anything else is valid, invalid or unknown according to membership in the
   * permitted shapes: any nodes, or at most one boolean, string, anyURI, untyped or numeric value.
   */
  public static int hasEBV(FSType t)
  {

    // The empty check runs first, so an empty type never reaches the node tests.
    if (t.isEmpty())
      return EBV_VALUE_FALSE;
    // An any-atomic type of exactly one item can still have a boolean value at run time; any other
    // quantifier makes it invalid.
    if (isAnyAtomicType(t))
      return t.quantifier() == 1 ? EBV_UNKNOWN : EBV_INVALID;

    // check node type
    if (startWithNode(t) == 0)
    { // starts with a node, it's valid
      return EBV_VALUE_TRUE;
    }

    // Also covers single node types, which startWithNode does not inspect because it looks only at
    // kind 3.
    if (t.instanceOf(OXMLSequenceType.NODE_ONE_OR_MORE) == 0)
    {
      return EBV_VALUE_TRUE;
    }

    // check the remaining valid types
    return (isInOneOfTypes(
        t,
        new OXMLSequenceType[] { OXMLSequenceType.NODE_ZERO_OR_MORE,
            OXMLSequenceType.TBOOLEAN_ZERO_OR_ONE,
            OXMLSequenceType.TSTRING_ZERO_OR_ONE,
            OXMLSequenceType.TANYURI_ZERO_OR_ONE,
            OXMLSequenceType.TUNTYPED_ZERO_OR_ONE,
            OXMLSequenceType.NUMERIC_ZERO_OR_ONE }));
  }

  /**
   * For a kind 3 FSSequenceType, returns instanceOf's answer for whether its first member is one
   * node. Every other kind, and an empty sequence, gives 2.
   */
  private static int startWithNode(FSType t)
  {

    if (t.getKind() == 3)
    {
      // The first member is read through the shared cursor, so the sequence must be at its start.
      FSSequenceType t2 = ((FSSequenceType) t);
      if (t2.hasNextType())
      {
        int result = t2.getNextType().instanceOf(OXMLSequenceType.NODE_ONE);
        // Rewinds the cursor so later walks over t2 start from its first member again.
        t2.reset();
        return result;
      }
      else
        return 2;
    }
    else
      return 2;
  }

  /**
   * True only for a kind 2 type that is any-atomic; choices are never reported as any-atomic here.
   */
  public static boolean isAnyAtomicType(FSType t)
  {

    return (t.getKind() == 2 && ((OXMLSequenceType) t)
        .isAnyAtomicType());

  }

  /**
   * Every kind above 2, including sequence, kinds 4 and 6, counts as complicated.
   */
  public static boolean isComplicatedType(FSType t)
  {
    return t.getKind() > 2;
  }

  // helperFunction
  public static OXMLSequenceType aggregateFunctionHelper(FSType pt,
      String funcName)
  {

    // Input must be kind 2 or castable to FSPrimeChoiceType; any other kind throws
    // ClassCastException on the casts below.
    boolean only_one = (pt.getKind() == 2);
    // A choice with a null types list would throw here; the first alternative seeds the result
    // type.
    int size = only_one ? 1 : ((FSPrimeChoiceType) pt).types.size();
    OXMLSequenceType t = only_one ? (OXMLSequenceType) pt
        : (OXMLSequenceType) ((FSPrimeChoiceType) pt).types.get(0);
    // An any-atomic first alternative decides the result at once without looking at the rest.
    if (t.isAnyAtomicType())
    {
      return t;
    }
    OXMLSequenceType restype = t;
    // pass around the resulting type, like double, decimal
    if (!t.isOfType(OXMLSequenceType.TUNTYPED))
    {
      // The table is chosen by function name. Any name other than "avg" or "sum" uses the min
      // table, so "max" and "min" share one table.
      OXMLSequenceType[] alternatives = null;
      if (funcName.equals("avg"))
      {
        // check avg matching table
        alternatives = OXMLSequenceType.avgTargetTypes;
      }
      else if (funcName.equals("sum"))
      {
        // check sum matching table
        alternatives = OXMLSequenceType.sumTargetTypes;
      }
      else // max, min
      {
        // check max,min matching table
        alternatives = OXMLSequenceType.minTargetTypes;
      }
      // The first table entry that the seed matches, ignoring occurrence, replaces it. If no entry
      // matches, the function does not apply and null is returned.
      boolean need_promoting = true;
      for (int j = 0; j < alternatives.length; j++)
      {
        if (restype.isOfTypeIgnoreOccurence(alternatives[j]))
        {
          restype = alternatives[j];
          need_promoting = false;
          break;
        }
      }
      // null tells the caller that the argument type is not acceptable for this aggregate.
      if (need_promoting)
        return null;
    }
    else
    {
      // An untyped seed is taken as double.
      restype = OXMLSequenceType.TDOUBLE;
    }

    // Folds the remaining alternatives into the result by promotion, in list order, starting at
    // index 1 because index 0 seeded restype.
    for (int i = 1; i < size; i++)
    {
      OXMLSequenceType sti = (OXMLSequenceType) ((FSPrimeChoiceType) pt).types
          .get(i);
      restype = promoteType(restype, sti);
      // Stops early because promoteType can go no further once the result is null (type error) or
      // any-atomic (unknown).
      if ((restype == null) || restype.isAnyAtomicType())
        break;
    }
    return restype;
  }

  // 1, 1, ?, * to 2, 2, 1, 1 : convert to the result quantifiers for the
  // aggregate functions
  private static int[] aggregateQuan = { 2, 2, 1, 1 };

  /**
   * Input must be a quantifier code from 1 to 4. Example: aggregateQuantifier(4) reads
   * aggregateQuan[3] = 1, so a '*' argument yields exactly one result.
   */
  public static int aggregateQuantifier(int input)
  {
    return aggregateQuan[input - 1];
  }

  // test the type T against the head of the type array that returned from
  // matching table
  public static int typePromotable(FSType t, OXMLSequenceType t2)
  {
    // Same three-way answer and merge as gtComparisonOK, applied to promotion of t to the single
    // target t2. Kinds other than 2 and 6 give 2.
    switch (t.getKind())
    {
      case 2:
        return typePromotable((OXMLSequenceType) t, t2);
      case 6:
        FSPrimeChoiceType pt = (FSPrimeChoiceType) t;
        // An empty source is promotable only to an empty target.
        if (pt.types == null)
        {
          // must be empty sequence
          return (t2.isEmpty()) ? 0 : 1;
        }
        else
        {
          int size = pt.types.size();
          boolean can_promot = true;
          boolean need_promote = true;
          for (int i = 0; i < size; i++)
          {
            int sub_result = typePromotable((OXMLSequenceType) pt.types.get(i),
                t2);
            if (sub_result == 0)
            {
              can_promot = false;
            }
            else if (sub_result == 1)
            {
              need_promote = false;
            }
            else
            { // need to be more specific cases
              can_promot = false;
              need_promote = false;
            }
          }
          if (need_promote)
          {
            return 0;
          }
          if (can_promot)
          {
            return 1;
          }
          return 2;
        }

      // Unlike the comparison checks, unknown kinds return 2 rather than throwing.
      default:
        return 2;
    }
  }

  /**
   * Returns 0 when t1 can be used where t is expected, by identity, subtyping or numeric
   * promotion, 1 when it cannot, and 2 for an any-atomic t1.
   */
  private static int typePromotable(OXMLSequenceType t1, OXMLSequenceType t)
  {
    if (t1.isAnyAtomicType())
      return 2; // can't be determined.
    // Identity and subtyping ignore occurrence, so a quantifier mismatch never makes this check
    // fail.
    if (t1 == t)
    {
      return 0;
    }
    if (t1.isOfTypeIgnoreOccurence(t))
    {
      return 0;
    }
    // The numeric case is decided by the target id; the source id only has to lie below it in the
    // order the switch encodes.
    int id1 = t1.getPrimitiveId();
    int id = t.getPrimitiveId();
    // The switch encodes the promotion order 22, 5, 3, 4: a target accepts its own id and every id
    // before it. Example: target 3 with source 5 is promotable, and target 3 with source 4 is not.
    if (isNumeric(id1) && isNumeric(id))
    {
      boolean promotable = false;

      // A numeric target id outside 3, 4, 5 and 22 cannot occur here, because isNumeric admits
      // only those.
      switch (id)
      {
        case 3:
          promotable = (id1 != 4);
          break;
        case 4:
          promotable = true;
          break;
        case 5:
          promotable = (id1 == 22 || id1 == 5);
          break;
        case 22:
          promotable = (id1 == 22);
      }
      return promotable ? 0 : 1;
    }
    else
    {
      // The only non-numeric promotion is from id 17 to id 1, in that direction only.
      if (id == 1 && id1 == 17)
        return 0;
      else
        return 1;
    }
  }

  /**
   * Returns the least common type of t and t2 for an aggregate. null means a type error, and an
   * any-atomic t2 propagates as the result.
   */
  private static OXMLSequenceType promoteType(OXMLSequenceType t,
      OXMLSequenceType t2)
  {

    // An any-atomic t2 wins over whatever was accumulated so far.
    if (t2.isAnyAtomicType())
      return t2;

    // Untyped values count as double, matching the seed used in aggregateFunctionHelper.
    if (t2.isOfType(OXMLSequenceType.TUNTYPED))
      t2 = OXMLSequenceType.TDOUBLE;

    if (t == t2)
      return t;
    // If t2 is already a subtype of t, the accumulated type t stays.
    if (t2.isOfTypeIgnoreOccurence(t))
      return (t);
    int id2 = t2.getPrimitiveId();
    int id = t.getPrimitiveId();

    // Numeric pairs keep whichever id comes later in the order 22, 5, 3, 4. Example: t with id 5
    // and t2 with id 3 returns t2, and t with id 4 returns t whatever t2 is.
    if (isNumeric(id) && isNumeric(id2))
    {
      OXMLSequenceType typeCode = null;

      // For id 22, t2 is returned unchanged, since every numeric id is at or after 22 in the
      // order.
      switch (id)
      {
        case 3:
          typeCode = (id2 == 4) ? t2 : t;
          break;
        case 4:
          typeCode = t;
          break;
        case 5:
          typeCode = (id2 == 22) ? t : t2;
          break;
        case 22:
          typeCode = t2;
      }
      return (typeCode);
    }
    else if (((id == 1) && (id2 == 17)) || ((id2 == 1) && (id == 17)))
    {
      // Mixing ids 1 and 17 in either order gives the string type, not either operand.
      return OXMLSequenceType.TSTRING;
    }
    else
    {
      // Any other pair cannot be promoted, and aggregateFunctionHelper stops at this null.
      return null; // type error
    }
  }

  /**
   * Appends the occurrence indicator for a quantifier code: 1 adds nothing, 2 '?', 3 '+', 4 '*'.
   * Unknown codes other than 99 add nothing.
   */
  static void appendQuanString(int quan, StringBuffer buf)
  {
    switch (quan)
    {
      case 1:
        break;
      case 4:
        buf.append('*');
        break;
      case 3:
        buf.append('+');
        break;
      case 2:
        buf.append('?');
        break;
      // 99, the fallback from calculateQuantifier, prints the same as code 4.
      case 99:
        buf.append('*');
        break;

    }
  }

  /**
   * Wraps one global element declaration as a node type with the given quantifier.
   */
  private static void getTopLevelElements(XSDNode root, int quantifier,
      DistinctArrayList resultType)
  {
    resultType.add(OXMLSequenceType.createNodeType(root, quantifier));
  }

  /**
   * A local name of "*" takes every global element of this schema. Otherwise only the element with
   * that exact name is taken, and none is added when it is missing.
   */
  private static void getTopLevelElements(XMLSchemaNode schema, int quantifier,
      String localname, DistinctArrayList resultTypes)
  {
    // The name check uses equals, so only the literal "*" acts as a wildcard here.
    if (localname.equals("*"))
    {
      // return all the elements.
      XSDNode[] elements = schema.getElementSet();
      for (int i = 0; i < elements.length; i++)
      {
        getTopLevelElements(elements[i], quantifier, resultTypes);
      }
    }
    else
    {
      // getElement returning null simply adds nothing.
      XSDNode root = schema.getElement(localname);
      if (root != null)
        getTopLevelElements(root, quantifier, resultTypes);
    }
  }

  /**
   * Runs every global element of every loaded schema through the kind test, without stripping type
   * information.
   */
  private static void getTopLevelElementsKindTest(XMLSchema schema,
      int quantifier, OXMLSequenceType filterType, DistinctArrayList resultTypes)
  {
    Iterator iter = schema.getXMLSchemaNodeTable().values().iterator();
    while (iter.hasNext())
    {
      XMLSchemaNode sn = (XMLSchemaNode) iter.next();
      // return all the elements.
      XSDNode[] elements = sn.getElementSet();
      for (int i = 0; i < elements.length; i++)
      {
        addTypeKindTest(elements[i], quantifier, filterType, resultTypes, false);
      }
    }
    return;
  }

  /**
   * A namespace of "*" searches every schema in the table; otherwise only the schema whose target
   * namespace matches, and nothing is added if no such schema exists.
   */
  private static void getTopLevelElements(XMLSchema schema, int quantifier,
      String namespace, String localname, DistinctArrayList resultType)
  {

    // Again only the literal "*" is a wildcard; a null namespace would throw NullPointerException
    // on equals.
    if (namespace.equals("*"))
    {
      // check all the namespaces
      Iterator iter = schema.getXMLSchemaNodeTable().values().iterator();
      while (iter.hasNext())
      {
        XMLSchemaNode sn = (XMLSchemaNode) iter.next();
        getTopLevelElements(sn, quantifier, localname, resultType);
      }
    }
    else
    {
      // Schemas are looked up by target namespace, so a namespace no loaded schema declares yields
      // nothing.
      XMLSchemaNode sn = schema.getSchemaByTargetNS(namespace);
      if (sn != null)
        getTopLevelElements(sn, quantifier, localname, resultType);
    }
  }

  /**
   * Filters each alternative by the kind test filterType and returns what survives. For kinds 3, 4
   * and 6, an empty survivor list gives an empty FSChoiceType from getTypeFromArrayList, not null;
   * unknown kinds give null.
   */
  public static FSType kindTest(FSType schemaType, OXMLSequenceType filterType,
      boolean wildcard_name, boolean wildcard_ns)
  {
    switch (schemaType.getKind())
    {
      case 2:
        OXMLSequenceType type = (OXMLSequenceType) schemaType;
        return kindTest(type, filterType, wildcard_name, wildcard_ns);
      case 3:
      case 4:
      case 6:
        FSMultiArgType schemaTypes = (FSMultiArgType) schemaType;
        // Rewinds the shared cursor so every alternative is visited.
        schemaTypes.reset();
        DistinctArrayList resultTypes = new DistinctArrayList();
        while (schemaTypes.hasNextType())
        {
          OXMLSequenceType nt = (OXMLSequenceType) kindTest(
              schemaTypes.getNextType(), filterType, wildcard_name,
              wildcard_ns);
          if (nt != null)
            resultTypes.add(nt);
        }
        // One survivor is returned as itself; several become an FSChoiceType.
        return getTypeFromArrayList(resultTypes);
      default:
        return null;

    }

  }

  /**
   * Kind test with both wildcard flags off, so results keep occurrence 2 and get no untyped name.
   */
  private static OXMLSequenceType kindTest(OXMLSequenceType t1,
      OXMLSequenceType filterType)
  {
    return kindTest(t1, filterType, false, false);
  }

  /**
   * Keeps t1 when it statically matches filterType. Builds a fresh type from filterType when the
   * match is uncertain, or when filterType could match t1 the other way round. Returns null when
   * neither direction can match.
   */
  private static OXMLSequenceType kindTest(OXMLSequenceType t1,
      OXMLSequenceType filterType, boolean wildcard_name, boolean wildcard_ns)
  {
    // Status 0 is a sure match, so t1 is kept with its own quantifier.
    int status = t1.isOfStaticTypeIgnoreOccurence(filterType);
    if (status == 0)
      return t1;
    // Occurrence 4 ('*') when a wildcard name or namespace is involved, 2 ('?') otherwise.
    int canonical_occur = (wildcard_name || wildcard_ns) ? 4 : 2;
    // Node type code 1 gets the untyped name; any other code gets untypedAtomic.
    QName untypedName = (t1.getNodeType() == 1) ? UNTYPED_QNAME
        : UNTYPED_ATOMIC_QNAME;
    // The new type keeps t1's node name; an untyped name is set only when the namespace is a
    // wildcard.
    if (status == 2)
    {
      return (OXMLSequenceType.createSequenceType(filterType,
          canonical_occur, t1.getNodeName(), wildcard_ns ? untypedName : null));
    }
    // t1 is not of the filter type; the filter type may still match t1
    if (filterType.isOfStaticTypeIgnoreOccurence(t1) != 1)
    {
      // Reached when t1 is not of filterType but filterType is not certainly excluded from t1, so
      // part of t1 may still pass the filter.
      return OXMLSequenceType.createSequenceType(filterType, canonical_occur,
          t1.getNodeName(), wildcard_ns ? untypedName : null);
    }
    // Both directions answered 1, so nothing in t1 can pass the filter.
    return null;

  }

  public static FSType nameTest(FSType filteredType, String namespace,
      String localname, int itemType, boolean wildcard_name,
      boolean wildcard_ns)
  {
    boolean modified = namespace.equals("*") || localname.equals("*");
    switch (filteredType.getKind())
    {
      case 2:
        OXMLSequenceType type = (OXMLSequenceType) filteredType;
        return nameTest(type, namespace, localname, itemType,
            wildcard_name, wildcard_ns);

      case 3:
      case 4:
      case 6:
        // Same walk as kindTest: the cursor is rewound, surviving alternatives are collected, and
        // an empty survivor list comes back as an empty FSChoiceType.
        FSMultiArgType schemaTypes = (FSMultiArgType) filteredType;
        schemaTypes.reset();
        DistinctArrayList resultTypes = new DistinctArrayList();
        while (schemaTypes.hasNextType())
        {
          OXMLSequenceType nt = (OXMLSequenceType) nameTest(
              schemaTypes.getNextType(), namespace, localname, itemType,
              wildcard_name, wildcard_ns);
          if (nt != null)
            resultTypes.add(nt);
        }
        return getTypeFromArrayList(resultTypes);
      default:
        return null;

    }
  }

  /**
   * Filters one element or attribute type by namespace and local name. A wrong node type gives
   * null. When a wildcard flag is set, a matching type is replaced by a schema-less node type
   * carrying the concrete name.
   */
  private static OXMLSequenceType nameTest(OXMLSequenceType t1,
      String ns, String name, int type, boolean wildcard_name,
      boolean wildcard_ns)
  {
    // incompatible:
    if (t1.getNodeType() != type)
      return null;
    else
    {
      // t1 is element or attribute
      QName originalName = t1.getNodeName();
      // t1 is element(*, XXX) or attribute(*, XXX)
      if (originalName == null || isWildcard(originalName))
      {
        // An unnamed or fully wildcard-named t1 cannot be checked against the filter, so it is
        // kept as it is, or, under a wildcard flag, replaced by a schema-less type named after the
        // filter.
        if (!(wildcard_name || wildcard_ns))
          return t1;
        else
          return nodeTestNoSchema(ns, name, null, type, wildcard_ns);
      }
      else
      {
        // A null or "*" filter part matches any value. Example: t1 named {U}a with filter ns "*",
        // name "a" and wildcard_ns set passes both checks, then becomes nodeTestNoSchema(U, "a",
        // null, type, true) with occurrence 4 and an untyped type name.
        boolean wildcard_filter_ns = isWildcard(ns);
        boolean wildcard_filter_name = isWildcard(name);

        // A concrete filter namespace must equal t1's namespace exactly.
        if ((!wildcard_filter_ns) && (!ns.equals(originalName.getNamespaceURI())))
          return null;

        if ((!wildcard_filter_name)
            && (!name.equals(originalName.getLocalPart())))
          return null;

        // both namespace and name filters are wildcards
        if (wildcard_filter_ns && wildcard_filter_name)
          return t1;
        else if (wildcard_name || wildcard_ns)
          return nodeTestNoSchema(wildcard_filter_ns ? originalName
              .getNamespaceURI() : ns, wildcard_filter_name ? originalName
              .getLocalPart() : name, null, type, wildcard_ns);

        // Concrete filter parts that matched and no wildcard flags: t1 passes unchanged.
        return t1;
      }
    }
  }

  /**
   * null counts as a wildcard, so callers may pass null for "any".
   */
  private static boolean isWildcard(String str)
  {
    return (str == null || str.equals("*"));
  }

  /**
   * A name is a wildcard only when both its namespace and its local part are.
   */
  private static boolean isWildcard(QName q)
  {
    String ns = q.getNamespaceURI();
    String name = q.getLocalPart();
    return (isWildcard(ns) && isWildcard(name));
  }

  /* return true if the name filter matches the given node */
  private static boolean nameTest(XSDNode node, String filter_ns,
      String filter_name, int node_type)
  {
    // First checks that the schema node can be the requested kind: codes 0 and 3 only for node
    // type 1, codes 4 and 7 only for node type 2. Any other code throws.
    switch (node.getNodeType())
    {
      case 0:
      case 3:
        if (node_type != 1)
          return false;
        break;
      case 4:
      case 7:
        if (node_type != 2)
          return false;
        break;
      default:
        throw new XQException("invalid XSDNode type");
    }

    // Codes 3 and 4 are declarations, cast nowhere here, and are matched by target namespace and
    // name. Codes 0 and 7 are wildcards and are matched on namespace alone.
    switch (node.getNodeType())
    {
      case 3:
      case 4:
        if (isNamespaceAllowed(filter_ns, node)
            && (filter_name.equals("*") || filter_name.equals(node.getName())))
          return true;
        break;
      case 0:
      case 7:
        // The namespace test reads the wildcard's allowed-namespace constraints.
        XSDAny el_any = (XSDAny) node;
        // A wildcard passes for any local name once its namespace constraints accept filter_ns.
        if (isNamespaceAllowedAnyNode(filter_ns, el_any))
          return true;
        break;

      default:
        throw new XQException("invalid XSDNode type");
    }
    return false;
  }

  /**
   * Adds to result_table every type reachable through one or more child steps from input_type,
   * each type mapped to itself so the table acts as a set. When calculate_input_type is true, the
   * input alternatives themselves are added first.
   */
  public static void getDescendantType(FSType input_type, XMLSchema rootSchema,
      HashMap schemaTypeChain, HashMap result_table,
      boolean calculate_input_type)
  {
    // TOP DOWN
    switch (input_type.getKind())
    {
      case 2:
        if (calculate_input_type)
        {
          // A HashMap keyed by the type, so the type's equals and hashCode decide what counts as
          // already present.
          result_table.put(input_type, input_type);
        }
        getDescendantType((OXMLSequenceType) input_type, rootSchema,
            schemaTypeChain, result_table);
        break;
      case 3:
      case 4:
      case 6:
        FSMultiArgType pt = (FSMultiArgType) input_type;
        pt.reset();
        while (pt.hasNextType())
        {
          OXMLSequenceType t2 = pt.getNextType();
          if (calculate_input_type)
          {
            result_table.put(t2, t2);
          }
          getDescendantType(t2, rootSchema, schemaTypeChain, result_table);
        }
        break;
    }
  }

  /**
   * Finds the child types of input_type with a wildcard name and no kind filter. A direct children
   * type is handed back to the public method with its alternatives recorded; schema-derived
   * children are recorded one by one and explored in turn.
   */
  private static void getDescendantType(OXMLSequenceType input_type,
      XMLSchema rootSchema, HashMap schemaTypeChain, HashMap result_table)
  {
    // get all the tier 1 type,
    // for each tier 1 type, make recursive call to get the rest of the types.

    DistinctArrayList resultList = new DistinctArrayList();
    // A non-null return means the input already knows its children type; in that case resultList
    // is left unused.
    FSType t1 = getChildType(input_type, rootSchema, schemaTypeChain, "*", "*",
        null, resultList);
    // Passing true records each alternative of the children type before descending into it.
    if (t1 != null)
    {
      getDescendantType(t1, rootSchema, schemaTypeChain, result_table, true);
      return;
    }
    int t1_size = resultList.size();
    if (t1_size <= 0)
      return;
    else
    {
      // all the t1
      for (int t1_i = 0; t1_i < t1_size; t1_i++)
      {
        OXMLSequenceType next = (OXMLSequenceType) resultList.get(t1_i);
        // The table check makes each schema-derived type get explored at most once, which stops
        // the walk on recursive element definitions.
        if (!result_table.containsKey(next))
        {
          result_table.put(next, next);
          getDescendantType(next, rootSchema, schemaTypeChain, result_table);
        }
      }
    }
  }

  /**
   * @return the child type
   */
  public static FSType getChildType(FSType schemaType, XMLSchema rootSchema,
      HashMap schemaTypeChain, String ns, String localname,
      OXMLSequenceType filterType)
  {
    // Child types found through the schema are collected here; a directly known children type is
    // returned without them.
    DistinctArrayList resultTypes = new DistinctArrayList();
    switch (schemaType.getKind())
    {
      case 2:
        FSType t = getChildType((OXMLSequenceType) schemaType, rootSchema,
            schemaTypeChain, ns, localname, filterType, resultTypes);
        // A single type that knows its own children returns the filtered result at once, skipping
        // the list.
        if (t != null)
          return t;
        break;
      case 3:
      case 4:
      case 6:
        getChildType((FSMultiArgType) schemaType, rootSchema, schemaTypeChain,
            ns, localname, filterType, resultTypes);
        break;
    }
    // Unknown kinds leave the list empty, so the result is an empty FSChoiceType rather than null.
    return getTypeFromArrayList(resultTypes);
  }

  // private helper function
  private static FSType applyNodeTest(FSType filteredType, String ns,
      String localname, OXMLSequenceType filterType, int nodeType)
  {
    // A null filterType means a name test on ns and localname; otherwise only the kind test
    // applies and the names are ignored.
    FSType result = null;
    if (filterType == null)
    {
      result = nameTest(filteredType, ns, localname, nodeType, false, false);
    }
    else
    {
      result = kindTest(filteredType, filterType, false, false);
    }
    return result;
  }

  /**
   * Returns the filtered children type when t1 carries one. Otherwise it adds candidates to
   * resultTypes and returns null: from global elements for a document node, a schema-less element
   * for anyType, or else the content model of t1's schema type and of its recorded subtypes.
   */
  private static FSType getChildType(OXMLSequenceType t1,
      XMLSchema rootSchema, HashMap schemaTypeChain, String ns,
      String localname, OXMLSequenceType filterType,
      DistinctArrayList resultTypes)
  {
    // A children type stored on t1 takes priority over any schema lookup.
    FSType childType = t1.getChildrenType();
    if (childType != null)
    {
      // need to apply the filterType on
      return applyNodeTest(childType, ns, localname, filterType, 1);
    }
    // tree node for document,
    if (t1.isNodeType(9))
    {
      // Node type code 9 takes its children from the global elements of the schema.
      getChildTypeFromDocType(t1, rootSchema, ns, localname, filterType,
          resultTypes);
      return null;
    }
    else if (t1.isAnyType())
    {
      // Without schema information the child is a schema-less element type with occurrence '*'.
      resultTypes.add(nodeTestNoSchema(ns, localname, filterType, 1));
      return null;
    }
    else
    {
      ArrayList superTypes = null;
      if (schemaTypeChain != null)
      {
        // Subtypes of t1's schema type, from the map built by getSchemaTypeChain; a null map skips
        // them.
        superTypes = (ArrayList) schemaTypeChain.get(t1.getType());
      }

      // When t1's type name is untyped, each child found is stripped before it is added.
      boolean modified = t1.isTypeNameUntyped();

      getChildType(t1.getType(), t1.quantifier(), ns, localname,
          filterType, resultTypes, modified);
      if (superTypes != null && superTypes.size() > 0)
      {
        int superType_size = superTypes.size();
        // check all the derived types
        for (int superType_i = 0; superType_i < superType_size; superType_i++)
        {
          XSDComplexType some_type = (XSDComplexType) superTypes.get(superType_i);
          // With a kind filter, subtypes derived by restriction are searched as well; with a name
          // test only extension subtypes are. The method name is compared by reference with the
          // literal.
          if (filterType == null
              && some_type.getDerivedMethod() != "extension")
          {
            // without a filterType only types derived by extension are checked
            continue;
          }
          // Only the node at index 1 of the subtype's type-group vector is searched for children,
          // so the vector must hold at least two entries.
          XSDNode sym = (XSDNode) some_type.getTypeGroup().getNodeVector().get(1);
          getChildType(sym, t1.quantifier(), ns,
              localname, filterType, resultTypes, modified);
        }
      }
    }
    return null;
  }

  /**
   * Finds the child element types of a document node type among the global elements of rootSchema,
   * then applies the name or kind filter. An untyped document yields a schema-less element
   * instead.
   */
  private static void getChildTypeFromDocType(OXMLSequenceType t1,
      XMLSchema rootSchema, String ns, String localname,
      OXMLSequenceType filterType, DistinctArrayList resultTypes)
  {
    // try the document
    DistinctArrayList cache = new DistinctArrayList();
    // An untyped document gives a single schema-less element built from the filter.
    if (t1.isUntyped())
    {
      resultTypes.add(nodeTestNoSchema(ns, localname, filterType, 1));
    }
    else
    {
      QName symbol = t1.getNodeName();
      int occr = t1.quantifier();
      // A typed document keeps the global elements that match an element type built from the
      // document's name, type name, nillability and occurrence.
      if (!t1.isAnyType())
      {
        // Candidates go to cache, not resultTypes, so the filter below still applies to them.
        getTopLevelElementsKindTest(rootSchema, occr,
            OXMLSequenceType.createNodeType(symbol, t1.getTypeName(),
                1, t1.isNillable(), t1.getOccurence(),
                rootSchema), cache);
      }
      else
      {
        // With no element name to look up, global elements are filtered directly into resultTypes
        // and the cache pass is skipped.
        if (symbol == null)
        {
          // we can't instantiate the symbol with the right name
          if (filterType == null)
            getTopLevelElements(rootSchema, occr, ns, localname, resultTypes);
          else
            getTopLevelElementsKindTest(rootSchema, occr, filterType,
                resultTypes);
          return;
        }
        // With a name, only global elements carrying that exact namespace and local name are
        // candidates.
        getTopLevelElements(rootSchema, occr, symbol.getNamespaceURI(),
            symbol.getLocalPart(), cache);
      }

      int cache_size = cache.size();

      // Each candidate is kept only if it passes the name test, when there is no filterType, or
      // the kind test otherwise.
      for (int i = 0; i < cache_size; i++)
      {
        OXMLSequenceType ti = (OXMLSequenceType) cache.get(i);
        if (filterType == null)
        {
          // only name is in our hand,
          ti = (OXMLSequenceType) nameTest(ti, ns,
              localname, 1, false, false);
          if (ti != null)
            resultTypes.add(ti);
        }
        else
        {
          ti = (OXMLSequenceType) kindTest(ti, filterType);
          if (ti != null)
            resultTypes.add(ti);
        }
      }
    }
    return;
  }

  /**
   * Gathers child types for each alternative into resultTypes; a directly known children type is
   * added there as one entry.
   */
  private static void getChildType(FSMultiArgType input_type,
      XMLSchema rootSchema, HashMap schemaTypeChain, String ns,
      String localname, OXMLSequenceType filterType,
      DistinctArrayList resultTypes)
  {
    // The shared cursor is rewound because earlier walks may have left it at the end.
    input_type.reset();
    while (input_type.hasNextType())
    {
      FSType rt = getChildType(input_type.getNextType(), rootSchema,
          schemaTypeChain, ns, localname, filterType, resultTypes);
      if (rt != null)
      {
        resultTypes.add(rt);
      }
    }
  }

  /**
   * Folds a result list into one FSType. A single entry is returned as is; zero or several become
   * an FSChoiceType, so an empty list gives an empty choice and only a null list gives null.
   */
  public static FSType getTypeFromArrayList(DistinctArrayList resultTypes)
  {
    if (resultTypes != null)
    {
      if (resultTypes.size() == 1)
        return (FSType) resultTypes.get(0);
      else
      {
        // Entries are added in list order.
        FSChoiceType ti = new FSChoiceType();

        for (int i = 0; i < resultTypes.size(); i++)
        {
          ti.addType((FSType) resultTypes.get(i));
        }
        return ti;
      }
    }
    else
      return null;
  }

  /**
   * Wraps an element declaration or wildcard as a node type with occurrence occr, kind-tests it,
   * and strips the survivor when modified is set.
   */
  private static void addTypeKindTest(XSDNode ename, int occr,
      OXMLSequenceType filterType, DistinctArrayList resultTypes,
      boolean modified)
  {
    OXMLSequenceType ti = kindTest(OXMLSequenceType.createNodeType(
        ename, occr), filterType);
    if (ti != null)
    {
      // Stripping is applied after the kind test, so the test still sees the full type.
      if (modified)
        ti = ti.strip();
      resultTypes.add(ti);
    }
  }

  /**
   * Walks a schema content model, adding matching child element types. Groups recurse into each
   * member, complex types recurse into their element set, and elements and wildcards are tested.
   * All other node codes add nothing.
   */
  private static void getChildType(XSDNode eleme, int occr, String ns,
      String localname, OXMLSequenceType filterType,
      DistinctArrayList resultTypes, boolean modified)
  {
    if (eleme == null)
      return;
    switch (eleme.getNodeType())
    {
      // Code 5 is a model group; its members are searched in vector order with the same
      // quantifier.
      case 5:
        XSDGroup mg = (XSDGroup) eleme;
        Vector entityList = mg.getNodeVector();
        int mg_size = entityList.size();
        for (int mg_i = 0; mg_i < mg_size; mg_i++)
        {
          getChildType((XSDNode) entityList.get(mg_i), occr, ns,
              localname, filterType, resultTypes, modified);
        }
        return;

      // Codes 0 and 3 reach nameTest with node type 1 or the kind test.
      case 0:
      case 3:
        if (filterType == null)
        {
          // no filterType, we have to check its name
          addChildTypeByName(eleme, occr, ns, localname,
              resultTypes, modified);
        }
        else
        {
          addTypeKindTest(eleme, occr, filterType, resultTypes, modified);
        }
        return;

      // A complex type contributes its element set; a null set adds nothing.
      case 1:
        // check element set
        XSDComplexType ct = (XSDComplexType) eleme;
        XSDNode[] eleList = ct.getElementSet();
        if (eleList != null)
        {
          for (int i = 0; i < eleList.length; i++)
          {
            getChildType(eleList[i], occr, ns, localname, filterType,
                resultTypes, modified);
          }
        }
        return;
    }
    return;
  }

  /**
   * Adds a node type for the element declaration or wildcard when its name or namespace passes the
   * filter, stripped when modified.
   */
  private static void addChildTypeByName(XSDNode eleme, int occr, String ns,
      String localName, DistinctArrayList resultTypes, boolean modified)
  {
    if (!nameTest(eleme, ns, localName, 1))
      return;
    OXMLSequenceType ti = OXMLSequenceType.createNodeType(eleme, occr);

    if (modified)
      ti = ti.strip();
    resultTypes.add(ti);
  }

  /**
   * A filter of "*" accepts any node; otherwise it must equal the node's target namespace exactly.
   */
  private static boolean isNamespaceAllowed(String filter_ns, XSDNode node)
  {
    if (filter_ns.equals("*"))
      return true;
    return filter_ns.equals(node.getTargetNS());
  }

  /**
   * Decides whether an any-wildcard accepts filter_ns. Checks run in order: literal "*", any
   * namespace, then the allowed list, then the single excluded namespace.
   */
  private static boolean isNamespaceAllowedAnyNode(String filter_ns, XSDAny any)
  {
    if (filter_ns.equals("*"))
      return true;
    if (any.isAnyNamespaceAllowed()) // plain "##any";
      return true;

    // When an allowed list exists it is final: the excluded namespace is never consulted.
    String[] nsa = any.getNamespaceAllowed();
    if (nsa != null)
    {
      for (int i = 0; i < nsa.length; i++)
      {
        if (filter_ns.equals(nsa[i]))
          return true;
      }
      return false;
    }
    // With only an exclusion, every namespace except that one is accepted.
    String nsna = any.getNamespaceNotAllowed();
    if (nsna != null)
    {
      return !filter_ns.equals(nsna);
    }
    // A wildcard with no allowed list and no exclusion accepts nothing but the literal "*".
    return false;
  }

  /**
   * True when every alternative reports isATCPType. A multi type with no alternatives gives true,
   * and kinds other than 2, 3, 4 and 6 throw.
   */
  public static boolean isATCPType(FSType t)
  {
    switch (t.getKind())
    {
      case 6:
      case 4:
      case 3:
        FSMultiArgType pt = (FSMultiArgType) t;
        // The shared cursor is rewound; an early false leaves it mid-walk.
        pt.reset();
        while (pt.hasNextType())
        {
          if (!isATCPType(pt.getNextType()))
            return false;
        }
        return true;
      case 2:
        return (isATCPType((OXMLSequenceType) t));
    }
    // Reached only for kinds no case handles.
    throw new XQException("invalid FSType");
  }

  private static boolean isATCPType(OXMLSequenceType t)
  {
    return t.isATCPType();
  }

  /**
   * True when every alternative has the given node type code; same kinds, empty result and throw
   * as isATCPType.
   */
  public static boolean isNodeType(FSType t, int node_type)
  {
    switch (t.getKind())
    {
      case 6:
      case 4:
      case 3:
        FSMultiArgType pt = (FSMultiArgType) t;
        pt.reset();
        while (pt.hasNextType())
        {
          if (!isNodeType(pt.getNextType(), node_type))
            return false;
        }
        return true;
      case 2:
        return (isNodeType((OXMLSequenceType) t, node_type));
    }
    throw new XQException("invalid FSType");
  }

  /**
   * Delegates to the type's own test for one alternative.
   */
  static boolean isNodeType(OXMLSequenceType t, int node_type)
  {
    return t.isNodeType(node_type);
  }

  /**
   * Attribute counterpart of getChildType: a directly known attribute type is returned at once,
   * and otherwise candidates found through the schema are folded by getTypeFromArrayList.
   */
  public static FSType getAttribute(FSType t, HashMap schemaTypeChain,
      String ns_uri, String local_name, OXMLSequenceType filterType)
  {
    DistinctArrayList resultTypes = new DistinctArrayList();
    switch (t.getKind())
    {
      case 2:
        FSType tri = getAttribute((OXMLSequenceType) t, schemaTypeChain,
            ns_uri, local_name, filterType, resultTypes);
        if (tri != null)
        {
          return tri;
        }
        break;
      case 6:
      case 4:
      case 3:
        getAttribute((FSMultiArgType) t, schemaTypeChain, ns_uri, local_name,
            filterType, resultTypes);
        break;
    }
    return getTypeFromArrayList(resultTypes);
  }

  /**
   * Adds the attribute types of a complex type that pass the name test. When the type has an
   * attribute wildcard accepting ns, it also adds a schema-less attribute named by the filter.
   */
  private static void getAttributeByName(XSDNode eleme, int occr, String ns,
      String localName, DistinctArrayList resultTypes, boolean modified)
  {

    if (eleme == null)
      return;

    // Only complex types, code 1, can declare attributes; anything else adds nothing.
    if (eleme.getNodeType() != 1)
      return;

    XSDComplexType ct = (XSDComplexType) eleme;

    // Declared attributes and the wildcard are both checked, so one call may add several types.
    XSDAttribute[] attrList = ct.getAttributeDeclarations();
    XSDAny anyattr = ct.getAttributeWildcard();
    if (attrList != null)
    {
      for (int i = 0; i < attrList.length; i++)
      {
        if (nameTest(attrList[i], ns, localName, 2))
        {
          OXMLSequenceType ti = OXMLSequenceType.createNodeType(attrList[i],
              occr);
          if (modified)
            ti = ti.strip();
          resultTypes.add(ti);
        }
      }
    }

    // Only the wildcard's namespace is checked; its local name is whatever the filter asked for.
    if ((anyattr != null) && isNamespaceAllowedAnyNode(ns, anyattr))
    {
      // Built with no type name, node type 2 and occurrence 1, not the caller's occr. Example:
      // filter ns U and name "id" give an attribute type named {U}id.
      OXMLSequenceType ti = OXMLSequenceType.createNodeType(new QName(
          ns, localName), null, 2, false, 1);
      if (modified)
        ti = ti.strip();
      resultTypes.add(ti);
    }

    return;
  }

  /**
   * Kind-test version of getAttributeByName: each declared attribute and the wildcard are wrapped
   * with occurrence occr and kept if the kind test passes.
   */
  private static void getAttributeKindTest(XSDNode eleme, int occr,
      OXMLSequenceType filterType, DistinctArrayList resultTypes,
      boolean modified)
  {

    if (eleme == null)
      return;

    if (eleme.getNodeType() != 1)
      return;

    XSDComplexType ct = (XSDComplexType) eleme;

    OXMLSequenceType ti;
    XSDAttribute[] attrList = ct.getAttributeDeclarations();
    XSDAny anyattr = ct.getAttributeWildcard();
    if (attrList != null)
    {
      for (int i = 0; i < attrList.length; i++)
      {
        ti = kindTest(OXMLSequenceType.createNodeType(attrList[i], occr),
            filterType);
        if (ti != null)
        {
          if (modified)
            ti = ti.strip();
          resultTypes.add(ti);
        }
      }
    }

    // Unlike the name path, the wildcard is wrapped from its own declaration, so the kind test
    // decides alone.
    if (anyattr != null)
    {
      ti = kindTest(OXMLSequenceType.createNodeType(anyattr, occr),
          filterType);
      if (ti != null)
      {
        if (modified)
          ti = ti.strip();
        resultTypes.add(ti);
      }
    }

    return;
  }

  /**
   * Collects attribute types for each alternative, adding directly known attribute types to the
   * list.
   */
  private static void getAttribute(FSMultiArgType pt, HashMap schemaTypeChain,
      String ns_uri, String local_name, OXMLSequenceType filterType,
      DistinctArrayList resultTypes)
  {
    pt.reset();
    while (pt.hasNextType())
    {
      FSType rt = getAttribute(pt.getNextType(), schemaTypeChain, ns_uri,
          local_name, filterType, resultTypes);
      if (rt != null)
      {
        resultTypes.add(rt);
      }
    }
  }

  /**
   * Builds a node type with no schema declaration and occurrence 4 ('*'). Without filterType it is
   * named by ns and local_name; with one it is copied from filterType with no name. modified
   * attaches an untyped type name.
   */
  private static OXMLSequenceType nodeTestNoSchema(String ns,
      String local_name, OXMLSequenceType filterType, int type,
      boolean modified)
  {

    OXMLSequenceType t;
    if (filterType == null)
    {
      // javax.xml.namespace.QName throws IllegalArgumentException for a null local part, so
      // callers must pass a local name here.
      t = OXMLSequenceType.createNodeType(new QName(
          ns, local_name), modified ? ((type == 1) ? UNTYPED_QNAME
          : UNTYPED_ATOMIC_QNAME)
          : null, type, false, 4);
    }
    else
    {

      // Element filters get the untyped name and all others untypedAtomic, the same rule kindTest
      // uses.
      QName untypedName = filterType.getNodeType() == 1 ? UNTYPED_QNAME
          : UNTYPED_ATOMIC_QNAME;
      t = OXMLSequenceType.createSequenceType(filterType, 4,
          null, modified ? untypedName : null);
    }
    return t;
  }

  /**
   * Same as the five-argument form with no untyped name attached.
   */
  private static OXMLSequenceType nodeTestNoSchema(String ns,
      String local_name, OXMLSequenceType filterType, int type)
  {
    return nodeTestNoSchema(ns, local_name, filterType, type, false);
  }

  /**
   * Only node type code 1 can have attributes; any other input, including any-atomic, returns null
   * and adds nothing.
   */
  private static FSType getAttribute(OXMLSequenceType input_type,
      HashMap schemaTypeChain, String ns_uri, String local_name,
      OXMLSequenceType filterType, DistinctArrayList resultTypes)
  {
    // input_type could be AnyAtomicType
    if (input_type.getNodeType() != 1)
      return null;
    // An attribute type stored on the input wins over the schema and is filtered directly.
    FSType t = input_type.getAttributeType();
    if (t != null)
    {
      return applyNodeTest(t, ns_uri, local_name, filterType, 2);
    }
    // any node
    else if (input_type.isAnyType())
    {
      // Without schema information the result is a schema-less attribute with occurrence '*'.
      resultTypes.add(nodeTestNoSchema(ns_uri, local_name, filterType, 2));
      return null;
    }
    else
    {
      // The input's quantifier is carried onto every attribute found.
      ArrayList superTypes = null;
      int occr = input_type.quantifier();
      if (schemaTypeChain != null)
      {
        superTypes = (ArrayList) schemaTypeChain.get(input_type.getType());
      }
      // An untyped type name makes each found attribute stripped.
      boolean modified = input_type.isTypeNameUntyped();
      if (filterType == null)
        getAttributeByName(input_type.getType(), occr, ns_uri, local_name,
            resultTypes, modified);
      else
        getAttributeKindTest(input_type.getType(), occr, filterType,
            resultTypes, modified);

      // don't do dup test
      if (superTypes != null && superTypes.size() > 0)
      {
        int superType_size = superTypes.size();
        // check all the derived types
        for (int superType_i = 0; superType_i < superType_size; superType_i++)
        {
          XSDComplexType some_type = (XSDComplexType) superTypes
              .get(superType_i);
          // Unlike the child search, restriction subtypes are skipped here even with a kind
          // filter; the literal is compared by reference.
          if (some_type.getDerivedMethod() != "extension")
            continue;
          if (filterType == null)
            getAttributeByName(some_type, occr, ns_uri, local_name,
                resultTypes, modified);
          else
            getAttributeKindTest(some_type, occr, filterType,
                resultTypes, modified);

        }
      }
    }
    return null;
  }

  /**
   * Builds a map from each complex base type to every complex type derived from it, directly or
   * indirectly, across all schemas of rootSchema. A null schema gives null, which the lookups
   * treat as no subtypes.
   */
  public static HashMap getSchemaTypeChain(XMLSchema rootSchema)
  {
    // Callers pass the possibly null map straight to getChildType and getAttribute, which check
    // for null.
    if (rootSchema == null)
    {
      return null;
    }
    HashMap result = new HashMap();
    Iterator iter = rootSchema.getXMLSchemaNodeTable().values().iterator();
    while (iter.hasNext())
    {
      XMLSchemaNode sn = (XMLSchemaNode) iter.next();
      getSchemaTypeChain(sn, result);
    }
    return result;
  }

  /**
   * Registers every complex type definition that derives by extension or restriction from a
   * complex base other than the ur-type.
   */
  private static void getSchemaTypeChain(XMLSchemaNode schema, HashMap result)
  {
    Iterator iter2 = schema.getTypeDefinitionTable().values().iterator();
    while (iter2.hasNext())
    {
      XSDNode someType = (XSDNode) iter2.next();
      if (someType.getNodeType() != 1)
        continue;
      XSDComplexType el = (XSDComplexType) someType;
      String derivedMethod = el.getDerivedMethod();
      // The derivation method is compared by reference with the literals, so only strings
      // identical to those constants qualify.
      if (!(derivedMethod == "extension" || derivedMethod == "restriction"))
      {
        continue;
      }
      XSDNode baseType = el.getBaseType();
      // Bases that are simple types end the chain, since only complex types are keys.
      if (baseType.getNodeType() != 1)
      {
        // it's sub type of simpleType;
        continue;
      }
      // The ur-type base is not recorded as a key.
      if (((XSDComplexType) baseType).isUrType())
      {
        continue;
      }
      addTypeChain((XSDComplexType) baseType, el, result);
    }
  }

  /**
   * Adds child to father's list, then repeats for father's own base, so every complex ancestor
   * lists all its descendants. Example: with C extending B and B extending A, registering C adds
   * it to both B and A, and registering B adds B to A.
   */
  private static void addTypeChain(XSDComplexType father, XSDComplexType child,
      HashMap result)
  {
    // A list is created for a base type seen for the first time.
    ArrayList childList = (ArrayList) result.get(father);
    if (childList == null)
      childList = new ArrayList();
    childList.add(child);
    // put runs every time; it matters only when the list was just created.
    result.put(father, childList);
    // register the child with the ancestors of father as well

    String derivedMethod = father.getDerivedMethod();
    // The walk stops at the first ancestor that is not derived by extension or restriction.
    if (!(derivedMethod == "extension" || derivedMethod == "restriction"))
    {
      return;
    }
    XSDNode baseType = father.getBaseType();
    if (baseType.getNodeType() != 1)
    {
      // it's sub type of simpleType;
      return;
    }
    if (((XSDComplexType) baseType).isUrType())
    {
      return;
    }
    // Recurses with the original child, not father, so each ancestor records the leaf type.
    addTypeChain((XSDComplexType) baseType, child, result);
  }

  /**
   * Reads the stored children types, or the attribute types when axis is 2, without consulting a
   * schema. For multiple alternatives it merges the non-empty results into one FSChoiceType.
   */
  public static FSType getChildrenOrAttrType(FSType t, int axis)
  {
    // Any axis value other than 2 selects children types.
    boolean useAttrType = (axis == 2);
    switch (t.getKind())
    {
      case 6:
      case 4:
      case 3:
        // choice stays null until some alternative carries a type, so null from a multi type means
        // no alternative had one.
        FSChoiceType choice = null;
        boolean untypedNull = false;
        FSMultiArgType mt = (FSMultiArgType) t;
        mt.reset();
        while (mt.hasNextType())
        {
          OXMLSequenceType ti = mt.getNextType();
          // The choice is created for an empty stored type too; only non-empty ones are added to
          // it.
          FSType t2 = useAttrType ? ti.getAttributeType() : ti
              .getChildrenType();
          if (t2 != null)
          {
            // Created lazily, so the first alternative carrying a type fixes that a choice is
            // returned.
            if (choice == null)
              choice = new FSChoiceType();
            if (!t2.isEmpty())
              choice.addType(t2);
          }
          else
          {
            // A missing type on an anyType or untyped alternative means the type cannot be known
            // statically.
            if (ti.isAnyType() || ti.isTypeNameUntyped())
            {
              untypedNull = true;
            }
          }
        }
        // Example: one alternative with an empty children type and one untyped alternative with
        // none give an empty choice and untypedNull, so null is returned to signal the type is
        // unknown.
        if (choice != null && choice.isEmpty() && untypedNull)
        {
          return null;
        }
        else
          return choice;
      case 2:
        OXMLSequenceType t1 = (OXMLSequenceType) t;
        // A single type returns its stored value, which may be null.
        return useAttrType ? t1.getAttributeType() : t1.getChildrenType();
    }
    // Kinds other than 2, 3, 4 and 6 have no stored types.
    return null;
  }

  /**
   * Records in result each children type met while descending level by level from ct, mapped to
   * TRUE. When a level's type is unknown it records ELEMENT_UNTYPED_ZERO_OR_MORE mapped to FALSE
   * and stops.
   */
  public static void getDescendantChildrenType(FSType ct, HashMap result)
  {
    FSType t = getChildrenOrAttrType(ct, 1);
    // Axis code 1 selects children types in getChildrenOrAttrType.
    if (t == null)
    {
      result.put(OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_MORE,
              Boolean.FALSE);
      return;
    }
    // An empty children type ends the descent without recording anything.
    if (t.isEmpty())
    {
      return;
    }
    // The merged type is recorded before descending into it, so each level appears in result.
    result.put(t, Boolean.TRUE);
    getDescendantChildrenType(t, result);
    return;
  }

  /**
   * Adds a stripped copy of each alternative of type to result; kinds other than 2, 3, 4 and 6 add
   * nothing.
   */
  static void stripType(FSType type, FSChoiceType result)
  {
    switch (type.getKind())
    {
      case 2:
        OXMLSequenceType t = (OXMLSequenceType) type;
        OXMLSequenceType t2 = t.strip();
        result.addType(t2);
        break;
      case 6:
      case 3:
      case 4:

        FSMultiArgType pt = (FSMultiArgType) type;
        // The shared cursor is rewound so every alternative is stripped.
        pt.reset();
        while (pt.hasNextType())
        {
          result.addType(pt.getNextType().strip());
        }
        break;
    }
  }

}
