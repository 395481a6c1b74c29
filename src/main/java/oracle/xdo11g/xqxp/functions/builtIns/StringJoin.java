/*
 * Implements fn:string-join. The separator is read from the single second argument, and the first
 * argument is then drained through its next/getItem cursor. The item strings are concatenated with
 * the separator placed only between them and returned as one xs:string item. The array invoke only
 * checks for exactly two arguments.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/* fn:string-join($arg1 as xs:string*, $arg2 as xs:string) as xs:string
 ** Returns a xs:string created by concatenating the members of the $arg1 sequence using $arg2 as a separator. If $arg1 is empty sequence, returns a zero-length string.
 */
class StringJoin extends OXMLFunction
{
    StringJoin()
    {
       
    } 
    
    public String getFunctionName()
    {
        return "string-join";
    }
    
    public int getNumberArgs()
    {
        return 2;
    }
    
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.TSTRING;
    }
    
    public OXMLSequenceType getArgType(int i)
    {
        if (i == 0) return OXMLSequenceType.getConstantType(4, 1);
        else if (i ==1) return  OXMLSequenceType.TSTRING;

        return null;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence arg1, OXMLSequence arg2) 
                                                       throws XQException
    {
        // The separator must be exactly one item, and it is read before the first sequence is
        // touched.
        OXMLItem item = FNUtil.getSingleItem(arg2);
        String separator = item.getString();
        StringBuffer fl = new StringBuffer();
        OXMLItem iterItem;
        
        // The first item is appended without a separator, so none leads the result. ("a", "b",
        // "c") with "-" gives "a-b-c", a single item gives just that item, and an empty sequence
        // gives "".
        if (arg1.next())
           fl.append(arg1.getItem().getString());
        
        // The cursor continues from the first item, and each remaining item is prefixed by the
        // separator.
        while (arg1.next()) 
        {
            iterItem = arg1.getItem();
            fl.append(separator).append(iterItem.getString());
        }
        
        OXMLSequence newSequence = ctx.createSequence();
        OXMLItem newItem = ctx.createItem();
        newItem.setString(OXMLSequenceType.TSTRING, fl.toString());
        newSequence.appendItem(newItem);
        
        return newSequence;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] arg) 
                                                     throws XQException
    {
        OXMLSequence rr;
        if (arg.length != 2)
           throw new XQException("FORT0001");
        else rr = invoke(ctx, arg[0], arg[1]);
        return rr;
    }
}
