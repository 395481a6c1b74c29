package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implements the XQuery compare function. One instance serves one arity, fixed at construction to
 * either 2 or 3 arguments.
 */
class Compare extends OXMLFunction
{
  /**
   * The arity this instance was built for. invoke rejects any argument array of a different
   * length.
   */
  private int numParams; 
  Compare(int numParms)
  {
    this.numParams = numParms;
  }
  
  /**
   * Public method used to get the name of this function.
   *
   * @return the local name (without prefix) of this XQuery function
   *         as a <code>String</code>.
   */
  public String getFunctionName()
  {
    return "compare";
  }

  /**
   * Public method used to get the number of arguments this function accepts.
   * For example, for a function which accepts one argument, 1 is returned;
   * for one which accepts none, 0 is returned.
   *
   * @return the number of arguments this fuction accepts as an
   *         <code>int</code>; for those functions which accept a variable
   *         number of arguments, -1 is returned.
   */
  public int getNumberArgs()
  {
    return numParams; 
  }

  /**
   * Public method used to get the <code>OXMLSequenceType</code>
   * describing the type of the result (its datatype and its cardinality).
   *
   * @return the <code>OXMLSequenceType</code> object
   *         describing the result of calling this function. The returned object
   *         need not be distinct and may be a constant instance.
   */
  public OXMLSequenceType  getReturnType()
  {
    // The constant type is looked up by two numeric codes whose meaning is defined by
    // OXMLSequenceType. It is left as written.
    return  OXMLSequenceType.getConstantType(2, 22);
  }

  /**
   * Public method used to get an <code>OXMLSequenceType</code>
   * describing the type of the passed-in argument identified by the passed-in
   * parameter (its datatype and its cardinality).
   * <p>
   * If an implementation throw an <code>Throwable</code>,
   * it should be wrapped in <code>XQException</code>
   * with initCause being set to the catched exception.
   *
   * @param argNum an <code>int</code>
   *        identifying which argument to describe. An index of 0 indicates
   *        the first argument.
   * @return the <code>OXMLSequenceType</code> object
   *         for that argument, or <code>null</code>. An implementation should
   *         return <code>null</code> to indicate that it has no type
   *         constraints for that particular argument. An XQuery
   *         implementation will provide the empty sequence unchanged to a
   *         function with no at type declaration. The returned object
   *         need not be distinct and may be a constant instance.
   */
  public OXMLSequenceType  getArgType(int argNum)
  {
    // The two strings being compared may be empty sequences. The optional third argument, the
    // collation URI, must be exactly one string.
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
   * the types described by {#link #getArgType(int)}],
   * are provided in a parameter array.
   * The <code>OXMLFunctionContext</code> is an accessor to the dynamic
   * XQuery machinery which is necessary to execute certain functions.
   * Implementations of this method must not modify the passed-in argument
   * list in any way. Implementations which do not require the dynamic XQuery
   * environment may choose to use <code>null</code> for the
   * <code>OXMLFunctionContext</code> value when invoking this method
   * themselves.
   * <p>
   * If an implementation throws an <code>Throwable</code>,
   * it should be wrapped in <code>XQException</code>
   * with initCause being set to the caught exception.
   *
   * @param context an <code>OXMLFunctionContext</code> value which
   *        provides access to the dynamic XQuery environment.
   * @param parms  an <code>XQSequence[]</code> which contains the values for
   *        each of the arguments passed to this function.
   * @return the non-<code>null</code> value resulting from calling this
   *         function in the form of an <code>XQSequence</code>
   * @exception an <code>XQException</code> if an implementation can
   *            report an XQuery error (a <code>QName</code> and a
   *            descriptive string should be supplied as
   *            part of the exception)
   */

   /**
   * Public method used to invoke function compare on two arguments.
   * Uses the default collation of the dynamic XQuery context.
   * @throws XQException
   */
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence p1, OXMLSequence p2) throws XQException
  {
    // The two-argument form resolves the context's default collation together with the database
    // character set before comparing.
    return compare(context,p1,p2, FNUtil.getCollator(context.getDefaultCollation(), context.getDBCharSet()));
  }
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] parms)
    throws XQException
  { 
    // The length is checked against the fixed arity, so a 3-argument call on a 2-arity instance
    // fails with FORT0001 and never reaches the switch.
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
        // getSingleItem takes the collation URI from the third argument. The URI is turned into a
        // collator for the database character set.
        OraCollator c = FNUtil.getCollator(FNUtil.getSingleItem(coll).getString(), context.getDBCharSet());
        retSequence = compare(context,parms[0],parms[1], c);  
        break;
      // This branch is reachable only if numParams is neither 2 nor 3. In that case the method
      // returns null.
      default :
        break;
    }
    return(retSequence);
  }
  private OXMLSequence compare(OXMLFunctionContext context,OXMLSequence p1, OXMLSequence p2, OraCollator c) throws XQException
  {
    // if either argument is an empty sequence, the function returns the empty sequence
    OXMLItem one = FNUtil.getEmptyOrSingleItem(p1); 
    // An empty first argument returns the empty sequence before the second argument is examined.
    if(one == null) 
      return (context.createSequence());

    OXMLItem two = FNUtil.getEmptyOrSingleItem(p2); 
    if(two == null) 
      return (context.createSequence());
  
    // The collator may return any magnitude, so its result is clamped to -1, 0 or 1. For example,
    // 7 becomes 1 and -3 becomes -1.
    int ret = c.compare(one.getString(), two.getString());
    if(ret > 0) ret = 1;
    else if(ret < 0) ret = -1;
    OXMLSequence results = context.createSequence();
    OXMLItem item = context.createItem();
    item.setInt(OXMLSequenceType.TINTEGER, ret);
    results.appendItem(item);
    return results;
  }
}
