/*
 * Implements zero-or-one, which passes through a sequence of at most one item and rejects longer
 * ones. The array form checks for a single argument and forwards to the typed form, which tests
 * the item count and returns the input sequence itself.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Internal class to implement the 'zero-or-one' XPath-builtin function.
 *
 */
class ZeroOrOne extends OXMLFunction {

    public String getFunctionName() {
        return "zero-or-one";
    }
    
    public int getNumberArgs() {
        return 1;
    }
    
    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.ITEM_ZERO_OR_ONE;    
    }
    
    /*
     *  Function         fn:zero-or-one($arg as item()*) as item()?    
     */
    public OXMLSequenceType getArgType(int pos) {
        if (pos == 0) {
            return OXMLSequenceType.ITEM_ZERO_OR_MORE;
        }
        return null;        
    }
    
    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence param1)
            throws XQException {
        // A count of 0 or 1 returns param1 unchanged, while 2 or more items fail with FORG0003, so
        // a three-item input raises the error.
        int count = param1.getItemOccurrence();
        if (count == 0 || count == 1) {
            return param1;
        }
        throw new XQException("FORG0003");    
    }    
    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence[] params)
            throws XQException {
        // Only a one-element array is accepted; other lengths fail with FORT0001.
        if (params.length != 1) {
            throw new XQException("FORT0001");    
        }
        return invoke(env, params[0]);
    }
}
