package oracle.xdo11g.jdwp;

/**
 * Thread Start Event - Contains Specific Data from the Thread Start event
 */
public class XSLJDWPThreadStartEvent extends XSLJDWPEvent {
    public XSLJDWPThreadStartEvent(int reqID) {
        setEventKind((byte) 6);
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
        // Kind 6, JDWP THREAD_START, is followed by the request ID and thread ID 1, the only
        // thread the thread group lists.
        pStrm.writeByte(getEventKind());
        pStrm.writeInt(getRequestID());
        pStrm.writeThreadID (1);
        pStrm.close();

        return pStrm.packet();
    }


}
