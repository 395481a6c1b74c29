package oracle.xdo11g.jdwp;

import java.util.Hashtable;

/**
 * The StringReference Command Set reads and writes packet streams for
 * the StringReference Class.  Its main purpose is to return the
 * String value of an object ID.
 *
 */

class XSLJDWPStringReference extends XSLJDWPCommandSet
        implements XSLJDWPConstants {

    /**
     * Hashtable for converting String ids to strings (the Objects).
     *
     * @serial
     */
    Hashtable ids2strings;

    /**
     * Set up variables for use in this class.
     */
    XSLJDWPStringReference(XSLJDWPObjectReference objRef) {
        // Shares the object reference ID table, so a string ID handed out by ObjectReference
        // resolves here.
        ids2strings = objRef.getIds2Objs();
    }

    /**
     * Execute Commands given from the command set through the packet
     * in the parameter to get an accurate return value that will fit
     * in the packet.
     *
     * @return XSLJDWPPacket Reply data packet
     */
    @Override
    XSLJDWPPacket execute(XSLJDWPPacket cmd) {
        this.cmd = cmd;
        cmdStrm = new XSLJDWPPacketStream(this.cmd);
        XSLJDWPPacket retval = null;
        switch (getCommand()) {
        // Command 1 is StringReference Value, the only command supported.
        case 1:
            retval = valueCmd();
            break;

        default:
            retval = this.cmd.createErrorReply((short) 99);
            break;
        }

        return retval;
    }

    /**
     * XSLJDWPCommand: value, Object ID 1
     *
     * @return XSLJDWPPacket       This data packet
     */
    XSLJDWPPacket valueCmd() {
        int stringID = cmdStrm.readObjectID();

        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        try {
            String outString = getString (stringID);
            if (outString != null) {
                replyStrm.writeString (outString);
            } else {
                // When getString gives null, the reply holds an empty string instead of an error.
                replyStrm.writeString ("");
            }
        } catch (XSLJDWPException e) {
            return cmd.createErrorReply (e.errorCode());
        }

        replyStrm.close();
        return replyStrm.packet();
    }

    String getString (int stringID) {
        // The table is keyed by Integer, so the int ID is boxed before lookup.
        return (XSLJDWPUtil.toString (ids2strings.get(new Integer(stringID))));
    }

}
