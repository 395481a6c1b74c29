package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implements fn:substring-after. Both string arguments may be empty sequences, and an optional
 * third argument names the collation.
 */
class SubstringAfter extends OXMLFunction {

  /*

  If $arg2 is a zero-length string then the value of $arg1 is 
  returned. If $arg1 is the empty sequence, an empty string is returned. 
  Otherwise the function returns the part of the value of $arg1
   that follows the first occurrence of a substring equal to $arg2, 
   according to the collation that is used. If $arg1 does not contain a
   substring equal to $arg2, an empty string is returned.

   */

  private int numParams;

  SubstringAfter(int numParams) {
    this.numParams = numParams;
  }

  public String getFunctionName() {
    return "substring-after";
  }

  public int getNumberArgs() {
    return this.numParams;
  }

  public OXMLSequenceType getReturnType() {
    return OXMLSequenceType.TSTRING;
  }

  public OXMLSequenceType getArgType(int argNum) {
    if (argNum == 0 || argNum == 1) 
      return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    if (argNum == 2) return OXMLSequenceType.TSTRING;
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
      OXMLSequence arg1, OXMLSequence arg2) throws XQException {
    // A null collator from getSubstringCollator means plain codepoint matching through indexOf.
    OraCollator collator = 
      FNUtil.getSubstringCollator(context.getDefaultCollation(), 
        context.getDBCharSet());
    return this.after(context, arg1, arg2, collator);
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
      OXMLSequence[] seqs) throws XQException {
    if (seqs.length != this.numParams)
      throw new XQException("FORT0001");
    OXMLSequence result = null;
    switch (seqs.length) {
      case 2:
        result = this.invoke(context, seqs[0], seqs[1]);
        break;
      case 3: {
        String collationName = 
          FNUtil.getSingleItem(seqs[2]).getString();
        OraCollator collator = 
          FNUtil.getSubstringCollator(collationName, context.getDBCharSet());
        result = this.after(context, seqs[0], seqs[1], collator);
        break;
      }
      }  // switch 
    return result;
  }  // invoke

  private OXMLSequence after(OXMLFunctionContext context, 
     OXMLSequence arg1, OXMLSequence arg2, 
        OraCollator collator) throws XQException {
    // An empty sequence for either argument is treated as the empty string.
    OXMLItem arg2Item = FNUtil.getEmptyOrSingleItem(arg2);
    OXMLItem arg1Item = FNUtil.getEmptyOrSingleItem(arg1);

    String arg2Str = 
      (arg2Item == null)?"":arg2Item.getString();
    String arg1Str = 
      (arg1Item == null)?"":arg1Item.getString();
    int[] indexes = null;
    String destStr = null;
    // An empty $arg2 returns $arg1 unchanged, including when $arg1 is empty.
    if (arg2Str.length() == 0) {
      destStr = arg1Str;
    } else {
      if (collator == null) {
        // No collation is used
        int index = arg1Str.indexOf(arg2Str);
        // For example, "tattoo" after "tat" gives "too".
        if (index == -1)
          destStr = "";
        else
          destStr = arg1Str.substring(index+arg2Str.length());
      } else {
        // A negative indexes[0] means no match. indexes[1] is the offset where the remainder
        // starts, and it is used instead of arg2Str.length() because a collated match may span a
        // different number of characters.
        indexes = collator.matchFirst(arg1Str, arg2Str);
        if (indexes[0] >= 0) { 
          // A match that ends the string leaves nothing after it.
          if (arg1Str.length() == indexes[1])
            destStr = "";
          else
            destStr = arg1Str.substring(indexes[1]);
        } else {
          destStr = "";
        }
      }
    }
    // Set the result to the destStr
    OXMLSequence resultSeq = context.createSequence();
    OXMLItem item = context.createItem();
    item.setString(OXMLSequenceType.TSTRING, destStr);
    resultSeq.appendItem(item);
    return resultSeq;
  }
}
