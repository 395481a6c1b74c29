/*
 * Implements upper-case for an optional string argument, producing exactly one string item: the
 * upper-cased value, or an empty string when the argument is empty. The array form checks that
 * there is one argument and forwards to the typed form.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.Locale;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Internal class to implement the 'upper-case' XQuery-builtin function.
 *
 */
class UpperCase extends OXMLFunction {
    
    public String getFunctionName() {
        return "upper-case";
    }
    
    public int getNumberArgs() {
        return 1;
    }
    
    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.TSTRING;
    }
    
    public OXMLSequenceType getArgType(int pos) {
        if (pos == 0) {
            return OXMLSequenceType.TSTRING_ZERO_OR_ONE;  
        }
        return null;        
    }
    
    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence param1)
            throws XQException {         
        // A null result means the argument was empty; it maps to the empty string, so the result
        // is never an empty sequence.
        OXMLItem item = FNUtil.getEmptyOrSingleItem(param1);
        String value;
        value = null;
        if (item == null) {
            value = "";
        }
        else {        
            // The root locale avoids locale-specific casing, and the result can be longer than the
            // input, as "ß" becomes "SS".
            value = item.getString().toUpperCase(Locale.ROOT);
        }
        
        // A new item holds the result, so the argument item is left untouched.
        OXMLSequence ret = env.createSequence();
        item = env.createItem();
        item.setString(OXMLSequenceType.TSTRING, value);
        ret.appendItem(item);
        return ret;                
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
