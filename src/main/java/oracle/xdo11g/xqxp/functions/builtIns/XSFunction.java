/*
 * A one-argument constructor function that converts an optional atomic argument to the type it was
 * built with. XSFunctionLibrary creates one for each lookup, pairing the requested name with the
 * type found for it. An empty argument gives an empty result; otherwise the value is copied into a
 * new item, and that new item is converted and returned.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class XSFunction extends OXMLFunction {
    /**
     * The name the function was requested under, returned as is by getFunctionName.
     */
    private String funcName;
    /**
     * Target type of the conversion, and the basis from which the declared return type is derived.
     */
    private OXMLSequenceType type;

    XSFunction (String funcName, OXMLSequenceType type) {
        this.funcName = funcName;    
        this.type = type;
    }

    public String getFunctionName() {
        return funcName;
    }
    
    public int getNumberArgs() {
        return 1;
    }
    
    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.createSequenceType(type, 2);
    }
    
    public OXMLSequenceType getArgType(int pos) {
        if (pos == 0) {
            return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
        }
        return null;        
    }
    
    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence param1)
            throws XQException {
        OXMLSequence ret = env.createSequence();
        // The argument may be empty or hold one item; an empty argument returns the empty sequence
        // created above.
        OXMLItem item = FNUtil.getEmptyOrSingleItem(param1);
        if (item == null) {
            return ret;    
        }
        else {
            OXMLItem itemValue = env.createItem();
            // The conversion runs on a fresh copy, not on the argument item itself, and any
            // conversion error comes from convert.
            itemValue.copyItem(item);
            itemValue.convert(type);  
            ret.appendItem(itemValue);    
            return ret;
        }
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
