package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implements context-item, which takes no arguments and returns the current context item if there
 * is one.
 */
class  ContextItem extends OXMLFunction
{

  /**
   * Public method used to get the name of this function.
   *
   * @return the local name (without prefix) of this XQuery function
   *  as a <code>String</code>.
   */
  public  String getFunctionName()
  {
        return  "context-item";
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
        return  0;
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
        // The result has zero or one item, because the context item may be absent.
        return  OXMLSequenceType.ITEM_ZERO_OR_ONE;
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
  public  OXMLSequenceType  getArgType(int  argNum)
  {
          // No argument positions are declared, since the function takes none.
          return  null;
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
   *  with initCause being set to the caught exception.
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
public  OXMLSequence  invoke(OXMLFunctionContext context, OXMLSequence [] parms)
                                                         throws  XQException
{
    // Unlike current-date, a null array is not accepted here. Only a non-null empty array passes
    // the check.
    if (parms.length != 0)
      throw new XQException("FORT0001");
    return invoke(context);
} 

  /**
   * Public method used to invoke function context-item without arguments.
   * @return a sequence holding the context item, or an empty sequence if there is none
   * @throws XQException
   */
  public  OXMLSequence  invoke(OXMLFunctionContext context)
    throws  XQException
  { 
   // When the context has no item, the result is an empty sequence, not an error.
   OXMLItem item = context.getContextItem();
   OXMLSequence results = context.createSequence();
   // The context's own item is appended directly, without making a copy.
   if (item != null) results.appendItem(item);
   return results; 
   
  } 
}
