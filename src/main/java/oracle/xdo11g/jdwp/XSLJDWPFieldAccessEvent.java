/*
 * Holds an event of kind 20 for a field at a location and writes it as one packet, deriving the
 * type ID and the tagged object ID from the location's class ID.
 */
package oracle.xdo11g.jdwp;

public class XSLJDWPFieldAccessEvent extends XSLJDWPEvent {

  byte refTypeTag= 1;
  int typeID;                           
  int fieldID;
  /**
   * Left at 0 by both constructors here.
   */
  long object;

  XSLJDWPFieldAccessEvent() {
    super();  
    this.setEventKind((byte) 20);
  }

  XSLJDWPFieldAccessEvent(XSLJDWPLocation location, int fieldID) {
    super();  
    this.setEventKind((byte) 20);
    this.location= location;
    // Reads the class ID, so this constructor needs a non-null location.
    this.typeID = location.getClassID();
    this.fieldID= fieldID;
  } 

  XSLJDWPLocation getLocation() {
    return this.location;
  }

  byte getRefTypeTag() {
    return this.refTypeTag;
  }

  int getTypeID() {
    return this.typeID;
  }

  int getFieldID() {
    return this.fieldID;
  }

  /**
   * With class ID 3 the result is 326417514496 + 3 = 326417514499; the object field is not
   * consulted here.
   */
  long getObject() {
    //the class ID tagged with 76 in the upper 32 bits.
    return ((long)76 << 32) + location.getClassID();
  }

  XSLJDWPPacket generatePacket() {
    XSLJDWPPacketStream pktStrm = this.getPacketStream();

    pktStrm.writeByte(this.getEventKind());
    pktStrm.writeInt(this.getRequestID());
    pktStrm.writeThreadID(this.getThreadID());
    pktStrm.writeLocation(this.getLocation());
    pktStrm.writeByte(this.getRefTypeTag());
    //typeID is a referenceTypeID and is currently the classID.
    pktStrm.writeReferenceTypeID(this.getTypeID());
    pktStrm.writeFieldID(this.getFieldID());
    pktStrm.writeTaggedObjectID(this.getObject());
    pktStrm.close();

    return pktStrm.packet();
  }
}
