package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * This class implements built-in functions deep-equal.
 */
class DeepEqual extends OXMLFunction
{
  /**
   * The arity this instance accepts, 2 or 3.
   */
  private int numParams;
  
  DeepEqual(int numParms)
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
    return "deep-equal";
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
    return numParams;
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
    if (argNum == 0 || argNum == 1)
      return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    else
    if(argNum == 2)
        return OXMLSequenceType.TSTRING;
      else
        return null;
  }

   /**
    * Compares two sequences item by item and returns one boolean. Both input iterators are
    * advanced and may be left part-way through.
    */
   public OXMLSequence  deepEQ(OXMLFunctionContext context,OXMLSequence iter0, OXMLSequence iter1, OraCollator c) throws XQException
  {
    OXMLSequence results = context.createSequence();
    boolean result = true; 
    // Each sequence is advanced once to test for emptiness. Each is then positioned on its first
    // item, which the loop reads without advancing again.
    boolean empty0 = (iter0.next() == false);
    boolean empty1 = (iter1.next() == false);
    // Two empty sequences are deep-equal. If exactly one is empty, the result is false.
    if (empty0 && empty1) {     
      OXMLItem item = context.createItem();
      item.setBoolean(OXMLSequenceType.TBOOLEAN, result);
      results.appendItem(item);
      return results;
    }
    else
      if ( !empty0 && !empty1)
      {

        boolean n0 = true;
        boolean n1 = true;
     
        while (  n0  && n1 )
       {
       
         OXMLItem item0 = iter0.getItem();
         OXMLItem item1 = iter1.getItem();
     
         // A node can only equal a node. A node paired with an atomic value is unequal.
         boolean ino0 = FNUtil.isNode(item0);
         boolean ino1 = FNUtil.isNode(item1);
     
         if( ino0 && ino1 )
         {
           if( !FNUtil.isEqualNode(item0.getNode(), item1.getNode()) )
            {
              result = false;
              break;
            }  
          }
         else
           if( ino0 || ino1) { result = false; break;} //'mixed'
         else{ // do value compare
           try{
               // Two NaN values count as equal here, although a plain value comparison would say
               // otherwise.
               if ( item0.isNaN() && item1.isNaN() )
                 ;//EQ 
                else
                  if (item0.compareValue(item1, c) != 0)
                   { result = false; break;} //NE
            }catch(XQException e){
               // A value comparison that throws, such as one between incomparable types, is
               // treated as inequality and not passed on.
               result = false; break;}
              }
         n0 = iter0.next();
         n1 = iter1.next();
       }
       // If one sequence still has items after the loop, the lengths differ and the result is
       // false.
       if (n0 || n1 ) result = false;
     }
  else result = false;
  OXMLItem item =  context.createItem();
  item.setBoolean(OXMLSequenceType.TBOOLEAN, result);
  results.appendItem(item);
  return results;
}
  /**
   * Public method used to invoke function deep-equal with two arguments, both types must be a sequenceofitems.
   * Uses the default collation of the dynamic XQuery context.
   * @throws XQException
   */
  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence p1, OXMLSequence p2) throws XQException
  {
    return deepEQ(context,p1, p2, FNUtil.getCollator(context.getDefaultCollation(), context.getDBCharSet()));
  }//invoke

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] parms)
    throws XQException
  {
  
    // The count is checked against the arity first. Because of this, the default branch only ever
    // sees two arguments.
    if (parms.length != numParams)
       throw new XQException("FORT0001");

    OXMLSequence retSequence = null;
    switch(parms.length)
    {
      case 3:
        OXMLSequence coll = parms[2];
        // The third argument's collation URI becomes the collator used for the value comparisons.
        OraCollator c = FNUtil.getCollator(FNUtil.getSingleItem(coll).getString(), context.getDBCharSet());
        retSequence = deepEQ(context,parms[0],parms[1], c);  
        break;
      default :
        retSequence = invoke(context,parms[0],parms[1]);
        break;
    }
    return(retSequence);
  }//invoke
  
} //deep-equal
