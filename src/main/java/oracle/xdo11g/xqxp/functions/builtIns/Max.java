package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implementation of fs:max() function.
 *
 */
class Max extends OXMLFunction {

    /**
     * Arity this instance serves. invoke(OXMLSequence[]) rejects any other argument count with
     * FORT0001, and only counts 1 and 2 are dispatched.
     */
    private int numParams;

    Max(int num)
    {
        this.numParams = num;
    }

    /**
     * Abstract method to return its function name.
     * @return   its function name
     */
    public String       getFunctionName() { return "max"; }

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
     * Scans the sequence and keeps the extreme value selected by op
     * (212 keeps the smaller value, 214 the larger one). A NaN value
     * of primitive type 3 or 4 is returned at once.
     */
    OXMLItem compare(OXMLFunctionContext context, OXMLSequence seq, int op, OraCollator collator) throws XQException
    {
        // An empty sequence yields null, which each invoke method turns into an empty result
        // sequence.
        if(!seq.next())
            return null;
        OXMLItem max = seq.getItem();
        // Untyped atomic values are compared as doubles. The conversion is applied to a new item
        // created by the context.
        if(FNUtil.isUntypedAtomic(max))
        {
            OXMLItem newAtom = context.createItem();
            newAtom.copyItem(max);
            newAtom.convert(OXMLSequenceType.TDOUBLE);
            max = newAtom;
        }

        // A NaN first item is returned at once, so the remaining items are never read or compared.
        int t1 = max.getPrimitiveType();
        if((t1 == 4 || t1 == 3) &&
               Double.isNaN(max.getDouble()))
            return max;
        while(seq.next())
        {
            OXMLItem value = seq.getItem();
            if(FNUtil.isUntypedAtomic(value))
            {
                OXMLItem newAtom = context.createItem();
                newAtom.copyItem(value);
                newAtom.convert(OXMLSequenceType.TDOUBLE);
                value = newAtom;
            }
            // Any XQException raised while comparing this item is replaced by FORG0006. Conversion
            // of an untyped value above happens outside this block.
            try {
                t1 = value.getPrimitiveType();
                if((t1 == 4 || t1 == 3) &&
                       Double.isNaN(value.getDouble()))
                    return value;
                else
                    max = compareValue(value, max, op, collator);
            } catch( XQException e)
            {
                throw new XQException("FORG0006");
            }
        }
        return max;
    }

    /**
     * Returns either v2, the extreme kept so far, or v1, the new value. On a tie (ret 0), op 214
     * keeps v2, the earlier item, while op 212 takes v1, the later one. For example, with 5
     * followed by 5.0, max returns 5 and min returns 5.0.
     */
    private OXMLItem compareValue(OXMLItem v1, OXMLItem v2, int op, OraCollator collator) throws XQException
    {
        OXMLItem res = null;
        int ret = v1.compareValue(v2, collator);
        switch(op)
        {
        case 212:
          res = ret > 0 ? v2 : v1;
          break;

        case 214:
          res = ret > 0 ? v1: v2;
          break;
        }
        return res;
    }

    /**
     * Evaluate fs:max(*) function
     * @param curContext    the context of the function
     * @param arg1          the values to compare
     * @param arg2          the collation
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence arg1, OXMLSequence arg2) throws XQException
    {
        // The single item of arg2 names the collation that is passed to every comparison.
        OXMLItem max = compare(curContext, arg1, 214, FNUtil.getCollator(FNUtil.getSingleItem(arg2).getString(), curContext.getDBCharSet()));
        OXMLSequence res = curContext.createSequence();
        if (max != null)
        {
          OXMLItem item = curContext.createItem();
          item.copyItem(max);
          res.appendItem(item);
        }
        return res;
    }

    /**
     * Evaluate fs:max(*) function
     * @param curContext    the context of the function
     * @param input         the values to compare
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence input) throws XQException
    {
        // Without a collation argument, the context's default collation is used.
        OXMLItem max = compare(curContext, input, 214, FNUtil.getCollator(curContext.getDefaultCollation(), curContext.getDBCharSet()));
        OXMLSequence res = curContext.createSequence();
        if (max != null)
        {
          OXMLItem item = curContext.createItem();
          item.copyItem(max);
          res.appendItem(item);
        }
        return res;
    }


    /**
     * Evaluate fs:max(*) function
     * @param curContext    the context of the function
     * @param input         the parameters of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence[] input) throws XQException
    {
        // The array length must equal the arity given at construction.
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
