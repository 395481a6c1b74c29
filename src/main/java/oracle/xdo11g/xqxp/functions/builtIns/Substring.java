/*
 * Implements substring with two or three arguments, returning one string item. In both forms an
 * empty first argument or a NaN start gives a zero-length string; with three arguments a NaN or
 * negative length does as well. Otherwise the 1-based, half-up-rounded start and length are mapped
 * onto zero-based bounds for String.substring.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Substring extends OXMLFunction {

  /**
   * fn:substring
   * The type signature is
   *     fn:substring($value as xdt:string?, $start as xdt:double) as xdt:string
   * or
   *     fn:substring($value as xdt:string?, $start as xdt:double,
   *                  $length as xdt:double) as xdt:string
   */
  private int numParams;

  Substring(int numParams) {
    this.numParams = numParams;
  }

  public String getFunctionName() {
    return "substring";
  }

  public int getNumberArgs() {
    return this.numParams;
  }

  public OXMLSequenceType getReturnType() {
    return OXMLSequenceType.TSTRING;
  }


  public OXMLSequenceType getArgType(int argNum) {
    if (argNum == 0) 
      return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    if (argNum == 1 || argNum == 2)
      return OXMLSequenceType.TDOUBLE;
    return null;
  }


  public OXMLSequence invoke(OXMLFunctionContext context, 
      OXMLSequence seq, OXMLSequence startSeq) throws XQException {
    OXMLItem item = FNUtil.getEmptyOrSingleItem(seq);
    if (item == null) {
      OXMLSequence result = context.createSequence();
      OXMLItem resItem = context.createItem();
      resItem.setString(OXMLSequenceType.TSTRING, "");
      result.appendItem(resItem);
      return result;
    }

    String source = item.getString();
    double start = FNUtil.getSingleItem(startSeq).getDouble();
    String destStr = null;
    /* Note: XML Schema numbers has NaN, INF, and -INF as their special
     * values */
    if (Double.isNaN(start)) {
      destStr = "";
    } else { 
      // Example: start 2.5 rounds to 3 and becomes index 2, so "motor" yields "tor". A start past
      // the end becomes length+1 and then index length, giving ""; a start below 1 gives index 0
      // and the whole string.
      int iStart = (int)Math.floor(start+0.5);
      iStart = (iStart > source.length())?source.length()+1:iStart;
      iStart = (iStart < 1)?0:iStart-1;
      destStr = source.substring(iStart);
    }
    OXMLSequence result = context.createSequence();
    OXMLItem resItem = context.createItem();
    resItem.setString(OXMLSequenceType.TSTRING, destStr);
    result.appendItem(resItem);
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
      OXMLSequence[] seqs) throws XQException {
      if (seqs.length != this.getNumberArgs())
          throw new XQException("FORT0001");
      if (seqs.length == 3) {
              // This function returns the empty string immediately when
              // it get empty seq.
              OXMLItem item = FNUtil.getEmptyOrSingleItem(seqs[0]);
              if (item == null) {
                  OXMLSequence result = context.createSequence();
                  OXMLItem resItem = context.createItem();
                  resItem.setString(OXMLSequenceType.TSTRING, "");
                  result.appendItem(resItem);
                  return result;
              }

              String source = item.getString();
              double start = FNUtil.getSingleItem(seqs[1]).getDouble();
              double len = FNUtil.getSingleItem(seqs[2]).getDouble();
              String destStr = null;
              /* Note: XML Schema numbers has NaN, INF, and -INF as their special values */
              if (Double.isNaN(start) || Double.isNaN(len) || len < 0) {
                  destStr = "";
              } else { 
                  int iStart = (int)Math.floor(start+0.5);
                  int sLen = (int)Math.floor(len+0.5);
                  // sEnd is the exclusive 1-based end; subtracting one turns it into a zero-based
                  // exclusive index, which is then clamped to the range 0 to sourceLen. Computing
                  // it as a long keeps start plus length from overflowing int.
                  long sEnd = (long) iStart + sLen;
                  int sourceLen = source.length();
                  sEnd = ((sEnd-1) > sourceLen)?sourceLen:sEnd-1;
                  sEnd = (sEnd < 0)?0:sEnd;
                  // The start is made zero-based only when neither clamp moved it, because a clamp
                  // already yields the zero-based 0 or sourceLen. For "motor" with start 2 and
                  // length 3, sEnd 5 becomes 4 and iStart 2 becomes 1, giving "oto". Start 0 with
                  // length 3 gives bounds 0 and 2, so "mo"; start 7 gives bounds 5 and 5, so "".
                  int oldStatStart = iStart;
                  iStart = (iStart < 1)?0:iStart;
                  iStart = (iStart > sourceLen)?sourceLen:iStart;
                  if (iStart == oldStatStart && iStart > 0) iStart--;
                  destStr = source.substring(iStart, (int) sEnd);
              }
              OXMLSequence result = context.createSequence();
              OXMLItem resItem = context.createItem();
              resItem.setString(OXMLSequenceType.TSTRING, destStr);
              result.appendItem(resItem);
              return result;
      }
      // The two-argument case is handled by the method above.
      return this.invoke(context, seqs[0], seqs[1]);
  }

}
