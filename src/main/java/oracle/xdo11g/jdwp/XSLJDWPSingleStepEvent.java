/*
 * Represents a single-step event of kind 1 and appends it to an outgoing packet stream as a kind
 * byte, request ID, thread ID and location.
 */
package oracle.xdo11g.jdwp;

public class XSLJDWPSingleStepEvent extends XSLJDWPEvent
{
  // Constructors ------------------------------------------------------------------------------------------------------
  // A single step event, optionally with its request ID and location.
  
  XSLJDWPSingleStepEvent()
  {
  	setEventKind((byte) 1);
  }
  XSLJDWPSingleStepEvent( int reqID,XSLJDWPLocation loc )
  {
    setEventKind((byte) 1);
    requestID = reqID;
    location = loc;
  }
  
  @Override
  XSLJDWPLocation getLocation()
  {
    return location;
  }
  
  @Override
  void appendPacketStream(XSLJDWPPacketStream outCmdStream)
  {
  	  outCmdStream.writeByte( getEventKind());
  	  outCmdStream.writeInt(getRequestID());
  	  outCmdStream.writeThreadID(getThreadID());
  	  // The location must be non-null here, because writeLocation reads its type, class, method
  	  // and index.
  	  outCmdStream.writeLocation(getLocation());
  }
}
