package oracle.xdo11g.jdwp;

/**
 * Field modification event, kind 21: the field access event's data followed by the value to be
 * set. A location must be non-null, as for the parent.
 */
public class XSLJDWPFieldModificationEvent extends XSLJDWPFieldAccessEvent {
  XSLJDWPPacketValue valueToBe;

  XSLJDWPFieldModificationEvent() {
    super();  
    this.setEventKind((byte) 21);
  }

  XSLJDWPFieldModificationEvent(XSLJDWPLocation location){
    super(location, 0);
    this.setEventKind((byte) 21);
  }

  XSLJDWPFieldModificationEvent(int fieldID){
    this.fieldID = fieldID;
    this.setEventKind((byte) 21);
  }

  XSLJDWPFieldModificationEvent(XSLJDWPLocation location, int fieldID){
    super(location, fieldID);
    this.setEventKind((byte) 21); 
  }

  XSLJDWPFieldModificationEvent(XSLJDWPLocation location, int fieldID, 
	byte refTypeTag, int typeID, long object){
    super(location, fieldID);
    this.refTypeTag = refTypeTag;
    this.typeID = typeID;
    this.object = object;
    this.setEventKind((byte) 21); 
  }

  void setValueToBe(XSLJDWPPacketValue value) {
    this.valueToBe = value;
  }

  /**
   * Writes kind, request, thread and location, the parent's field data, then the value to be set.
   */
  XSLJDWPPacket generatePacket() {
    XSLJDWPPacketStream pktStrm = this.getPacketStream();

    pktStrm.writeByte(this.getEventKind());
    pktStrm.writeInt(this.getRequestID());
    pktStrm.writeThreadID(this.getThreadID());
    pktStrm.writeLocation(this.getLocation());
    pktStrm.writeByte(this.getRefTypeTag());
    pktStrm.writeReferenceTypeID(this.getTypeID());
    pktStrm.writeFieldID(this.getFieldID());
    // an object given to the constructor, else the parent's object from the location
    pktStrm.writeTaggedObjectID(this.object != 0 ? this.object : this.getObject());
    try {
      pktStrm.writeValue(this.valueToBe);
    } catch (XSLJDWPException e) {
      throw new IllegalStateException(e.getMessage());
    }
    pktStrm.close();

    return pktStrm.packet();
  }
}
