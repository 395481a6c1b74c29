/*
 * Implements subsequence in its two- and three-argument forms, walking the input once with next
 * and getItem, counting positions from 1 and copying each selected item into a new result item.
 * Start and length arrive as doubles and are rounded half up with floor(x+0.5); a NaN input gives
 * an empty result. The two-argument form keeps everything from the start onward, while the array
 * form handles the three-argument case inline.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Subsequence extends OXMLFunction {

  /**
   * fn:subsequence
   * The type signature is
   *     fn:subsequence($seq as item()*, 
   *                    $begin as xdt:double,
   *                    $length as xdt:double) as item()*
   * or
   *     fn:subsequence($seq as item()*, $begin as xdt:double) as item()*
   */
  private int numParams;

  Subsequence(int numParams) {
    this.numParams = numParams;
  }

  public String getFunctionName() {
    return "subsequence";
  }

  public int getNumberArgs() {
    return this.numParams;
  }

  public OXMLSequenceType getReturnType() {
    return OXMLSequenceType.ITEM_ZERO_OR_MORE;
  }

  public OXMLSequenceType getArgType(int argNum) {
    if (argNum == 0)
      return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    if (argNum == 1)
      return OXMLSequenceType.TDOUBLE;
    if (argNum == 2)
      return OXMLSequenceType.TDOUBLE;
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, 
      OXMLSequence seq, OXMLSequence startSeq) throws XQException {
    OXMLSequence result = context.createSequence();
    double start = FNUtil.getSingleItem(startSeq).getDouble();
    /* Note: XML Schema numbers has NaN, INF, and -INF as their special
       values  */
    if (Double.isNaN(start)) 
      return result;
    // Rounds half up, so 1.5 starts at position 2; a start below 1, including -INF cast to the
    // smallest int, is raised to 1.
    int iStart = (int)Math.floor(start+0.5);
    if (iStart < 1) iStart = 1;
    int pos = 1;
    while (seq.next()) {
      if (pos >= iStart) {
        OXMLItem item = context.createItem();
        item.copyItem(seq.getItem());
        result.appendItem(item);
      }
      pos++;
    }
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
      OXMLSequence[] seqs) throws XQException {
      if (seqs.length != this.numParams)
          throw new XQException("FORT0001");
      if (seqs.length == 3) {
          OXMLSequence result = context.createSequence();
          double start = FNUtil.getSingleItem(seqs[1]).getDouble();
          double len = FNUtil.getSingleItem(seqs[2]).getDouble();
          /* Note: XML Schema numbers has NaN, INF, and -INF as their special
           * values */
          if (Double.isNaN(start) || Double.isNaN(len) || len < 0) 
              return result;
          int iStart = (int)Math.floor(start+0.5);
          // The end is exclusive and is computed as a long before the start is clamped, so a start
          // below 1 shortens the window: start 0 with length 3 gives end 3 and selects positions 1
          // and 2, while start 2 with length 3 selects positions 2 to 4.
          long iEnd = (int)Math.floor(len+0.5) + (long) iStart;
          if (iStart < 1) iStart = 1;
          int pos = 1;
          while (seqs[0].next()) {
              if (pos >= iStart && pos < iEnd) {
                  OXMLItem item = context.createItem();
                  item.copyItem(seqs[0].getItem());
                  result.appendItem(item);
              }
              pos++;
          }
          return result;
      }
      return this.invoke(context, seqs[0], seqs[1]);
  }
}
