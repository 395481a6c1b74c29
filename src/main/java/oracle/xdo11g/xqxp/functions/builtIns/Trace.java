/*
 * Implements trace with two arguments, a value and a label string. The array form checks the count
 * and forwards to the two-argument form, which returns the first argument as it was passed.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Internal class to implement the 'trace' XQuery-builtin function.
 *
 */
class Trace extends OXMLFunction {

    public String getFunctionName() {
        return "trace";
    }
    
    public int getNumberArgs() {
        return 2;
    }
    
    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.ITEM_ZERO_OR_MORE;    
    }
    
    public OXMLSequenceType getArgType(int pos) {
        if (pos == 0) {
            return OXMLSequenceType.ITEM_ZERO_OR_MORE;
        }
        if (pos == 1) {
            return OXMLSequenceType.TSTRING;
        }
        return null;        
    }

    /**
     * The label in param2 is never read, and the same sequence object is returned rather than a
     * new one.
     */
    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence param1,
                               OXMLSequence param2) throws XQException {
        // the input is returned unchanged; no trace output is written
        return param1;
    }

    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence[] params)
            throws XQException {
        // Exactly two arguments are accepted; any other count fails with FORT0001.
        if (params.length != 2) {
            throw new XQException("FORT0001");    
        }
        return invoke(env, params[0], params[1]);
    }
}
