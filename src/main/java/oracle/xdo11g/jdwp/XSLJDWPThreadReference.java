package oracle.xdo11g.jdwp;

import java.util.LinkedList;

/**
 * A Thread Reference type consists of only one thread, the main thread.
 *
 */
public class XSLJDWPThreadReference extends XSLJDWPCommandSet
        implements XSLJDWPConstants {

    /**
     * Status of the thread, set by init().
     *
     * @serial
     *
     */
    int status = 2;

    /**
     * Cached stack frames of the thread.
     *
     */
    LinkedList frames;

    /**
     * Default Constructor.
     */
    public XSLJDWPThreadReference () {

        this.init ();

    }


    /**
     * Initialize the status of the Thread
     */
    private void init () {

        // Overrides the field's initial 2, so a new instance reports status 1, JDWP RUNNING.
        status = 1;
    }


    /**
     * Execute Commands given from the command set through the packet
     * in the parameter to get an accurate return value that will fit
     * in the packet.
     *
     * @return XSLJDWPPacket Reply data packet
     */
    @Override
    XSLJDWPPacket execute(XSLJDWPPacket cmd) {
        this.cmd = cmd;
        cmdStrm = new XSLJDWPPacketStream(this.cmd);
        XSLJDWPPacket retval = null;
        // Supported commands are 1 Name, 4 Status, 5 ThreadGroup, 6 Frames and 7 FrameCount.
        // Others get NOT_IMPLEMENTED.
        switch (getCommand()) {
        case 1:
            retval = nameCmd();
            break;

        case 4:
            retval = statusCmd();
            break;

        case 5:
            retval = threadGroupCmd();
            break;

        case 6:
            retval = framesCmd();
            break;

        case 7:
            retval = frameCountCmd();
            break;

        default:
            retval = this.cmd.createErrorReply((short) 99);
            break;
        }

        return retval;
    }

    /**
     * Name of the thread
     *
     * @return XSLJDWPPacket Reply data packet
     */
    XSLJDWPPacket nameCmd() {

        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        try {
            replyStrm.writeString("XSLTMain");
        } catch (XSLJDWPException e) {
            return cmd.createErrorReply(e.errorCode());
        }
        replyStrm.close();

        return replyStrm.packet();
    }

    /**
     * Thread Status and whether thread is suspended or not.
     *
     * @return XSLJDWPPacket Reply data packet
     */
    XSLJDWPPacket statusCmd() {

        // The thread ID is read and ignored, since there is only one thread.
        cmdStrm.readThreadID();

        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        // set running state
        replyStrm.writeInt(getStatus ());
        // set suspend state
        replyStrm.writeInt(getSuspendStatus());
        replyStrm.close();

        return replyStrm.packet();
    }

    /**
     * Thread Group that this Reference belongs to with ThreadID.
     *
     * @return XSLJDWPPacket Reply data packet
     */
    XSLJDWPPacket threadGroupCmd() {

        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());

        // write MirrorID
        replyStrm.writeThreadGroupID (11);

        replyStrm.close();

        return replyStrm.packet();
    }

    /**
     * Thread Stack Frames.
     *
     * @return XSLJDWPPacket Reply data packet
     */
    XSLJDWPPacket framesCmd() {

        int threadID = cmdStrm.readThreadID();
        int start_frame = cmdStrm.readInt();
        int length = cmdStrm.readInt();
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());

        XSLJDWPLocation[] locations = getFramesData(threadID, start_frame, length);

        int len = locations.length;
        replyStrm.writeInt(len);
        // Frame IDs count down from frames.size() - start_frame, so each ID matches list index ID
        // - 1. With 5 frames and start_frame 0 the IDs are 5, 4, 3 and so on.
        for (int i = 0; i < len; i++) {
            // write frameID
            replyStrm.writeFrameID(frames.size() - start_frame - i);
            // write location
            replyStrm.writeLocation(locations[i]);
        }
        replyStrm.close();

        return replyStrm.packet();
    }

    /**
     * Thread Stack Frame count.
     *
     * @return XSLJDWPPacket Reply data packet
     */
    XSLJDWPPacket frameCountCmd() {

        int threadID = cmdStrm.readThreadID();
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        replyStrm.writeInt(getFrameCountData(threadID));
        replyStrm.close();

        return replyStrm.packet();
    }

    /**
     * Return the status for the ThreadReference.
     *
     * @return Status for ThreadReference.
     */
    synchronized int getStatus() {
        return status;
    }

    /**
     * determine whether the main ThreadReference is being suspended.
     *
     * @return Suspend Status for ThreadReference.
     */
    int getSuspendStatus() {

        // Any suspend count above zero reports the thread as suspended (1).
        if (jdwpvm.xsl.getSuspendCount() > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Count of the number of frames for this thread.
     */
    private int getFrameCountData(int threadID) {

        // The frame list is fetched once and kept. Both frame methods reuse it on later calls.
        if (frames == null) {
            // get all frames
            frames = jdwpvm.xsl.getFrames();
        }

        return frames.size();
    }

    /**
     * Return data for a stack frame of the Thread and ThreadID given.
     *
     * @return Stack Frame Data for the thread.
     */
    private XSLJDWPLocation[] getFramesData(int threadID, int start_frame,
                                            int length) {

        if (frames == null) {
            // get all frames
            frames = jdwpvm.xsl.getFrames();
        }

        // get the total number from the start frame down
        int total_num = frames.size() - start_frame;

        // get the total number we want to send
        int to_send_num = 0;

        // A length of -1 means all frames from start_frame. A length above what is left is cut
        // down to it.
        if (length == -1) {
            // all
            to_send_num = total_num;
        } else if (length > total_num) {
            // we returns the total frames we have so far
            to_send_num = total_num;
        } else {
            to_send_num = length;
        }

        // mediate array that contains the return
        XSLJDWPLocation[] locations = new XSLJDWPLocation[to_send_num];


        // get the return frames
        int i = 0;
        // Frames are copied from the end of the list backwards. With 5 frames, start_frame 1 and
        // length 2, total_num is 4 and indexes 3 and 2 are returned.
        int start_pos = total_num - to_send_num;
        for (int j = total_num - 1; j >= start_pos; j--) {
            locations[i++] =
                (XSLJDWPLocation) frames.get(j);
        }

        return locations;
    }

}
