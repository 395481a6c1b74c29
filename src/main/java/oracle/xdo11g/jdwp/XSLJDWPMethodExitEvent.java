package oracle.xdo11g.jdwp;

/**
 * Method exit event, kind 41. Laid out the same as entry, so both can be mixed in one composite
 * packet.
 */
public class XSLJDWPMethodExitEvent extends XSLJDWPEvent {
  XSLJDWPMethodExitEvent() {
    super();  
    this.setEventKind((byte) 41);
  }

  XSLJDWPMethodExitEvent(int requestID, int threadID) {
    super();  
    this.setEventKind((byte) 41);
    this.requestID = requestID;
    this.threadID = threadID;
  }

  XSLJDWPMethodExitEvent(XSLJDWPLocation location) {
    super();  
    this.setEventKind((byte) 41);
    this.location= location;
  }

  XSLJDWPMethodExitEvent(int requestID, int threadID, XSLJDWPLocation loc) {
    super();  
    this.setEventKind((byte) 41);
    this.requestID = requestID;
    this.threadID = threadID;
    this.location= loc;
  }

  //Multiple events are generated in one packet stream. So
  //provide a way for appendPacketStream to append each one into
  //one outstream.  
  void appendPacketStream(XSLJDWPPacketStream pktStrm) {
    pktStrm.writeByte(this.getEventKind());
    pktStrm.writeInt(this.getRequestID());
    pktStrm.writeThreadID(this.getThreadID());
    pktStrm.writeLocation(this.getLocation());
  }
}
