package oracle.xdo11g.jdwp;

import java.io.IOException;

/**
 * The Sock is invoked when the Virtual Machine is connected using a Socket
 * Connection.
 *
 * This class runs as a separate Thread to read packets from the socket,
 * execute them with the matching command set and queue the replies for
 * the writer.
 *
 * @see       XSLJDWPSockWriter
 */

public class XSLJDWPSockReader implements Runnable, XSLJDWPConstants {

    /**
     * Reference to the Main Virtual Machine.
     *
     * @serial
     */
    XSLJDWPDebugger jdwpvm;

    /**
     * Initialize the reference to the Virtual Machine.
     *
     * @see	  XSLJDWPSockReader
     */
    XSLJDWPSockReader (XSLJDWPDebugger jdwpvm) {
        this.jdwpvm = jdwpvm;
    }

    /**
     * Read from the socket, execute the command sets and put the
     * replies into the output queue.
     *
     *
     * @see	      XSLJDWPSockReader
     */
    public void run() {


        // Runs until disconnect() clears cont. The flag is checked once per pass, so a stop takes
        // effect only after the current receive and sleep finish.
        while (cont) {
            XSLJDWPPacket pkt = null;
            try {
                // Any IOException leaves pkt null and the loop tries again. This includes the
                // socket read timeout set in XSLJDWPSocketConn and end of stream.
                pkt = jdwpvm.sockconn.receivePacket (true);
            } catch (IOException e) {}

            if (pkt != null) {

                XSLJDWPCommandSet set = null;

                if (pkt != null) {
                    // check the flags before dispatching
                    if ((pkt.flags | 0x80) == 0) {
                        continue;
                    } else {
                        // switch to each cmd Set Class to execute its cmd
                        switch (pkt.cmdSet) {

                            // Case values are JDWP command set numbers: 1 VirtualMachine, 2
                            // ReferenceType, 3 ClassType, 6 Method, 9 ObjectReference, 10
                            // StringReference, 11 ThreadReference, 12 ThreadGroupReference, 13
                            // ArrayReference, 15 EventRequest, 16 StackFrame. Any other number
                            // leaves set null.
                            case 1:
                                set = jdwpvm.xsl.getJDWPVirtualMachine();
                                break;

                            case 2:
                                set = jdwpvm.xsl.getJDWPReferenceType();
                                break;

                            case 3:
                                // Some sets are shared instances held by jdwpvm.xsl. This one and
                                // the other new ones are built fresh for each packet.
                                set = new XSLJDWPClassType();
                                break;

                            case 6:
                                set = jdwpvm.xsl.getJDWPMethod();
                                break;

                            case 9:
                                set = jdwpvm.xsl.getJDWPObjectReference();
                                break;

                            case 10:
                                // String and array references are built over the shared
                                // ObjectReference set, so they resolve object IDs it handed out.
                                set = new XSLJDWPStringReference(jdwpvm.xsl.getJDWPObjectReference());
                                break;

                            case 11:
                                set = jdwpvm.xsl.getJDWPThreadReference();
                                break;

                            case 12:
                                set = new XSLJDWPThreadGroupReference();
                                break;

                            case 13:
                                set = new XSLJDWPArrayReference(jdwpvm.xsl.getJDWPObjectReference());
                                break;

                            case 15:
                                set = new XSLJDWPEventRequestGroup();
                                break;

                            case 16:
                                set = jdwpvm.xsl.getJDWPStackFrame();
                                break;

                            default:
                                break;
                		}

                    }



                    // if a command set found, then execute it; otherwise, or when
                    // the command fails, reply NOT_IMPLEMENTED (99) or INTERNAL (113)
                    XSLJDWPPacket retval = pkt.createErrorReply((short) 99);
                    if (set != null) {
                        // The VM must be attached before execute, since command sets reach the
                        // debugger state through it.
                        set.setVM(jdwpvm);
                        try {
                            // A RuntimeException from a command set becomes an INTERNAL reply
                            // instead of ending the reader thread.
                            retval = set.execute(pkt);
                        } catch (RuntimeException e) {
                            retval = pkt.createErrorReply((short) 113);
                        }
                    }
                    // A null reply queues nothing, so that packet gets no answer.
                    if (retval != null) {
                        // queue the reply for the socket writer
                        jdwpvm.outq.add (retval);

                    }


                }


            }

            // sleep 10 ms before looping again

            try {
                // Runs after every pass, whether a packet was handled or not.
                Thread.sleep(10);
            } catch (InterruptedException e) {}
        }

    }

    /**
     * Disconnect the SockReader from the Thread. This will stop reading
     * from the Socket.
     *
     * @see	      XSLJDWPSockReader
     */

    void disconnect () {
        cont = false;
    }

    /**
     * A control variable that keeps the reader running; set to false
     * to stop it.
     *
     *
     * @see	      XSLJDWPSockReader
     */
    boolean cont = true;

}
