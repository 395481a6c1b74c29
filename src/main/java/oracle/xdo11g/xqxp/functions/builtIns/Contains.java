package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * This class implements built-in functions contains.
 */
class  Contains extends OXMLFunction
{
  private int numParams;
  
  /**
   * numParms fixes the arity, 2 or 3, that invoke accepts.
   */
  Contains(int numParms)
  {
      this.numParams = numParms;
  }
  
  /**
   * Public method used to get the name of this function.
   *
   * @return the local name (without prefix) of this XQuery function
   *  as a <code>String</code>.
   */
  public  String getFunctionName()
  {
    return  "contains";
  }

  /**
   * Public method used to get the number of arguments this function accepts.
   *  For example, for a function which accepts one argument, 1 is returned;
   *  for one which accepts none, 0 is returned.
   *
   * @return the number of arguments this fuction accepts as an
   *  <code>int</code>; for those functions which accept a variable
   *  number of arguments, -1 is returned.
   */
  public  int  getNumberArgs()
  {
    return  numParams;
  }

  /**
   * Public method used to get the <code>OXMLSequenceType</code>
   *  describing the type of the result (its datatype and its cardinality).
   *
   * @return the <code>OXMLSequenceType</code> object
   *  describing the result of calling this function. The returned object
   *  need not be distinct and may be a constant instance.
   */
  public  OXMLSequenceType  getReturnType()
  {
    // The result is always exactly one boolean, even when both inputs are empty.
    return   OXMLSequenceType.TBOOLEAN;
  }

  /**
   * Public method used to get an <code>OXMLSequenceType</code>
   *  describing the type of the passed-in argument identified by the passed-in
   * parameter (its datatype and its cardinality).
   * <p>
   * If an implementation throw an <code>Throwable</code>,
   * it should be wrapped in <code>XQException</code>
   *  with initCause being set to the catched exception.
   *
   * @param argNum an <code>int</code>
   *        identifying which argument to describe. An index of 0 indicates
   *        the first argument.
   * @return the <code>OXMLSequenceType</code> object
   *  for that argument, or <code>null</code>. An implementation should
   *  return <code>null</code> to indicate that it has no type
   *  constraints for that particular argument. An XQuery
   *  implementation will provide the empty sequence unchanged to a
   *  function with no at type declaration. The returned object
   *  need not be distinct and may be a constant instance.
   */
  public  OXMLSequenceType  getArgType(int  argNum)
  {
    // The source and search strings may be empty sequences. The optional collation URI at index 2
    // must be one string.
    if(argNum == 0 || argNum == 1)
      return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    else
      if(argNum == 2)
        return OXMLSequenceType.TSTRING;
      else
        return null;
  }

  /**
   * Public method used to invoke this function. The passed-in arguments,
   * which must conform
   *  the types described by {#link #getArgType(int)}],
   *  are provided in a parameter array.
   *  The <code>OXMLFunctionContext</code> is an accessor to the dynamic
   *  XQuery machinery which is necessary to execute certain functions.
   *  Implementations of this method must not modify the passed-in argument
   *  list in any way. Implementations which do not require the dynamic XQuery
   *  environment may choose to use <code>null</code> for the
   *  <code>OXMLFunctionContext</code> value when invoking this method
   *  themselves.
   *  <p>
   * If an implementation throws an <code>Throwable</code>,
   * it should be wrapped in <code>XQException</code>
   * with initCause being set to the caught exception.
   *
   * @param  context an <code>OXMLFunctionContext</code> value which
   *        provides access to the dynamic XQuery environment.
   * @param  parms  an <code>XQSequence[]</code> which contains the values for
   *        each of the arguments passed to this function.
   * @return the non-<code>null</code> value resulting from calling this
   *  function in the form of an <code>XQSequence</code>
   * @exception  an <code>XQException</code> if an implementation can
   *            report an XQuery error (a <code>QName</code> and a
   *            descriptive string should be supplied as
   *            part of the exception)
   */

  /**
   * Public method used to invoke function contains with two arguments.
   * @param String p1 source, String p2 search string.
   * @return boolean true if the source string contain the search string, otherwise false.
   * @throws XQException
   */
   public  OXMLSequence  invoke(OXMLFunctionContext context, OXMLSequence p1, OXMLSequence p2)
    throws  XQException
  { 
    // Substring matching uses a substring collator built from the default collation, not the
    // ordinary comparison collator.
    return contains(context, p1, p2, FNUtil.getSubstringCollator(context.getDefaultCollation(), context.getDBCharSet()));
  }

  /**
   * Public method used to invoke function contains with three arguments.
   * @param String p1 source, String p2 search string, String p3 collation.
   * @return boolean true if the source string contain the search string, otherwise false.
   * @throws XQException
   */ 
   public  OXMLSequence  invoke(OXMLFunctionContext context, OXMLSequence[] parms)
    throws  XQException
  { 
    // Argument count must equal the arity given at construction, otherwise FORT0001 is thrown.
    if (parms.length != numParams)
       throw new XQException("FORT0001");

    OXMLSequence retSequence = null;
    switch(parms.length)
    {
      case 2:
        retSequence = invoke(context,parms[0],parms[1]);
        break;
      case 3:
        OXMLSequence coll = parms[2];
        // The collation URI in the third argument is resolved to a substring collator for the
        // database character set.
        OraCollator c = FNUtil.getSubstringCollator(FNUtil.getSingleItem(coll).getString(), context.getDBCharSet());
        retSequence = contains(context,parms[0],parms[1], c);  
        break;
      default :
        break;
    }
    return(retSequence);
  }
  
   private  OXMLSequence  contains(OXMLFunctionContext context,OXMLSequence parm0, OXMLSequence parm1, OraCollator c) throws XQException
   { 
     
    // an empty sequence is treated as the empty string
    boolean isFound = true; 
    // An empty sequence in either position is read as the empty string.
    OXMLItem searchItem = FNUtil.getEmptyOrSingleItem(parm1);
    OXMLItem sourceItem = FNUtil.getEmptyOrSingleItem(parm0);
    String search = (searchItem == null)? "": searchItem.getString();
    String source = (sourceItem == null)? "": sourceItem.getString();
    // An empty search string always matches, even when the source is empty as well.
    if (search.length() == 0) // eat empty and empty string...
      isFound = true;
     else{
      // A non-empty search in an empty source returns false without consulting the collator.
      if (source.length() == 0) 
        isFound = false; //quick check: need search string visible check..
      else
        if (c == null)
          isFound = source.indexOf(search) != -1;
      else   
        isFound = (c.matchFirst(source,search))[0] != -1;
      }
    OXMLSequence results = context.createSequence();
    OXMLItem item = context.createItem();
    item.setBoolean(OXMLSequenceType.TBOOLEAN, isFound);
    results.appendItem(item);
    return results;
  }
}
