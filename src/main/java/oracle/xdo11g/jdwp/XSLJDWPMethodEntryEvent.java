package oracle.xdo11g.jdwp;

/**
 * Method entry event, kind 40.
 */
class XSLJDWPMethodEntryEvent extends XSLJDWPEvent {
  XSLJDWPMethodEntryEvent() {
    super();
    this.setEventKind((byte) 40);
  }

  //This doesn't need a request ID.
  XSLJDWPMethodEntryEvent(XSLJDWPLocation loc) {
    super();
    this.setEventKind((byte) 40);
    this.location= loc;
  }

  XSLJDWPMethodEntryEvent(int requestID, int threadID, XSLJDWPLocation loc) {
    super();
    this.setEventKind((byte) 40);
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
