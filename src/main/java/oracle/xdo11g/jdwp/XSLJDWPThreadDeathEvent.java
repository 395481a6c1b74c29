package oracle.xdo11g.jdwp;

/**
 * Thread End Event - Contains Specific Data from the Thread Death event
 */
public class XSLJDWPThreadDeathEvent extends XSLJDWPEvent {
    public XSLJDWPThreadDeathEvent(int reqID) {
        setEventKind((byte) 7);
        setRequestID(reqID);
    }

    /**
     * XSLJDWPCommand: Generate the event packet.
     *
     * @return	       XSLJDWPPacket Event_Composite
     */
    @Override
    XSLJDWPPacket generatePacket() {
        XSLJDWPPacketStream pStrm = getPacketStream();
        // Kind 7, JDWP THREAD_DEATH, is followed by the request ID and thread ID 1, the only
        // thread the thread group lists.
        pStrm.writeByte(getEventKind());
        pStrm.writeInt (getRequestID());
        pStrm.writeThreadID (1);
        pStrm.close();

        return pStrm.packet();
    }


}
