/*
 * JDWP VM-start event (kind 90, request ID 0) whose packet carries the kind, the request ID and
 * the thread ID.
 */
package oracle.xdo11g.jdwp;

public class XSLJDWPVMStartEvent extends XSLJDWPEvent {

  XSLJDWPVMStartEvent() {
    setEventKind((byte)90);
    setRequestID(0);
  }

  XSLJDWPPacket generatePacket() {
    XSLJDWPPacketStream vmss = getPacketStream();
    vmss.writeByte(getEventKind());
    vmss.writeInt(getRequestID());
    vmss.writeThreadID(getThreadID());
    vmss.close();
    return vmss.packet();
  }

}
