/*
 * Implements fn:starts-with with two or three arguments. The two-argument form builds a substring
 * collator from the context's default collation and database character set. The three-argument
 * form builds one from the collation string passed as the third argument. Both then call the
 * private startsWith, which treats empty sequences as zero-length strings and settles the empty
 * cases first. It then compares with String.startsWith when no collator was produced, or with the
 * collator's matchFirst otherwise, and returns a one-item boolean sequence.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/* fn:starts-with($arg1 as xs:string?, $arg2 as xs:string?) as xs:boolean,
    fn:starts-with($arg1 as xs:string?, $arg2 as xs:string?,
                $collation as xs:string)
 ** Returns true if ($arg1 starts with $arg2).
 */
class StartsWith extends OXMLFunction
{
    /**
     * Arity of this instance, 2 or 3.
     */
    private int numParams;
    
    StartsWith(int num)
    {
       this.numParams = num;
    } 
    
    public String getFunctionName()
    {
        return "starts-with";
    }
    
    public int getNumberArgs()
    {
        return this.numParams;
    }
    
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.TBOOLEAN;
    }
    
    public OXMLSequenceType getArgType(int i)
    {
        if (i == 0 || i ==1) return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
        else if (i ==2) return  OXMLSequenceType.TSTRING;

        return null;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence arg1, OXMLSequence arg2) 
                                                       throws XQException
    {
        OraCollator coll = FNUtil.getSubstringCollator(ctx.getDefaultCollation(), ctx.getDBCharSet());
        return startsWith(ctx, arg1, arg2, coll);
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args) 
                                      throws XQException
    {   
        OXMLSequence rr = null;
        OraCollator coll1; 
        
        if (args.length != this.numParams)
           throw new XQException("FORT0001");
        
        switch(args.length) 
        {
            case 2 : 
                rr = invoke(ctx, args[0], args[1]);
                break;
            case 3 :
                // The collation argument must be a single item; its string value selects the
                // collator.
                OXMLItem item = FNUtil.getSingleItem(args[2]);
                coll1 = FNUtil.getSubstringCollator(item.getString(), ctx.getDBCharSet());
                rr = startsWith(ctx, args[0], args[1], coll1);
                break;
            
        }
        return rr;
    }
    
    private OXMLSequence startsWith(OXMLFunctionContext ctx, 
                                   OXMLSequence arg1, 
                                   OXMLSequence arg2, OraCollator coll) 
                                   throws XQException
    { 
        boolean res;
        // ma1 holds the candidate prefix from arg2 and ma2 the string searched from arg1; each is
        // empty when its sequence is empty.
        OXMLItem sv = FNUtil.getEmptyOrSingleItem(arg2); 
        OXMLItem mv = FNUtil.getEmptyOrSingleItem(arg1); 
        String ma1 = (sv == null)? "": sv.getString();
        String ma2 = (mv == null)? "": mv.getString();

        // An empty prefix matches anything, even an empty string, so this test must come before
        // the empty-string test. ("", "") and ("abc", "") are true, while ("", "a") is false.
        if (ma1.length() == 0)
           res = true;
        else if (ma2.length() == 0)
           res = false;
        else 
        {
            // With a null collator the comparison is a plain String.startsWith on the characters.
            if (coll == null)
                res = ma2.startsWith(ma1);
            else 
            {
                 // The collator search counts as a prefix match only when the first element of the
                 // returned array is 0.
                 int[] ret = coll.matchFirst(ma2, ma1);
                 res = (ret[0] == 0)? true: false; 
            }
        }
        OXMLSequence rr = ctx.createSequence();
        OXMLItem newItem = ctx.createItem();
        newItem.setBoolean(OXMLSequenceType.TBOOLEAN, res);
        rr.appendItem(newItem);
        return rr;
    }
}
