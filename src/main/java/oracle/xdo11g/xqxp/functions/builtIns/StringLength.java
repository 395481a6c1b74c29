/*
 * Implements fn:string-length in a zero- or one-argument form, with the arity fixed when the
 * object is built. The array form checks the argument count and dispatches on it. The
 * zero-argument form first evaluates the library's zero-arity string function against the context.
 * It then passes that result to the one-argument form, which measures the string and wraps the
 * count in a one-item integer sequence.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class StringLength extends OXMLFunction {

  /**
   * fn:string-length
   * The type signature is
   *  fn:string-length($value as xdt:string?) as xs:integer
   *
   */
  private int numParams;
  
  /**
   * The arity is stored here and reported by getNumberArgs; invoke(context, seqs) accepts only
   * arrays of exactly this length.
   */
  StringLength(int numParams) {
    this.numParams = numParams;
  }

  public String getFunctionName() {
    return "string-length";
  }


  public int getNumberArgs() {
    return this.numParams;
  }

  public OXMLSequenceType getReturnType() {
    return OXMLSequenceType.TINTEGER;
  }

  public OXMLSequenceType getArgType(int argNum) {
    if (argNum == 0) 
      return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    return null;
  }

  /**
   * Without arguments, the length of the result of fn:string()
   * applied to the context item is returned.
   */
  public OXMLSequence invoke(OXMLFunctionContext context) throws XQException {
    OXMLFunction strFunc = 
               FNFunctionLibrary.getInstance().getFunction("string", 0);
    return this.invoke(context, strFunc.invoke(context));
  }

  public OXMLSequence invoke(OXMLFunctionContext context, 
      OXMLSequence seq) throws XQException {
    // An empty argument yields 0. String.length counts UTF-16 units, so a character outside the
    // Basic Multilingual Plane counts as 2.
    OXMLItem item = FNUtil.getEmptyOrSingleItem(seq);
    int length = -1;
    if (item == null)
      length = 0;
    else
      length = item.getString().length();
    OXMLSequence result = context.createSequence();
    OXMLItem resItem = context.createItem();
    resItem.setInt(OXMLSequenceType.TINTEGER, length);
    result.appendItem(resItem);
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
               OXMLSequence[] seqs) throws XQException {
    // A null array is treated as the zero-argument call on the context item.
    if (seqs == null)
      return this.invoke(context);
    if (seqs.length != this.numParams)
      throw new XQException("FORT0001");
    OXMLSequence result = null;
    switch (seqs.length) {
      case 0:
        result = this.invoke(context);
        break;
      case 1:
        result = this.invoke(context, seqs[0]);
        break;
    }  // End of switch
    return result;
  }

}
