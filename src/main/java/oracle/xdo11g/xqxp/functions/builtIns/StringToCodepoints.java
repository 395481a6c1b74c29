/*
 * Implements string-to-codepoints: each UTF-16 character of the single string argument becomes one
 * integer item, with surrogate pairs merged into one code point, and an empty argument gives an
 * empty sequence. The array form only checks that exactly one argument is passed before
 * delegating.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class StringToCodepoints extends OXMLFunction {

  /**
   * fn:string-to-codepoints
   * The type signature is
   *  fn:string-to-codepoints($value as xdt:string?) as xs:integer*
   *
   */

  StringToCodepoints() {
  }
  
  public String getFunctionName() {
    return "string-to-codepoints";
  }

  public int getNumberArgs() {
    return 1;
  }

  public OXMLSequenceType getReturnType() {
    return OXMLSequenceType.getConstantType(4, 22);
   }

  public OXMLSequenceType getArgType(int argNum) {
    if (argNum == 0) 
      return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    return null;
  }


  public OXMLSequence invoke(OXMLFunctionContext context,
      OXMLSequence seq) throws XQException {
    OXMLItem item = FNUtil.getEmptyOrSingleItem(seq);
    if (item == null)
      return context.createSequence();
    String str = item.getString();
    OXMLSequence result = context.createSequence();
    int codePoint;
    for (int i=0; i<str.length(); i++) {
    // Each char is taken as its own code point unless it is a high surrogate (mask 0xfc00 equals
    // 0xd800) with a char after it; then the low 10 bits of both are combined, so D83D DE00 gives
    // ((0x3D << 10) | 0x200) + 0x10000 = 0x1F600. A high surrogate in the last position is emitted
    // as its own value.
    codePoint = str.charAt(i);
    // Check if it represents a supplementary character
    if ((codePoint & 0xfc00) == 0xd800 && i+1 < str.length()) {
      // In a surrogate pair, so merge them 
      i++;  // Advance to the second char 
      codePoint = (((codePoint & 0x3ff) << 10) |
         (str.charAt(i) & 0x3ff)) + 0x010000;
     }
     OXMLItem resItem = context.createItem();
     resItem.setInt(OXMLSequenceType.TINTEGER, codePoint);
     result.appendItem(resItem);
   }
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
               OXMLSequence[] seqs) throws XQException {
      if (seqs.length != this.getNumberArgs())
          throw new XQException("FORT0001");
      return this.invoke(context, seqs[0]);
  }

}
