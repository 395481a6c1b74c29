/*
 * Carries JDWP packets over one TCP socket. The constructor wraps the socket's streams, and the
 * handshake methods exchange the "JDWP-Handshake" string. receivePacket decodes an 11-byte
 * big-endian header and then the body into an XSLJDWPPacket; sendPacket writes the same layout
 * back out. Receiving and sending use separate locks, so one thread can block in a read while
 * another writes. close flushes pending output before shutting the streams and the socket.
 */
package oracle.xdo11g.jdwp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * Manage connections to the Debugger using a Socket Connection
 */
class XSLJDWPSocketConn implements XSLJDWPConstants {
    /**
     * Guards the whole header-and-body decode in receivePacket, so two readers can never
     * interleave bytes of one packet.
     */
    Object receiveLock = new Object();
    /**
     * Guards a whole encoded packet in sendPacket up to its flush, independent of receiveLock.
     */
    Object sendLock = new Object();

    Socket socket;
    BufferedInputStream  socketIn;
    BufferedOutputStream socketOut;


    /**
     * Constructor:  Create the connection with the Debugger based on the
     *               Socket connection. Initialize needed input and output
     * 		     stream for this socket.
     */
    XSLJDWPSocketConn(Socket socket)
    throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        // With this timeout a read that waits longer than 300 ms throws SocketTimeoutException, an
        // IOException, so callers of receivePacket get control back periodically instead of
        // blocking forever.
        socket.setSoTimeout(300);	// 3/10 second

        socketIn  = new BufferedInputStream(socket.getInputStream());
        socketOut = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * Close this connection with the debugger.
     */
    void close()
    throws IOException {
        socketOut.flush();
        socketOut.close();
        socketIn.close();
        socket.close();
    }

    /**
     * Read handshake from Debugger
     *
     * @return String        handshake from Debugger
     */
    String receiveHandshake()
    throws IOException, InterruptedException {
        // Reads exactly as many bytes as the expected handshake string has, one byte per read
        // call, and returns them decoded so the caller can compare.
        int length = "JDWP-Handshake".length();
        byte[] buf = new byte[length];
        int idx = 0;
        while (idx < length) {
            socketIn.read (buf, idx, 1);
            idx++;
        }
        String str = new String(buf, "US-ASCII");

        return str;
    }

    /**
     * Read a Debugger Packet from the JDWP Debugger
     *
     * @return XSLJDWPPacket Storage which contain Debugger
     * 			     command/reply packet
     */
    XSLJDWPPacket receivePacket(boolean dump)
    throws IOException {
        XSLJDWPPacket packet;


        synchronized(receiveLock) {

            packet = new XSLJDWPPacket ();

            int data = 0;

            int p1 = socketIn.read ();
            int p2 = socketIn.read ();
            int p3 = socketIn.read ();
            int p4 = socketIn.read ();
            // read() returns -1 at end of stream, so any missing header byte ends the connection
            // with EOFException.
            if (p1 <0 || p2 < 0 || p3 < 0 || p4 <0)
                throw (new EOFException ());


            // Big-endian: bytes 0x00 0x00 0x00 0x0B give a length of 11.
            int length = (p1 << 24) +
                         (p2 << 16) +
                         (p3 << 8) +
                         (p4);


            int pp1 = socketIn.read ();
            int pp2 = socketIn.read ();
            int pp3 = socketIn.read ();
            int pp4 = socketIn.read ();
            if (pp1 <0 || pp2 < 0 || pp3 < 0 || pp4 <0)
                throw (new EOFException ());


            packet.id = (pp1 << 24) +
                        (pp2 << 16) +
                        (pp3 << 8) +
                        (pp4);


            data = socketIn.read ();

            packet.flags = (short) data;
            if (packet.flags < 0)
                throw (new EOFException ());

            // Bit 0x80 of the flags marks a reply. Commands carry one command-set byte and one
            // command byte; replies carry a two-byte error code in their place.
            if ((packet.flags & 0x80) == 0) {
                data = socketIn.read ();
                packet.cmdSet = (short) data;
                packet.cmd = (short) socketIn.read ();

                if (packet.cmdSet < 0 || packet.cmd < 0)
                    throw (new EOFException ());
            } else {
                int err1 = socketIn.read ();
                int err2 = socketIn.read ();
                if (err1 < 0 || err2 <0)
                    throw (new EOFException ());
                int errorState;

                errorState = (err1 << 8) +
                             (err2 );
                packet.errorCode = (short)errorState;
            }

            // The declared length counts the 11 header bytes (length 4, id 4, flags 1, and 2
            // more), so length 11 leaves an empty body and anything below 11 is rejected.
            length -= (4 + 4 + 1) + 2;
            if (length < 0)
            {
                System.err.println ("length is " + length);
                System.err.println ("Read is " + socketIn.read ());
                throw new IOException ("Invalid packet length: " + length);
            }

            // grow the packet data as bytes actually arrive
            int chunkSize = Math.min(length, 8192);
            // The buffer grows only as bytes actually arrive, so a large declared length is not
            // allocated up front. For example, 20000 body bytes are read in at most 8192-byte
            // pieces: 8192, 8192, then 3616.
            ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];

            int remaining = length;
            while (remaining > 0) {
                // A single read may return fewer bytes than asked for; the loop keeps going until
                // remaining reaches zero.
                int num = socketIn.read(chunk, 0, Math.min(chunk.length, remaining));

                if (num < 0) {
                    throw new EOFException();
                }

                body.write(chunk, 0, num);
                remaining -= num;
            }
            packet.data = body.toByteArray();
            if (dump) {

                XSLJDWPDebugger.dumpPacket (packet, false);

            }
        }
        return packet;
    }

    /**
     * Send handshake data to connected Debugger
     */
    void sendHandshake()
    throws IOException {
        socketOut.write("JDWP-Handshake".getBytes(), 0, "JDWP-Handshake".length());
        socketOut.flush();

    }

    /**
     * Send a Debugger Packet to the JDWP Debugger
     */
    void sendPacket(XSLJDWPPacket packet, boolean dump)
    throws IOException {
        synchronized(sendLock) {
            if (dump) {
                XSLJDWPDebugger.dumpPacket (packet, true);

            }

            // Both branches below add the same 2 bytes, because cmdSet plus cmd and the error code
            // are each two bytes on the wire.
            int length = packet.data.length + (4 + 4 + 1);


            if ((packet.flags & 0x80) == 0) {
                length += 2;
            } else {
                length += 2;
            }


            // Writes the length most significant byte first, matching the decoding in
            // receivePacket.
            socketOut.write( (length >>> 24) & 0xFF );
            socketOut.write( (length >>> 16) & 0xFF );
            socketOut.write( (length >>>  8) & 0xFF );
            socketOut.write(  length 	 & 0xFF );

            socketOut.write( (packet.id >>> 24) & 0xFF );
            socketOut.write( (packet.id >>> 16) & 0xFF );
            socketOut.write( (packet.id >>>  8) & 0xFF );
            socketOut.write(  packet.id 	& 0xFF );

            // OutputStream.write(int) writes only the low 8 bits, so each short field goes out as
            // a single byte.
            socketOut.write(packet.flags);
            if ((packet.flags & 0x80) == 0) {
                socketOut.write(packet.cmdSet);
                socketOut.write(packet.cmd);

            } else {
                socketOut.write( (packet.errorCode >>> 8) & 0xFF );
                socketOut.write(  packet.errorCode 	  & 0xFF );


            }


            socketOut.write(packet.data);


            // Output is buffered, so without this flush the packet could sit unsent while the peer
            // waits for it.
            socketOut.flush();
        }
    }

}
