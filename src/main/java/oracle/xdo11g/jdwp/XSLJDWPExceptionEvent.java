/*
 * Holds an event of kind 4 with an exception object ID and a catch location, both given only
 * through the four-argument constructor, and writes them as one packet.
 */
package oracle.xdo11g.jdwp;

public class XSLJDWPExceptionEvent extends XSLJDWPEvent {
  long   exception;
  XSLJDWPLocation  catchLocation;

  XSLJDWPExceptionEvent() {
    super();
    this.setEventKind((byte) 4);
  }

  XSLJDWPExceptionEvent(int requestID, int threadID) {
    super();
    this.setEventKind((byte) 4);
    this.requestID = requestID;
    this.threadID = threadID;
  }

  XSLJDWPExceptionEvent(XSLJDWPLocation location) {
    super();
    this.setEventKind((byte) 4);
    this.location = location;
  }

  XSLJDWPExceptionEvent(XSLJDWPLocation location, long exception, XSLJDWPLocation catchLocation) {
    super();
    this.setEventKind((byte) 4);
    this.location = location;
    this.exception = exception;
    this.catchLocation = catchLocation;
  }

  long getException() {
    return this.exception;
  }

  //Not used. Mock method. This can be set only through constructor.
  void setException(long exception) {}

  //Not used. Mock method. This can be set only through constructor.
  void setCatchLocation(XSLJDWPLocation location) {
  }

  /**
   * Writes kind, request ID, thread ID, throw location, the tagged exception ID and the catch
   * location in that order, then closes the stream and returns its packet; with other constructors
   * the exception is 0 and the catch location null.
   */
  XSLJDWPPacket generatePacket() {
    XSLJDWPPacketStream pktStrm = this.getPacketStream();

    pktStrm.writeByte(this.getEventKind());
    pktStrm.writeInt(this.getRequestID());
    pktStrm.writeThreadID(this.getThreadID());
    pktStrm.writeLocation(this.getLocation());
    pktStrm.writeTaggedObjectID(this.getException());
    pktStrm.writeLocation(this.catchLocation);
    pktStrm.close();

    return pktStrm.packet();
  }
}
