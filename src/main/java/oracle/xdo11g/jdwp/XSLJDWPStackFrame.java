package oracle.xdo11g.jdwp;

import java.util.LinkedList;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

/**
 * The StackFrame, or Frame, class implements a StackFrame as read and
 * written directly from a packet stream.  These commands allow
 * manipulation of the frame defined by thread and frameID.
 *
 *
 * @see	      XSLJDWPThreadReference
 */
public class XSLJDWPStackFrame extends XSLJDWPCommandSet
        implements XSLJDWPConstants {

    /**
     * XSLTContext is  defined and made available to
     * this class
     *
     * @serial
     */
    XSLTContext context;

    /**
     * Tell the Object to execute a command sent by Server to
     * this Class. If the command is not part of this command
     * set, return an error packet.
     *
     * @return XSLJDWPPacket Reply data packet
     */
    @Override
    XSLJDWPPacket execute(XSLJDWPPacket cmd) {
        this.cmd = cmd;
        cmdStrm = new XSLJDWPPacketStream(this.cmd);
        XSLJDWPPacket retval = null;
        // Command 1 is GetValues and 2 is SetValues of the JDWP StackFrame set. Any other command
        // gets NOT_IMPLEMENTED.
        switch (getCommand()) {
        case 1:
            retval = getValuesCmd();
            break;

        case 2:
            retval = setValuesCmd();
            break;

        default :
            retval = this.cmd.createErrorReply((short) 99);
            break;
        }

        return retval;
    }

    /**
     * XSLJDWPCommand: SetValues Object ID 2 The frame Class set only
     * adjusts certain Stack Frame Variables which are allowable by the
     * server to be changed.
     *
     * @see		XSLJDWPPacket
     */
    XSLJDWPPacket setValuesCmd() {
        // Fields are read in wire order: thread, frame, slot count. setValuesData then reads each
        // slot's ID, tag and value from the same stream.
        int threadID = cmdStrm.readThreadID();
        int frameID = cmdStrm.readFrameID();
        int slots = cmdStrm.readInt();

        try {
            setValuesData(threadID, frameID, slots);
        } catch (XSLJDWPException e) {
            return cmd.createErrorReply(e.errorCode());
        }
        return cmd.createReply();
    }

    /**
     * XSLJDWPCommand: GetValues. Reads the thread, frame and requested
     * slots and replies with the values of those slots.
     *
     * @return XSLJDWPPacket       Reply data packet
     */
    XSLJDWPPacket getValuesCmd() {
        int threadID = cmdStrm.readThreadID();
        int frameID  = cmdStrm.readFrameID();
        int slots    = cmdStrm.readInt();


        int[]  slotIDs    = new int [slots];
        byte[] fieldTypes = new byte[slots];

        // Each slot entry is a 4-byte slot ID followed by a 1-byte tag.
        for (int i=0; i<slots; i++) {
            slotIDs[i]    = cmdStrm.readInt();
            fieldTypes[i] = cmdStrm.readByte();
        }

        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        try {

            // Frame IDs are 1-based positions in getFrameValues(), so valid IDs run from 1 to its
            // size. Anything else gets error 30, JDWP INVALID_FRAMEID.
            if (frameID > jdwpvm.xsl.getFrameValues().size() || frameID <=0)
                throw(new oracle.xdo11g.jdwp.XSLJDWPException ((short) 30));

            XSLJDWPPacketValue[] values  =
                generateGetValuesData(threadID, frameID, slots, slotIDs, fieldTypes);



            int len = values.length;

            replyStrm.writeInt(len);
            // With no values, the count 0 is the whole reply and no object IDs need generating.
            if (len == 0) {
                replyStrm.close();
                return replyStrm.packet();
            }


            // IDs are assigned before writing so that object-valued slots can be written as object
            // references.
            jdwpvm.xsl.getJDWPObjectReference().generateIDs(values);

            for (int i=0; i<len; i++) {
                replyStrm.writeValue (values[i]);
            }
        } catch (XSLJDWPException e) {
            return cmd.createErrorReply (e.errorCode());
        }

        replyStrm.close();
        return replyStrm.packet();
    }


    /**
     * Set the Context so that the stack can get the information in it.
     */
    public void setXSLTContext(XSLTContext xsl) {
        this.context = xsl;
    }

    /**
     * Without a context, position and size read as -1 and the node as null.
     */
    private Integer getContextPosData() throws XSLException {

        Integer pos = null;
        if (context == null) {
            pos = new Integer (-1);
        } else {
            pos = new Integer (context.getContextPosition());
        }
        return pos;
    }

    private void setContextPosData(int pos) {
        // With no context set this throws NullPointerException, which the socket reader turns into
        // an INTERNAL reply.
        context.setContextPosition(pos);
    }

    private Integer getContextSizeData() throws XSLException {

        Integer size = null;
        if (context == null) {
            size = new Integer (-1);
        } else {
            size = new Integer (context.getContextSize());
        }
        return size;
    }

    private void setContextSizeData(int size) {
        context.setContextSize(size);
    }

    private XMLNode getContextNodeData() throws XSLException {

        if (context == null)
            return null;

        return context.getJDWPContextNode();
    }

    /**
     * Sets one or more new values in the specified thread and frame.
     * For each slot the stream holds the slotID, a tag byte and the value.
     *
     * @param threadID The thread in which to set the variable.
     * @param frameID The instance of the method in which to set the variable.
     * @param slots slots of data
     */
    private void setValuesData (int threadID, int frameID, int slots)
    throws XSLJDWPException {


        // Frame IDs are 1-based, so frame 1 is entry 0.
        LinkedList values = (LinkedList) jdwpvm.xsl.getFrameValues().get(frameID-1);

        int preslot = -1;
        for (int i=0; i<slots; i++) {

            // socket read slotID, value
            int        slotIn  = cmdStrm.readInt();
            byte       fieldtype     = 0;


            // Slot 0 is the context position, 1 the context size and 2 the context node. Slots
            // from 3 up are the frame's values, so slot 3 is entry 0 of the list.
            if (slotIn == 0) {
                fieldtype = cmdStrm.readByte();
                setContextPosData(cmdStrm.readInt());
            } else if (slotIn == 1) {
                fieldtype = cmdStrm.readByte();
                setContextSizeData(cmdStrm.readInt());
            } else if (slotIn == 2) {
                // the context node cannot be set; consume its tag and object ID
                fieldtype = cmdStrm.readByte();
                cmdStrm.readThreadID();
            } else {

                OXMLSequence seq = (OXMLSequence) values.get(slotIn-3);
                fieldtype = cmdStrm.readByte();

                switch (fieldtype) {
                // Only tag 68, which carries a double, and tag 90, which carries a boolean, change
                // the sequence.
                case 68:
                    double dval = cmdStrm.readDouble();
                    if (slotIn != preslot) {
                        XPathSequence.setNumberValue(seq, dval);
                    }
                    break;
                case 90:
                    boolean bval = cmdStrm.readBoolean();
                    if (slotIn != preslot) {
                        XPathSequence.setBooleanValue(seq, bval);
                    }
                    break;
                // The value must still be consumed so the next slot is read from the right offset.
                default:
                    // the other tags of these slots ('L', '[', 's') carry an object ID
                    cmdStrm.readObjectID();
                    break;
                }
            }


        }
    }

    /**
     * GetValues:  Get one or more values from a specified thread and
     *   		a StackFrame.
     *
     * @param threadID The thread in which to get the variable.
     * @param frameID The instance of the method in which to get the
     *		      variable.
     * @param slots slots of data
     * @param slotIDs slot IDs of data
     * @param sigbytes signature bytes
     *
     * @return XSLJDWPPacketValue of data from StackFrame
     */
    private XSLJDWPPacketValue[] generateGetValuesData (int threadID,
            int frameID,
            int slots,
            int[] slotIDs,
            byte[] sigbytes)
    throws XSLJDWPException {

        XSLJDWPPacketValue values[];

        LinkedList frameValues = (LinkedList) jdwpvm.xsl.getFrameValues().get(frameID-1);
        // get the maximum first, 3 means the first three is XSL_POS, XSL_SIZE, Context Node

        int offset = 3;
        // Three fixed slots come before the frame values, so a frame with 2 values gives max 5.
        int max = frameValues.size() + offset;
        int actualSlots = slots;
        // actualSlots is the smaller of slots and max. With max 5, a request for 7 slots yields 5
        // values and a request for 3 yields 3.
        if (max > actualSlots)
            actualSlots = slots;
        else
            actualSlots = max;


        // generate the XSLJDWPPacketValue object array
        values = new XSLJDWPPacketValue[actualSlots];

        for (int i=0; i<actualSlots; i++) {

            int i_ = i - offset;
            int slotid = i;
            if (slots > 0) {
                // The requested slot ID decides what goes at position i. Subtracting the offset of
                // 3 turns slot 3 into list index 0.
                i_ = slotIDs[i] - offset;
                slotid= slotIDs[i];
            }

            if (i_ >= max) {
                values[i] = null;
                continue;
            }

            try {

                // check if it is XSL_POS
                XSLJDWPPacketValue value = null;
                if (slotid == offset - 3) {
                    // Position and size are sent as tag 73 ints, and the context node as a tag 76
                    // object ID.
                    value = new XSLJDWPPacketValue
                    ((byte) 73, getContextPosData());

                }
                // check if it is XSL_SIZE
                else if (slotid == offset - 2) {
                    value = new XSLJDWPPacketValue
                    ((byte) 73, getContextSizeData());
                }
                // it must be the context node
                else if (slotid == offset - 1) {
                    Integer id = jdwpvm.xsl.getJDWPObjectReference().generateUniqueNodeID(getContextNodeData ());

                    value = new XSLJDWPPacketValue ((byte) 76, id);

                }
                // check if it is local variable
                else if (i_ >= 0) {

                    OXMLSequence value_xpathseq = (OXMLSequence)
                                                  frameValues.get(i_ );

                    // we need to get the value from this XPathSequence object

                    value = XSLJDWPUtil.convertXPathSequence2PacketValue (value_xpathseq);
                    // remember this value_xpathseq for setting later
                    value.setData(value_xpathseq);

                }

                values[i] = value;

            } catch (XSLException e) {
                // The code 20 travels back to getValuesCmd, which sends it as the error reply.
                throw new XSLJDWPException(e, (short) 20);
            }
        }


        return values;
    }

}
