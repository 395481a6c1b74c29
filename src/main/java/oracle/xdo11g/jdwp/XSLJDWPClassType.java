/*
 * Handles JDWP class-type commands; superclass is the only command supported, and every other
 * command gets error 99.
 */
package oracle.xdo11g.jdwp;

public class XSLJDWPClassType extends XSLJDWPCommandSet implements
        XSLJDWPConstants {
    XSLJDWPClassType() {
    }

    XSLJDWPPacket execute(XSLJDWPPacket c) {
        this.cmd = c;
        this.cmdStrm = new XSLJDWPPacketStream(this.cmd);
        XSLJDWPPacket e = null;

        switch (getCommand()) {
        case 1: // superclass
            e = superclassCmd();
            break;

        default:
            e = this.cmd.createErrorReply((short) 99);
        }

        return e;
    }

    XSLJDWPPacket superclassCmd() {
        // The class ID is read only to advance the stream, and every class reports superclass ID
        // 0.
        this.cmdStrm.readClassID();

        XSLJDWPPacketStream rplyStrm = new XSLJDWPPacketStream(this.cmd
                .createReply());

        rplyStrm.writeClassID(0);

        rplyStrm.close();
        return rplyStrm.packet();
    }
}
