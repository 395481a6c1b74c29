package oracle.xdo11g.jdwp;

/**
 * Field modification event, kind 21. Only the no-argument constructor reaches the parent's
 * constructor with setup; the others ignore their arguments, leaving location and fieldID at
 * defaults.
 */
public class XSLJDWPFieldModificationEvent extends XSLJDWPFieldAccessEvent {
  XSLJDWPPacketValue valueToBe;

  XSLJDWPFieldModificationEvent() {
    super();  
    this.setEventKind((byte) 21);
  }

  XSLJDWPFieldModificationEvent(XSLJDWPLocation location){
    this.setEventKind((byte) 21);
  }

  XSLJDWPFieldModificationEvent(int fieldID){
    this.setEventKind((byte) 21);
  }

  XSLJDWPFieldModificationEvent(XSLJDWPLocation location, int fieldID){
    this.setEventKind((byte) 21); 
  }

  XSLJDWPFieldModificationEvent(XSLJDWPLocation location, int fieldID, 
	byte refTypeTag, int typeID, long object){
    this.setEventKind((byte) 21); 
  }

  void setValueToBe(XSLJDWPPacketValue value) {
  }

  /**
   * Writes just kind, request, thread and location, without the parent's field data.
   */
  XSLJDWPPacket generatePacket() {
    XSLJDWPPacketStream pktStrm = this.getPacketStream();

    pktStrm.writeByte(this.getEventKind());
    pktStrm.writeInt(this.getRequestID());
    pktStrm.writeThreadID(this.getThreadID());
    pktStrm.writeLocation(this.getLocation());
    pktStrm.close();

    return pktStrm.packet();
  }
}
