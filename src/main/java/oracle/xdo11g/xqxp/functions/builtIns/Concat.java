package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implements the XQuery concat function with a variable number of arguments, at least two.
 */
class  Concat extends OXMLFunction
{

  /**
   * Public method used to get the name of this function.
   *
   * @return the local name (without prefix) of this XQuery function
   *  as a <code>String</code>.
   */
  public  String getFunctionName()
  {
    return  "concat";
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
    // -1 marks this function as variadic, so the arity is checked inside invoke instead.
    return  -1;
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
    return  OXMLSequenceType.TSTRING;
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
    // Every non-negative position accepts an optional atomic value. Negative positions have no
    // constraint.
    if (argNum >= 0 ) {return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE ;}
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
   * @param  context an <code>OXMLFunctionContext</code> value which
   *        provides access to the dynamic XQuery environment.
   * @param  p  an <code>XQSequence[]</code> which contains the values for
   *        each of the arguments passed to this function.
   * @return the non-<code>null</code> value resulting from calling this
   *  function in the form of an <code>XQSequence</code>
   * @exception  an <code>XQException</code> if an implementation can
   *            report an XQuery error (a <code>QName</code> and a
   *            descriptive string should be supplied as
   *            part of the exception)
   */
  public  OXMLSequence  invoke(OXMLFunctionContext context, OXMLSequence[] p)
    throws  XQException
  {
    // A null array or fewer than two arguments is rejected with FORT0001.
    if (p ==null || p.length < 2)
      throw new XQException("FORT0001");

    StringBuffer sb = new StringBuffer();
    for (int i=0; i < p.length; i++) {
      String istr = "";
      // An empty sequence adds the empty string. For example, concat("a", (), "b") gives "ab".
      OXMLItem itemi = FNUtil.getEmptyOrSingleItem(p[i]);
      if (itemi == null)
        istr = "";
      else
      {
        // The item is copied into a fresh item before it is converted to a string. This keeps the
        // caller's argument items unmodified.
        OXMLItem value = context.createItem();
        value.copyItem(itemi);
       value.convert(OXMLSequenceType.TSTRING);
       istr = value.getString();
      }
      sb.append(istr);
    }
    OXMLSequence results = context.createSequence();
    OXMLItem item = context.createItem();
    item.setString(OXMLSequenceType.TSTRING, sb.toString());
    results.appendItem(item);
    return results;
  } //invoke

  /**
   * Public method used to invoke function concat with two optional arguments.
   * @param p1 the first argument
   * @param p2 the second argument
   * @return a sequence holding the concatenation of both arguments as strings
   * @throws XQException
   */
   public  OXMLSequence  invoke(OXMLFunctionContext context, OXMLSequence p1, OXMLSequence p2)
    throws  XQException 
   { 
     String s1 = "";
     String s2 = "";
     OXMLItem one = FNUtil.getEmptyOrSingleItem(p1); 
     if(one == null) 
     {
      s1 = ""; //eat empty sequence
     }
     OXMLItem two = FNUtil.getEmptyOrSingleItem(p2); 
     if(two == null) 
       {
        s2 = ""; //eat empty sequence
      }
      // One scratch item is reused for both arguments. copyItem overwrites it before each
      // conversion.
      OXMLItem value = context.createItem();
      if (one != null)
      {
         value.copyItem(one);
         value.convert(OXMLSequenceType.TSTRING);
         s1 = value.getString();
      }
      if (two != null)
      {
       value.copyItem(two);
		value.convert(OXMLSequenceType.TSTRING);
        s2 = value.getString();
      }
    OXMLSequence results = context.createSequence();
    OXMLItem item = context.createItem();
    // Two empty arguments still produce one item, the empty string, never an empty sequence.
    item.setString(OXMLSequenceType.TSTRING, s1 + s2);
    results.appendItem(item);
    return results;
  } //invoke
}
