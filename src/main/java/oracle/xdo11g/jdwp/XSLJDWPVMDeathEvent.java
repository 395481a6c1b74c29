/*
 * JDWP VM-death event (kind 99, request ID 0); its packet is flagged as VM death and carries the
 * kind and request ID.
 */
package oracle.xdo11g.jdwp;

public class XSLJDWPVMDeathEvent extends XSLJDWPEvent {

  XSLJDWPVMDeathEvent() {
    setEventKind((byte)99);
    requestID = 0;
  }

  XSLJDWPPacket generatePacket() {
    XSLJDWPPacketStream vmds = getPacketStream();
    vmds.setVMDeath();
    vmds.writeByte(getEventKind());
    vmds.writeInt(getRequestID());
    vmds.close();
    return vmds.packet();
  }

}
