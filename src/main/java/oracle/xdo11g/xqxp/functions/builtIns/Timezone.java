package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.TimeZone;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Internal class to implement the 'implicit-timezone' XQuery-builtin function.
 *
 */
class Timezone extends OXMLFunction {

    public String getFunctionName() {
        return "implicit-timezone";
    }
    
    public int getNumberArgs() {
        return 0;
    }
    
    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.getConstantType(2, 21);    
    }
    
    public OXMLSequenceType getArgType(int pos) {
       return null;
    }

    // fn:implicit-timezone() as xs:dayTimeDuration
    // Returns the value of the implicit timezone property from the dynamic context.
    public OXMLSequence invoke(OXMLFunctionContext env)
            throws XQException {
        // the implicit timezone may be unset; the result is then the empty sequence
        TimeZone timezone = env.getImplicitTimezone();
        OXMLSequence ret = env.createSequence();
        if (timezone != null) {
            OXMLItem time = env.createItem();
            // The raw offset is in milliseconds and ignores daylight saving; the duration is in
            // seconds, so a +05:30 zone gives 19800.
            time.setDuration(OXMLSequenceType.TDTDURATION, 0, timezone.getRawOffset() / 1000);              
            ret.appendItem(time);  
        }
        return ret; 
    }

    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence[] params)
            throws XQException {
        // A null array is accepted as a call with no arguments.
        if (params != null && params.length != 0) {
            throw new XQException("FORT0001");    
        }
        return invoke(env);
    }
}
