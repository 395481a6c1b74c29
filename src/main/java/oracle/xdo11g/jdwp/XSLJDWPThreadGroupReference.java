package oracle.xdo11g.jdwp;

/**
 * The Virtual Machine speaks with one ThreadGroup at a time.  It
 * represents the root of the ThreadGroup tree.
 *
 *
 * @see	      XSLJDWPCommandSet
 */
class XSLJDWPThreadGroupReference extends XSLJDWPCommandSet
        implements XSLJDWPConstants {

    /**
     * XSLJDWPCommand: Execute XSLJDWPCommand Class
     *
     * @return	    XSLJDWPPacket Reply data packet
     */
    @Override
    XSLJDWPPacket execute(XSLJDWPPacket cmd) {
        this.cmd = cmd;
        cmdStrm = new XSLJDWPPacketStream(this.cmd);
        XSLJDWPPacket retval = null;
        // Commands 1 Name, 2 Parent and 3 Children are handled. Anything else gets
        // NOT_IMPLEMENTED.
        switch (getCommand()) {
        case 1:
            retval = nameCmd();
            break;

        case 2:
            retval = parentCmd();
            break;

        case 3:
            retval = childrenCmd();
            break;

        default:
            retval = this.cmd.createErrorReply((short) 99);
            break;
        }

        return retval;
    }

    /**
     * XSLJDWPCommand: Name of the ThreadGroup
     *
     * @return	    XSLJDWPPacket XSLTGroup
     */
    XSLJDWPPacket nameCmd() {


        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        try {
            replyStrm.writeString("XSLTGroup");
        } catch (XSLJDWPException e) {
            return cmd.createErrorReply(e.errorCode());
        }
        replyStrm.close();

        return replyStrm.packet();
    }

    /**
     * XSLJDWPCommand: Name of the Parent ThreadGroup
     *
     * @return	    XSLJDWPPacket Reply data packet
     */
    XSLJDWPPacket parentCmd() {
        // This group is the root, so its parent is written as ID 0, the null group.
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());

        // write MirrorID
        replyStrm.writeThreadGroupID(0);
        replyStrm.close();

        return replyStrm.packet();
    }

    /**
     * XSLJDWPCommand: Children of the ThreadGroup
     * XSLTMain
     *
     * @return	    XSLJDWPPacket Reply data packet
     */
    XSLJDWPPacket childrenCmd() {
        // The group holds exactly one thread, ID 1, which is the ID the thread start and death
        // events carry. It has no child groups.
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());

        // write number of thread id (MirrorID)
        replyStrm.writeInt(1);

        // write MirrorID for ThreadID
        replyStrm.writeThreadID (1);

        // write number of child thread groups, and there is none to send
        replyStrm.writeInt (0);

        replyStrm.close();


        return replyStrm.packet();
    }
}
