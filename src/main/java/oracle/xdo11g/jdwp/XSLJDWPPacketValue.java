package oracle.xdo11g.jdwp;

import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

/**
 * a class representing a arbitrary valued object with a corresponding 
 * type.  
 */

class XSLJDWPPacketValue {

    /* Class used to wrap up a type and a value
     */

    // Attributes --------------------------------------------------------------------------------------------------------

    byte type;              /**
                             * A representation of the type of the objects value.  
                             */
    
    Object value;           /**
                             * A value of a type, i.e. a double valued numerical object, or a String valued object
                             */
    
    OXMLSequence  ctx_stk_dat;

    // Constructors ------------------------------------------------------------------------------------------------------

    XSLJDWPPacketValue(byte type, Object value) {
        // type is a JDWP tag byte. When written, value must suit it: null or an Integer object ID
        // for object tags, the matching wrapper for primitive tags; otherwise XSLJDWPPacketStream
        // throws.
        this.type = type;
        this.value = value;
    }

    // Object Methods / Relationships ------------------------------------------------------------------------------------
    // Method name: getType()
    // param: None
    // return: byte representing tag value according to JDWP specification
    // functionality: None

    byte getType() { return type; }
    
    // Method name: getValue()
    // param: None
    // return: Object representing a value
    // functionality: None

    Object getValue() { return value; }

    // Method name: setValue(Object)
    // param: val, some arbitrary object being written out as a value for this
    //        type.  
    // return: None
    // functionality: None

    void setValue(Object val) { this.value = val; }

    /**
     * ctx_stk_dat is carried alongside the value but is never written to a packet by
     * XSLJDWPPacketStream.
     */
    OXMLSequence getData() { return ctx_stk_dat; }
    
    void setData(OXMLSequence dat) { this.ctx_stk_dat = dat; }
    
}
