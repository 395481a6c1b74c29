package oracle.xdo11g.jdwp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import oracle.xdo11g.xslt.XSLStylesheet;

/**
 * The JDWP debugger of one transformation. XSLProcessor.processXSL sets it
 * up from the debug properties and calls run() on the transforming thread,
 * which connects to the debugger (or waits for it with server=y), does the
 * JDWP handshake, starts the socket reader and writer threads and sends the
 * VM start event. The command sets reach the stylesheet through xsl.
 *
 * @see XSLDebugProp
 */
public class XSLJDWPDebugger implements XSLJDWPConstants
{
    XSLStylesheet xsl;
    XSLJDWPSocketConn sockconn;
    XSLJDWPOutQueue outq = new XSLJDWPOutQueue();
    XSLJDWPEventRequestManager erm = new XSLJDWPEventRequestManager();

    int transport = 1;  // socket, the only transport
    boolean server;
    String hostname = "localhost";
    int port;
    /**
     * By default the transformation waits for the debugger.
     */
    boolean suspend = true;
    OutputStream errOut;

    /**
     * Volatile because the reader and writer threads set or read it while the transforming thread
     * runs.
     */
    volatile boolean dispose = false;
    XSLJDWPSockReader reader;
    XSLJDWPSockWriter writer;
    Thread writerThread;
    Thread xslThread;

    public XSLJDWPDebugger(XSLStylesheet xsl) {
        this.xsl = xsl;
    }

    public void setTransportType(int transport) {
        this.transport = transport;
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    public void setHostName(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSuspend(boolean suspend) {
        this.suspend = suspend;
    }

    public void setErrorStream(OutputStream errOut) {
        this.errOut = errOut;
    }

    /**
     * Connects to the debugger, starts the reader and writer threads and
     * sends the VM start event. On failure the message goes to the error
     * stream and to the stylesheet, which then abandons the run.
     */
    public void run() {
        xslThread = Thread.currentThread();
        // Auto-flush makes each message appear at once.
        PrintStream err = (errOut == null) ? System.err : new PrintStream(errOut, true);
        try {
            Socket socket;
            if (server) {
                // Backlog 1 on the named host only. With port 0 the system picks a free port,
                // which is why the bound port is printed.
                ServerSocket ss = new ServerSocket(port, 1, InetAddress.getByName(hostname));
                err.println("Listening for transport dt_socket at address: " + ss.getLocalPort());
                try {
                    socket = ss.accept();
                } finally {
                    // Closed after the single accept, so no second debugger can connect.
                    ss.close();
                }
            } else {
                socket = new Socket(hostname, port);
            }
            sockconn = new XSLJDWPSocketConn(socket);

            // the debugger sends the handshake first, in both directions of connection
            String handshake = sockconn.receiveHandshake();
            if (!"JDWP-Handshake".equals(handshake))
                throw new IOException("Invalid JDWP handshake: " + handshake);
            sockconn.sendHandshake();
        } catch (Exception e) {
            String msg = "Unable to connect to the JDWP debugger at " + hostname + ":" + port
                + ": " + e.getMessage();
            err.println(msg);
            xsl.setJDWPErrorMesg(msg);
            // Marks the debugger as gone, so no wait for it can block.
            dispose = true;
            return;
        }

        reader = new XSLJDWPSockReader(this);
        writer = new XSLJDWPSockWriter(this);
        Thread readerThread = new Thread(reader, "XSLJDWPSockReader");
        writerThread = new Thread(writer, "XSLJDWPSockWriter");
        // Daemon threads do not keep the JVM alive once the transformation ends.
        readerThread.setDaemon(true);
        writerThread.setDaemon(true);
        readerThread.start();
        writerThread.start();

        // Sent only after both threads run: the writer is there to send it and the reader to take
        // the debugger's commands.
        xsl.fireVMSTART();
    }

    public XSLJDWPEventRequestManager getEventRequestManager() {
        return erm;
    }

    public XSLJDWPOutQueue getOutQueue() {
        return outq;
    }

    /**
     * True once the debugger has gone; every wait for the debugger ends then.
     */
    public boolean getDispose() {
        return dispose;
    }

    void setDispose(boolean dispose) {
        this.dispose = dispose;
    }

    Thread getSocketWriterThread() {
        return writerThread;
    }

    Thread getXSLThread() {
        return xslThread;
    }

    void closeConnection() throws XSLJDWPException {
        try {
            sockconn.close();
        } catch (IOException e) {
            throw new XSLJDWPException(e, (short) 113);  // INTERNAL
        }
    }

    void disconnectReader() {
        reader.disconnect();
    }

    void disconnectWriter() {
        writer.disconnect();
    }

    /**
     * Traces a packet sent or received when trace=true.
     */
    static void dumpPacket(XSLJDWPPacket pkt, boolean sent) {
        XSLJDWPUtil.printTrace((sent ? "Sent" : "Received") + " packet id=" + pkt.id
            + " flags=" + pkt.flags
            + (((pkt.flags & 0x80) == 0) ? " cmdSet=" + pkt.cmdSet + " cmd=" + pkt.cmd
                                          : " errorCode=" + pkt.errorCode)
            + " length=" + pkt.data.length);
    }
}
