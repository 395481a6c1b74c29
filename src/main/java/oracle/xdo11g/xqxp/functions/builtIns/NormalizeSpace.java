/*
 * Implements the normalize-space function: the result is a single string item with leading and
 * trailing whitespace removed and each inner run of whitespace collapsed to one space. The
 * one-argument invoke does the work, and an empty argument yields the empty string. The
 * zero-argument form asks the function library for the zero-argument "string" function and feeds
 * its result into the one-argument form. The array-based invoke picks between the two by argument
 * count, and a count that differs from the arity given at construction raises FORT0001.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class NormalizeSpace extends OXMLFunction
{
  private int numParams;
  
  NormalizeSpace(int numParams)
  {
    this.numParams = numParams;
  }
  
  public String getFunctionName()
  {
    return "normalize-space";
  }
  
  public int getNumberArgs() 
  {
    return this.numParams;
  }
  
  public OXMLSequenceType getReturnType() 
  { 
    return OXMLSequenceType.TSTRING; 
  }
  
  public OXMLSequenceType getArgType(int number) 
  { 
    // Only the first argument has a type, a string that may be absent; every other index gets
    // null.
    if (number == 0) return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    return null; 
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg0) throws XQException
  {
    // Get the string on which we are operating: empty sequence -> empty
    // string
    OXMLItem strItem = FNUtil.getEmptyOrSingleItem(arg0);
    if (strItem == null) {
      OXMLSequence emptyString = context.createSequence();
      OXMLItem item = context.createItem();
      item.setString(OXMLSequenceType.TSTRING, "");
      emptyString.appendItem(item);
      return emptyString;
    }

    String string = strItem.getString();
    int len = string.length();
    // i will first point to one after all the white space at the beginning
    int i = 0;
    // Skip leading whitespace so that the main loop never emits a space before the first kept
    // character.
    while (i < len && FNUtil.isWhitespace(string.charAt(i)))
        ++i;

    // len - i is always large enough, because every space written is paid for by at least one
    // whitespace character consumed; for example, "  a \t b  " skips 2, leaving 7 slots, and fills
    // 3 with "a b".
    char[] outChars = new char[len - i];
    int j = 0;
    boolean seenWS = false;
    char c;

    for (; i < len; ++i)
    {
      c = string.charAt(i);
      // Whitespace is only recorded here; the single space is written when the next non-whitespace
      // character arrives, so trailing whitespace is dropped without a separate trim.
      if (FNUtil.isWhitespace(c))
        seenWS = true;
      else
      {
        if (seenWS)
        {
          outChars[j++] = ' ';
          seenWS = false;
        }
        outChars[j++] = c;
      }
    }
    // We just fill in the new string with the normalized value
    OXMLSequence seq = context.createSequence();
    OXMLItem item = context.createItem();
    item.setString(OXMLSequenceType.TSTRING, new String(outChars, 0, j));
    seq.appendItem(item);
    return seq;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context) throws XQException
  { 
    OXMLFunction f = FNFunctionLibrary.getInstance().getFunction("string", 0);
    return invoke(context, f.invoke(context));
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException
  {
    // A null argument array is treated as a call with no arguments.
    if (args == null) {
      return invoke(context);
    }
    else if (args.length != this.numParams)
      throw new XQException("FORT0001");
    OXMLSequence retSeq = null;
    switch (args.length) {
    case 0:
      retSeq = invoke(context);
      break;

    case 1:
      retSeq = invoke(context, args[0]);
    }

    return retSeq;
  }
}
