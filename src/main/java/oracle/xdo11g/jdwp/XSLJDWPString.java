package oracle.xdo11g.jdwp;

import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

/**
 * The String data maps the <code>String</code> into a field.
 *
 */
class XSLJDWPString implements XSLJDWPConstants {
    /**
     * <code>oracle.xdo11g.xqxp.datamodel.OXMLSequence</code> object
     *
     * @serial
 * 	   @see        oracle.xdo11g.xqxp.datamodel.OXMLSequence
     */
    private OXMLSequence stringXPathSeq;
    /**
     * String storage
     *
     * @serial
     */
    private String str;

    /**
     * getFields and generateValues both use these IDs, so a field ID from the debugger selects the
     * matching value.
     */
    static final int valueID = 1;
    static final int lengthID = 2;

    /**
     * <code>XSLJDWPString</code> constructor - initilize the <code>String</code> Object
     */
    XSLJDWPString(OXMLSequence stringXPathSeq) {
        this.stringXPathSeq = stringXPathSeq;
        this.str = XPathSequence.getStringValue (stringXPathSeq);
    }

    /**
     * Return the fields that make up this simple class.
     *
     * @return XSLJDWPConstants.field[]  Fields
     */
    static Field[] getFields() {
        Field fields[] = new Field[2];

        fields[0] = new Field(valueID, "value", "[C", 2);
        fields[1] = new Field(lengthID, "length", "I", 2);

        return fields;
    }

    /**
     * Generate data for each field.
     *
     * @return XSLJDWPPacketValue[]  Values
     */
    XSLJDWPPacketValue[] generateValues(XSLJDWPObjectReference objRef, int fields, int[] fldIDs) {
        XSLJDWPPacketValue values[] = new XSLJDWPPacketValue[fields];

        for (int i=0; i<fields; i++) {
            switch (fldIDs[i]) {
            case valueID:
                // value, char array ID
                Integer id = null;
                if (this.str == null) {
                    id = new Integer(0);
                } else {
                    id = objRef.generateUniqueCharArrayID(stringXPathSeq);
                }
                // A null string gets object ID 0 and length 0. Otherwise the char array ID comes
                // from the object reference table.
                values[i] = new XSLJDWPPacketValue ((byte) 91, id);
                break;

            case lengthID:
                Integer val = new Integer(this.str == null ? 0 : this.str.length());
                values[i] = new XSLJDWPPacketValue ((byte) 73,val);
                break;

            // Unknown field IDs leave a null entry; the array always has one entry per requested
            // field.
            default:
                break;
            }
        }

        return values;
    }

}
