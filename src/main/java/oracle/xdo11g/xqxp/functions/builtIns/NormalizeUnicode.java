package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraNormalizer;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class NormalizeUnicode extends OXMLFunction
{
  private int numParams;
  
  NormalizeUnicode(int numParams)
  {
    this.numParams = numParams;
  }
  
  public String getFunctionName()
  {
    return "normalize-unicode";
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
    if (number == 0) return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    if (number == 1) return OXMLSequenceType.TSTRING;
    return null; 
  }

  /**
   * This function takes two parameters:
   * 1. the string to be normalized, 2. the normalization form to be used.
   * @param context
   * @param arg0
   * @param arg1
   * @return OXMLSequence
   * @throws XQException
   */
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg0, OXMLSequence arg1) throws XQException
  {
    // Get the string on which we are operating: empty sequence -> empty
    OXMLItem strItem = FNUtil.getEmptyOrSingleItem(arg0);
    // An absent string short-circuits before the form argument is read, so an empty-sequence
    // string never reaches the form checks.
    if (strItem == null) {
      OXMLSequence emptyString = context.createSequence();
      OXMLItem item = context.createItem();
      item.setString(OXMLSequenceType.TSTRING, "");
      emptyString.appendItem(item);
      return emptyString;
    }

    // Get the normalization mode from the string
    OXMLItem normItem = FNUtil.getSingleItem(arg1);
    String formOfNormalization = normItem.getString();
    // If normalization mode is a zero-length string, the str is returned
    if(formOfNormalization.length() == 0)
    {
      OXMLSequence unNormalized = context.createSequence();
      unNormalized.appendItem(strItem);
      return unNormalized;
    }
    // Find the specified Unicode normalization form
    int unfMode = FNUtil.getUNFMode(formOfNormalization);

    // Call the normalize method with arg1 mode
    return normalize(context, strItem, unfMode);
  }

  /**
   * If the normalization form is omitted it defaults to NFC. 
   * @param context
   * @param arg0
   * @return OXMLSequence
   * @throws XQException
   */
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg0) throws XQException
  {
    // A null item is passed through to normalize, which turns it into the empty string.
    OXMLItem strItem = FNUtil.getEmptyOrSingleItem(arg0);

    // Call the normalize method with default NORMALIZER_FORM_NFC mode
    return normalize(context, strItem, FNUtil.getUNFMode("NFC"));
  }
  
  /**
   * Calls the normalizer with the supplied normalization form to
   * normalize the string value in the supplied item; an absent item
   * yields the empty string.
   * @param context
   * @param item
   * @param mode
   * @return OXMLSequence
   * @throws XQException
   */
  private OXMLSequence normalize(OXMLFunctionContext context, OXMLItem item, int mode) 
    throws XQException
  {
    OraNormalizer normal = null;
    String str = null;
    // The normalizer is only fetched when there is a string to normalize.
    if (item == null)
      str = "";
    else {
      normal = OraNormalizer.getInstance();
      str = normal.normalize(item.getString(), mode);
    }
    
    OXMLSequence normalized = context.createSequence();
    OXMLItem newItem = context.createItem();
    newItem.setString(OXMLSequenceType.TSTRING, str);
    normalized.appendItem(newItem);
    return normalized;
  }
  
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) 
    throws XQException
  {
    // No null check on args here, unlike NormalizeSpace, so a null array fails on args.length.
    if (args.length != this.numParams)
      throw new XQException("FORT0001");
    
    OXMLSequence retSeq = null;
    switch (args.length) {
    case 1:
      retSeq = invoke(context, args[0]);
      break;
    case 2:
      retSeq = invoke(context, args[0], args[1]);
    }
    return retSeq;
  }
}
