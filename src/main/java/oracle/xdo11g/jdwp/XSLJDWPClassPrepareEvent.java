package oracle.xdo11g.jdwp;

import oracle.xdo11g.xslt.XSLStylesheet;

/**
 * Class prepare event of kind 8 for one stylesheet class, identified by its URL.
 */
public class XSLJDWPClassPrepareEvent extends XSLJDWPEvent
{
    XSLStylesheet xsl = null;
    String signature = null;
    String classURL = null;

    /**
     * Constructor that sets the event as CLASS_PREPARE.
     *
     */
    public XSLJDWPClassPrepareEvent(XSLStylesheet xsl, int requestID, String signature, String classURL)
    {
        setEventKind((byte) 8);
        setRequestID(requestID);
        this.xsl = xsl;
        this.classURL = classURL;
        this.signature = signature;
    }

    XSLStylesheet getStylesheet()
    {
        return xsl;
    }

    /**
    * Generates the event data
    * @return            the data to be set in the
    *                    packet as XSLJDWPPacket.
    */
    XSLJDWPPacket generatePacket() {

        XSLJDWPPacketStream packetStream = getPacketStream();

	    packetStream.writeByte(getEventKind()); // Event Kind

	    packetStream.writeInt(getRequestID()); // RequestID

	    // Always reports thread 1.
	    packetStream.writeThreadID(1); // Thread ID

	    // Ref Type
	    packetStream.writeByte((byte)1); // Ref Type tag
	    packetStream.writeReferenceTypeID(xsl.
                getJDWPVirtualMachine().getClassID(classURL));

	    // Signature
	    try
	    {
	        packetStream.writeString(signature);
	    }
	    catch(XSLJDWPException x)
	    {
	        // A failed signature write returns an error reply instead of the event packet.
	        return packetStream.packet().createErrorReply(x.errorCode());
	    }

	    // Class Status
        packetStream.writeInt(xsl.getClassStatus());

        packetStream.close();
        return packetStream.packet();
    }
}
