/*
 * Implements the zero-argument true function, which builds a new one-item sequence holding boolean
 * true on each call.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Internal class to implement the 'true' XQuery-builtin function.
 *
 */
class True extends OXMLFunction {

    public String getFunctionName() {
        return "true";
    }
    
    public int getNumberArgs() {
        return 0;        
    }
    
    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.TBOOLEAN;    
    }
    
    public OXMLSequenceType getArgType(int pos) {
        return null;
    }

    /**
     * A new item and a new sequence are created on every call rather than shared between calls.
     */
    public OXMLSequence invoke(OXMLFunctionContext env) throws XQException {
        OXMLItem item = env.createItem();
        item.setBoolean(OXMLSequenceType.TBOOLEAN, true);
        
        OXMLSequence ret = env.createSequence();
        ret.appendItem(item);
        return ret;    
    }

    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence[] params)
            throws XQException {
        // A null array is accepted like an empty one, and any non-empty array fails with FORT0001
        // before an item is built.
        if (params != null && params.length != 0) {
            throw new XQException("FORT0001");
        }
        return invoke(env);
    }
}
