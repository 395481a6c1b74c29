/*
 * Breakpoint event of kind 2 that writes its kind, request ID, thread ID and location, in that
 * order, into an event packet stream.
 */
package oracle.xdo11g.jdwp;

public class XSLJDWPBreakpointEvent extends XSLJDWPEvent
{
    XSLJDWPBreakpointEvent(){
        setEventKind((byte) 2); // breakpoint
    }

    /**
     * Stores the location that appendPacketStream writes last.
     */
    XSLJDWPBreakpointEvent(XSLJDWPLocation location){
        setEventKind((byte) 2); // breakpoint
        this.location = location;
    }

    void appendPacketStream(XSLJDWPPacketStream stream) {
        // EventKind
        stream.writeByte(getEventKind());
        // RequestID
        stream.writeInt(getRequestID());
        // ThreadID
        stream.writeThreadID(getThreadID());
        // Location
        stream.writeLocation(getLocation());
    }
}
