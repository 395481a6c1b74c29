/*
 * Implements string-pad by repeating the first argument's string the number of times given by the
 * second, producing one string item, or an empty sequence when the first argument is empty.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class StringPad extends OXMLFunction {

  /**
   * fn:string-pad
   * The type signature is
   *  fn:string-pad($value as xdt:string?, $count as xs:integer) as xdt:string
   *
   */

  public String getFunctionName() {
    return "string-pad";
  }

  public int getNumberArgs() {
    return 2;
  }

  public OXMLSequenceType getReturnType() {
    // NOT YET IMPLEMENTED
    return null;
  }

  public OXMLSequenceType getArgType(int argNum) {
    return null;
  }


  public OXMLSequence invoke(OXMLFunctionContext context,
     OXMLSequence seq, OXMLSequence seqLen)
      throws XQException {
    // This function returns empty immediately when it
    // get one empty sequence
    OXMLItem item = FNUtil.getEmptyOrSingleItem(seq);
    // Returns before reading the count, so an empty first argument never reaches the
    // negative-count check.
    if (item == null) 
      return context.createSequence();
    OXMLItem lengthItem = FNUtil.getSingleItem(seqLen);
    String str = item.getString();
    int length = lengthItem.getInt();
    // A negative count raises FORG0002, and a count of 0 gives the zero-length string; for example
    // "ab" with count 3 yields "ababab".
    if (length < 0) 	
      throw new XQException("FORG0002");
    // Capacity is presized to the final length so the appends below never need to grow the buffer.
    StringBuffer strBuf = new StringBuffer(length*str.length());
    for (int i = 0; i < length; i++)
      strBuf.append(str);
    OXMLSequence result = context.createSequence();
    OXMLItem resItem = context.createItem();
    resItem.setString(OXMLSequenceType.TSTRING, strBuf.toString());
    result.appendItem(resItem);
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
      OXMLSequence[] seqs) throws XQException {
      if (seqs.length != 2)
          throw new XQException("FORT0001");
      return this.invoke(context, seqs[0], seqs[1]);
  }
}
