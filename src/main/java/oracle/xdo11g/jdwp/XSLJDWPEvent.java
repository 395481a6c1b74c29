package oracle.xdo11g.jdwp;

/**
 * Base of the events sent to the debugger. Every event is written into a
 * JDWP Event Composite command packet (command set 64, command 100); the
 * composite header (suspend policy, event count) is written by
 * XSLJDWPEvents into the stream of the group's last event before the events
 * themselves, so the stream is made once and then kept.
 *
 * @see XSLJDWPEvents
 */
public abstract class XSLJDWPEvent
{
    byte eventKind;
    int requestID;
    int threadID = 1;  // the only thread, XSLTMain
    XSLJDWPLocation location;
    /**
     * Made once and kept, because XSLJDWPEvents writes the composite header into it before the
     * events.
     */
    XSLJDWPPacketStream packetStream;

    void setEventKind(byte eventKind) {
        this.eventKind = eventKind;
    }

    byte getEventKind() {
        return eventKind;
    }

    void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    int getRequestID() {
        return requestID;
    }

    void setThreadID(int threadID) {
        this.threadID = threadID;
    }

    int getThreadID() {
        return threadID;
    }

    XSLJDWPLocation getLocation() {
        return location;
    }

    /**
     * The stream of this event's Event Composite packet, made on first use.
     */
    XSLJDWPPacketStream getPacketStream() {
        // Later calls return the same stream, so a header written earlier is kept.
        if (packetStream == null) {
            XSLJDWPPacket pkt = new XSLJDWPPacket();
            pkt.cmdSet = 64;  // Event
            pkt.cmd = 100;    // Composite
            packetStream = new XSLJDWPPacketStream(pkt);
        }
        return packetStream;
    }

    /**
     * Writes this event: kind, request ID, thread and, when set, location.
     */
    void appendPacketStream(XSLJDWPPacketStream stream) {
        stream.writeByte(getEventKind());
        stream.writeInt(getRequestID());
        stream.writeThreadID(getThreadID());
        // Events with no location write nothing more.
        if (getLocation() != null)
            stream.writeLocation(getLocation());
    }

    /**
     * Sends this event alone, after the header already in its stream.
     */
    XSLJDWPPacket generatePacket() {
        XSLJDWPPacketStream stream = getPacketStream();
        appendPacketStream(stream);
        stream.close();
        return stream.packet();
    }
}
