package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implements count, which gives the number of items in a single sequence argument.
 */
class Count extends OXMLFunction
{

  /**
   * Public method used to get the name of this function.
   *
   * @return the local name (without prefix) of this XQuery function
   *  as a <code>String</code>.
   */
  public String getFunctionName()
  {
    return "count";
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
  public int getNumberArgs()
  {
    return 1;
  }

  /**
   * Public method used to get the <code>OXMLSequenceType</code>
   *  describing the type of the result (its datatype and its cardinality).
   *
   * @return the <code>OXMLSequenceType</code> object
   *  describing the result of calling this function. The returned object
   *  need not be distinct and may be a constant instance.
   */
  public OXMLSequenceType  getReturnType()
  {
    return OXMLSequenceType.TINTEGER;
  }

  /**
   * Public method used to get an <code>OXMLSequenceType</code>
   *  describing the type of the passed-in argument identified by the passed-in
   * parameter (its datatype and its cardinality).
   *  <p>
   *  If an implementation throw an <code>Throwable</code>,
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
  public OXMLSequenceType  getArgType(int  argNum)
  {
    // The argument may be any sequence, including an empty one. Only position 0 is defined.
    if (argNum == 0 ) {return OXMLSequenceType.ITEM_ZERO_OR_MORE;}
    else return null;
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
   *  If an implementation throws an <code>Throwable</code>,
   * it should be wrapped in <code>XQException</code>
   *  with initCause being set to the caught exception.
   *
   * @param context an <code>OXMLFunctionContext</code> value which
   *        provides access to the dynamic XQuery environment.
   * @param parms  an <code>XQSequence[]</code> which contains the values for
   *        each of the arguments passed to this function.
   * @return the non-<code>null</code> value resulting from calling this
   *  function in the form of an <code>XQSequence</code>
   * @exception  an <code>XQException</code> if an implementation can
   *            report an XQuery error (a <code>QName</code> and a
   *            descriptive string should be supplied as
   *            part of the exception)
   */
public  OXMLSequence  invoke(OXMLFunctionContext context, OXMLSequence[] parms) 
                            throws  XQException
{
  // Exactly one argument is required, otherwise FORT0001 is thrown.
  if (parms.length != 1)
      throw new XQException("FORT0001");

  return invoke(context,parms[0]);
}     

  /**
   * Public method used to invoke function count with one argument.
   * @param iter the sequence whose items are counted
   * @return a sequence holding the number of items
   * @throws XQException
   */
public   OXMLSequence  invoke(OXMLFunctionContext context, OXMLSequence iter)
                            throws  XQException
{
  // Counting walks the sequence with next(), so the argument iterator is left exhausted
  // afterwards. An empty sequence gives 0.
  int cnt = 0;  
  while (iter.next())  cnt ++;
     OXMLSequence results = context.createSequence();
     OXMLItem item = context.createItem();
     // The count is held in an int, so it is limited to Integer.MAX_VALUE items.
     item.setInt(OXMLSequenceType.TINTEGER, cnt);
     results.appendItem(item);
     return results;
    
} //invoke
} //class
