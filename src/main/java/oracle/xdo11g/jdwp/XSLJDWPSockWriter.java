package oracle.xdo11g.jdwp;

import java.io.IOException;

/**
 * The Sock is invoked when the Virtual Machine is connected using a Socket
 * Connection.
 *
 * This class runs as a separate Thread to write any data to the socket
 * from the output queue.
 *
 * @see       XSLJDWPSockReader
 */

public class XSLJDWPSockWriter implements Runnable {

    /**
     * Reference to the Main Virtual Machine.
     *
     * @serial
     */
    XSLJDWPDebugger jdwpvm;

    /**
     * Initialize the reference to the Virtual Machine.
     *
     * @see	  XSLJDWPSockWriter
     */

    XSLJDWPSockWriter (XSLJDWPDebugger jdwpvm) {
        this.jdwpvm = jdwpvm;
    }

    /**
     * Write to the socket the data taken from the output queue. After a
     * VMDeath event has been sent, the connection is closed and the
     * writer stops.
     *
     *
     * @see	      XSLJDWPSockWriter
     */

    public void run() {

        // Loops until disconnect() is called, either from outside or after a VMDeath event has
        // been sent.
        while (cont) {

            // check the queue if there is anything we need to send to
            // the socket.
            if (jdwpvm.outq.size() > 0) {
                // The packet leaves the queue before sending, so if sendPacket fails it is
                // dropped, not retried.
                XSLJDWPPacket pkt = jdwpvm.outq.get();


                try {
                    jdwpvm.sockconn.sendPacket (pkt, true);

                    // check if it is VMDeath, if it is, then disconnect
                    // xsl, close socket and auto quit the writer
                    if (pkt.isVMDeathEvent ()) {
                        // The reader is told to stop before the socket is closed. A close failure
                        // is ignored and the writer still stops.
                        jdwpvm.disconnectReader();
                        try {
                            jdwpvm.closeConnection ();
                        } catch (XSLJDWPException e) {
                        }
                        disconnect();

                    }
                    // Skips the sleep so queued packets go out back to back. The writer only waits
                    // when the queue is empty.
                    continue;

                } catch (IOException e) {
                    System.err.println ("Unable to write packet: " + e.getMessage());
                    continue;
                }

            }

            // sleep 10 ms before looping again

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}

        }



    }

    /**
     * Disconnect the SockWriter from the Thread. This will stop writing
     * to the Socket.
     *
     * @see	      XSLJDWPSockWriter
     */
    void disconnect () {
        cont = false;
    }

    /**
     * A control variable that keeps the writer running; set to false
     * to stop it.
     *
     *
     * @see	      XSLJDWPSockWriter
     */
    boolean cont = true;

}
