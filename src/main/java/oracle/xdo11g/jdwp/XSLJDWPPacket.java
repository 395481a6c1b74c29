/*
 * Describes one protocol packet: its id, its flags, and either a command set and command or, for a
 * reply, an error code, plus its data. Replies copy the command's id and set flag 0x80 so they can
 * be matched to the command they answer.
 */
package oracle.xdo11g.jdwp;

class XSLJDWPPacket {

  protected int id;
  protected short flags;

  // Command packet properties
  protected short cmdSet;
  protected short cmd;

  // Reply packet properties
  protected short errorCode;

  // Command Data
  protected byte[] data;

  XSLJDWPPacket(){
    id = uniqID();
    flags = 0; // Command;
    // Every new packet starts out sharing the same empty data array, not null.
    data = nullData;
  }
  private int uniqID(){
    return uniqueID++;
  }

  XSLJDWPPacket createReply(){
    XSLJDWPPacket pkt = new XSLJDWPPacket();
    pkt.id = id;
    pkt.flags = (short)0x80;  // Reply
    pkt.errorCode = 0;     // No Error
    return pkt;
  }
  XSLJDWPPacket createErrorReply( short errCode ){
    XSLJDWPPacket pkt = new XSLJDWPPacket();
    pkt.id = id;
    pkt.flags = (short)0x80;     // Reply
    pkt.errorCode = errCode;
    return pkt;
  }
  void setVMDeath(){
    isVMDeathEvent = true;
  }
  boolean isVMDeathEvent(){
    return isVMDeathEvent;
  }

  protected boolean isVMDeathEvent = false;
  /**
   * A counter shared by all packets, starting at 1. Every constructor call takes the next value,
   * including replies, whose id is then overwritten with the command's id.
   */
  static int uniqueID = 1;
  static final byte[] nullData = new byte[ 0 ];
}
