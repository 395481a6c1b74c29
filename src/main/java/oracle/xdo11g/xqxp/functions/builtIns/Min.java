package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implementation of fs:min() function.
 *
 */
class Min extends OXMLFunction {

    /**
     * Arity this instance serves. It is checked against the argument count in
     * invoke(OXMLSequence[]).
     */
    private int numParams;

    Min(int num)
    {
        numParams = num;
    }

    /**
     * Abstract method to return its function name.
     * @return   its function name
     */
    public String       getFunctionName() { return "min"; }

    /**
     * Abstract method to return the number of its argument
     * @return    the number of its arguments
     */
    public int          getNumberArgs()
    {
        return numParams;
    }

    /**
     * Abstract method to Get the return type of the function
     * The return type include both primary type and cardinality.
     * @return    the return type of the function
     */
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
    }


    /**
     * Abstract method to Get the type of the parameters of the function
     * @param paramNum   the position of the parameters
     * @return    the type of the parameter
     */
    public OXMLSequenceType getArgType(int paramNum)
    {
        if(paramNum == 0)
            return OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
        else if (paramNum == 1)
            return OXMLSequenceType.TSTRING;
        else
            return null;
    }


    /**
     * Evaluate fs:min(*) function
     * @param curContext    the context of the function
     * @param input         the values to compare
     * @param arg2          the collation
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence input, OXMLSequence arg2) throws XQException
    {
        // The single item of arg2 names the collation used for the comparisons.
        return min(curContext, input, FNUtil.getCollator(FNUtil.getSingleItem(arg2).getString(), curContext.getDBCharSet()));
    }

    /**
     * Evaluate fs:min(*) function
     * @param curContext    the context of the function
     * @param input         the values to compare
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence input) throws XQException
    {
        // Without a collation argument, the context's default collation is used.
        return min(curContext, input, FNUtil.getCollator(curContext.getDefaultCollation(), curContext.getDBCharSet()));
    }

    /**
     * Reuses the scan in Max.compare with op 212, so NaN handling, untyped conversion and FORG0006
     * behave as they do for max. The cast needs the library's one-argument "max" entry to be a
     * Max. An empty input gives an empty sequence.
     */
    private OXMLSequence min(OXMLFunctionContext curContext, OXMLSequence input, OraCollator collator) throws XQException
    {
        // 212 makes the max comparison keep the smaller value
        OXMLItem min = ((Max)FNFunctionLibrary.getInstance().getFunction("max", 1)).compare(curContext, input, 212, collator);
        OXMLSequence res = curContext.createSequence();
        if (min != null)
        {
           OXMLItem item = curContext.createItem();
           item.copyItem(min);
           res.appendItem(item);
        }
        return res;
    }

    /**
     * Evaluate fs:min(*) function
     * @param curContext    the context of the function
     * @param input         the parameters of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence[] input) throws XQException
    {
        // The array length must equal the arity given at construction, otherwise FORT0001.
        if(input.length != numParams)
           throw new XQException("FORT0001");

        OXMLSequence res = null;
        switch(input.length)
        {
        case(1):
            res = invoke(curContext, input[0]);
            break;
        case(2):
            res = invoke(curContext, input[0], input[1]);
            break;
        }
        return res;
    }



}
