/*
 * Implements unordered as an identity on its single argument: the array form checks the count, and
 * the one-argument form returns the input sequence.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Internal class to implement the 'unordered' XQuery-builtin function.
 *
 */
class Unordered extends OXMLFunction {

    public String getFunctionName() {
        return "unordered";
    }
    
    public int getNumberArgs() {
        return 1;
    }
    
    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    }
    
    public OXMLSequenceType getArgType(int pos) {
        if (pos == 0) {
            return OXMLSequenceType.ITEM_ZERO_OR_MORE;
        }
        return null;        
    }
    
    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence param1)
        {

      // The items keep their input order, which unordered permits because it allows any order, and
      // the same sequence object is returned.
      return param1;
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
