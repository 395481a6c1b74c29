/*
 * Implements the XQuery sum over a sequence of atomic values, in a one-argument form and in a
 * two-argument form that supplies a value for empty input. Both typed invoke overloads call sum.
 * It copies the first item into a result item given by the caller and adds each later item into
 * it, converting untyped atomic values to double first. The item count that sum returns tells each
 * caller whether the input was empty, and so whether to return the accumulated item or the
 * fallback.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Internal class to implement the 'sum' XQuery-builtin function.
 *
 */
class Sum extends OXMLFunction {
    /**
     * Arity set at construction; it selects the return type and must match the length of the array
     * passed to the array form of invoke.
     */
    private int numParams;

    Sum(int numParams) {
        this.numParams = numParams;            
    }

    public String getFunctionName() {
        return "sum";    
    }
    
    public int getNumberArgs() {
        return numParams;    
    }
    
    public OXMLSequenceType getReturnType() {
        // With one argument an empty input still yields integer 0, so there is exactly one item;
        // with two arguments the fallback may itself be empty.
        if (numParams == 1) {
            return OXMLSequenceType.ANYATOMIC_ONE;
        }
        return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;    
    }
    
    public OXMLSequenceType getArgType(int pos) {
        if (pos == 0) {
            return OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
        }
        if (pos == 1) {
            return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
        }
        return null;        
    }
    
    /**
     * Returns 0 and leaves ret unchanged when in has no items; otherwise ret holds the running
     * total and the result is the number of items read, so inputs 1, 2, 3 give a count of 3.
     * Reading advances the cursor of in through next().
     */
    int sum(OXMLFunctionContext env, OXMLSequence in, OXMLItem ret) 
            throws XQException {
        int count = 0;
        if (!in.next()) {
            return 0;
        }
        OXMLItem item = in.getItem();
        ret.copyItem(item);
        if (FNUtil.isUntypedAtomic(item)) {
            ret.convert(OXMLSequenceType.TDOUBLE);    
        }  
        ++count;
        // One scratch item is reused for every untyped value, so each conversion overwrites the
        // previous one before it is added.
        OXMLItem temp = env.createItem();
        while (in.next()) {
            item = in.getItem();  
            ++count;
            if (FNUtil.isUntypedAtomic(item)) {
                temp.copyItem(item);
                temp.convert(OXMLSequenceType.TDOUBLE);
                item = temp;  
            }
            try {
                // operation code 200: addition, accumulated into ret
                item.arithmetic(ret, 200, ret);
            } catch (XQException e) {
                // A failed addition, such as one between incompatible types, is replaced by a new
                // FORG0006 error.
                throw new XQException("FORG0006");
            } 
        }
        return count;    
    }

    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence param1)
            throws XQException {
        OXMLSequence ret = env.createSequence();
        OXMLItem item = env.createItem();
        // A zero count means the input was empty, so a new integer 0 item is returned instead of
        // the untouched accumulator.
        if (sum(env, param1, item) == 0) {
            item = env.createItem();    
            item.setInt(OXMLSequenceType.TINTEGER, 0); 
            ret.appendItem(item);
        }
        else {
            ret.appendItem(item);    
        }
        return ret;
    }

    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence param1,
                               OXMLSequence param2) throws XQException {
        OXMLSequence ret = env.createSequence();
        OXMLItem item = env.createItem();
        if (sum(env, param1, item) == 0) {
            // On empty input the result comes from the second argument: its single item if there
            // is one, otherwise an empty sequence.
            item = FNUtil.getEmptyOrSingleItem(param2);    
            if (item != null) {
                ret.appendItem(item);    
            }
        }
        else {
            ret.appendItem(item);    
        }
        return ret;
    }

    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence[] params)
            throws XQException {
        // A length other than numParams is rejected; one element goes to the one-argument form and
        // any other accepted length to the two-argument form.
        if (params.length != numParams) {
            throw new XQException("FORT0001");    
        }
        if (params.length == 1) {
            return invoke(env, params[0]);
        }    
        return invoke(env, params[0], params[1]);
    }
}
