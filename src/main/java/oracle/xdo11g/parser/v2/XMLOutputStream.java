/*
 * Encodes characters into a pooled byte buffer (for UTF-8, ASCII, UCS-2 and UCS-4), or collects
 * them in a pooled char buffer for a Writer, and writes the buffer out on flush or when it
 * overflows. The constructor picks the starting mode and setEncoding may switch it. Every
 * character goes through write(int), which joins UTF-16 surrogate pairs where whole code points
 * are needed. writeChars maps each newline, including a CR LF pair, to the configured end-of-line
 * characters, while writeNewLine and writeIndent emit layout only in pretty style outside mixed
 * content. close pushes out pending data and returns the buffers to ArrayPool.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import oracle.xdo11g.util.ArrayPool;

public class XMLOutputStream {
    /*
      +-----------------------------------------------------+
      | This should only be used for low level functions to |
      |   write characters                                  |
      +-----------------------------------------------------+
    */
    private static final String nlStr;

    /**
     * Output style values for setOutputStyle; only PRETTY (1), which every constructor sets, lets
     * writeNewLine and writeIndent produce output.
     */
    public static final int DEFAULT = 0;
    public static final int PRETTY = 1;
    public static final int COMPACT = 2;
    /**
     * Options for close(int): NO_REUSE also closes the underlying Writer and OutputStream, while
     * REUSE shares the value 0 with DEFAULT, so close() leaves them open.
     */
    public static final int REUSE = 0;
    public static final int NO_REUSE = 1;

    /**
     * Values of wrtstate that choose how write(int) encodes a character; OUTPUTSW means characters
     * are buffered for outWriter instead of encoded to bytes.
     */
    static final int UTF8 = 1;
    static final int ASCII = 2;
    static final int UCS2_LE = 3;
    static final int UCS2_BE = 4;
    static final int UCS4_LE = 5;
    static final int UCS4_BE = 6;
    static final int OUTPUTSW = 7;
    /**
     * High surrogate waiting for its low half in the UTF-8 and UCS-4 modes; 0 means none is
     * pending.
     */
    private char highSurrogate = 0;
    private static final char UNICODE_REPLACEMENT_CHARACTER = '\uFFFD';

    private Writer outWriter;
    private OutputStream outStream;
    /**
     * charBuffer is used in OUTPUTSW mode and byteBuffer in the byte modes; charIndex and
     * byteIndex count the filled slots, which flush writes out before resetting the count to 0.
     */
    char[] charBuffer;
    int charIndex;
    int charDebugIndex = -1;
    byte[] byteBuffer;
    int byteIndex;
    int byteDebugIndex = -1;
    /**
     * Set when this class created err itself, so close knows to call flushErrors on it.
     */
    private boolean localErr;
    XMLError err;
    private int wrtstate;
    private int indent;
    private int outstyle;
    /**
     * When true, writeNewLine and writeIndent write nothing, so no whitespace is added inside
     * mixed content.
     */
    boolean mixed;
    private char[] nlChars;

    static {
        String nl = "\n";

        // Falls back to a bare line feed if reading the property throws, for example a
        // SecurityException.
        try {
            nl = System.getProperty("line.separator");
        } catch (Exception e) {
            nl = "\n";
        }

        nlStr = nl;
    }

    /**
     * Sets the characters that writeNewLineChars emits for each newline; for example "\r\n" turns
     * every line break written through writeChars into CR LF.
     */
    public void setEOLChars(String s) {
        nlChars = s.toCharArray();
    }

    /**
     * Byte-stream output starts in UTF-8 mode (wrtstate 1) with a pooled byte buffer until
     * setEncoding chooses otherwise.
     */
    public XMLOutputStream(OutputStream out) {
        outStream = out;
        outstyle = 1;
        mixed = false;
        indent = 0;
        setEOLChars(nlStr);
        wrtstate = 1;
        byteBuffer = ArrayPool.allocByteArrDefault();
    }

    /**
     * Writer output buffers chars and leaves the encoding to the Writer, so setEncoding returns at
     * once for it.
     */
    public XMLOutputStream(Writer out) {
        outWriter = out;
        outstyle = 1;
        mixed = false;
        indent = 0;
        setEOLChars(nlStr);
        wrtstate = OUTPUTSW;
        charBuffer = ArrayPool.allocCharArrDefault();
    }

    public XMLOutputStream(PrintWriter out) {
        outWriter = out;
        outstyle = 1;
        mixed = false;
        indent = 0;
        setEOLChars(nlStr);
        wrtstate = OUTPUTSW;
        charBuffer = ArrayPool.allocCharArrDefault();
    }

    /**
     * Maps an encoding name to a write mode. UCS-2/UTF-16 and UCS-4 names take their byte order
     * from swapBytes, ASCII and UTF-8 are encoded here, and any other name wraps outStream in an
     * OutputStreamWriter, trying the name from XMLReader.encodingMap, then from encodingMap116,
     * then the name itself, and throwing IOException with message 231 if all three fail.
     */
    public void setEncoding(String encoding, boolean swapBytes,
                            boolean writeBom) throws IOException {
        // A Writer is already in place, from the constructor or an earlier wrapping, so the
        // encoding is left to it.
        if (outWriter != null)
            return;

        if ((encoding.equalsIgnoreCase("ISO-10646-UCS-2")) ||
            (encoding.equalsIgnoreCase("UCS-2")) ||
            (encoding.equalsIgnoreCase("UTF-16"))) {
            // In UCS2_LE mode write(int) puts the high byte first; in UCS2_BE it puts the low byte
            // first.
            if (swapBytes)
                wrtstate = UCS2_LE;
            else
                wrtstate = UCS2_BE;

            // The byte-order mark goes into the buffer at the current position, ahead of content
            // written afterwards; writeBom has no effect for UCS-4.
            if (writeBom)
                if (swapBytes) {
                    byteBuffer[byteIndex] = (byte) 0xFE;
                    byteBuffer[byteIndex + 1] = (byte) 0xFF;
                    byteIndex += 2;
                } else {
                    byteBuffer[byteIndex] = (byte) 0xFF;
                    byteBuffer[byteIndex + 1] = (byte) 0xFE;
                    byteIndex += 2;
                }
        } else if ((encoding.equalsIgnoreCase("ISO-10646-UCS-4")) ||
                   (encoding.equalsIgnoreCase("UCS-4"))) {
            if (swapBytes)
                wrtstate = UCS4_LE;
            else
                wrtstate = UCS4_BE;
        } else {
            if (encoding.toUpperCase().equals("ASCII")) {
                wrtstate = ASCII;
            } else if (encoding.toUpperCase().equals("UTF-8")) {
                wrtstate = UTF8;
            } else {
                boolean errException = false;
                String bestEncoding =
                    (String) XMLReader.encodingMap.get(encoding.toUpperCase());
                if (bestEncoding != null) {
                    try {
                        outWriter =
                                new OutputStreamWriter(outStream, bestEncoding);
                    } catch (Exception e) {
                        errException = true;
                    }
                }

                // Reached when the first map has no entry or its charset could not be opened;
                // errException is reset so that the final attempt depends only on this second
                // lookup.
                if (errException || bestEncoding == null) {
                    bestEncoding =
                            (String) XMLReader.encodingMap116.get(encoding.toUpperCase());
                    errException = false;
                    if (bestEncoding != null) {
                        try {
                            outWriter =
                                    new OutputStreamWriter(outStream, bestEncoding);
                        } catch (Exception e) {
                            errException = true;
                        }
                    }
                }

                if (errException || bestEncoding == null) {
                    bestEncoding = encoding;
                    try {
                        outWriter =
                                new OutputStreamWriter(outStream, bestEncoding);
                    } catch (Exception e) {
                        // err is created here only if none exists, and localErr records that close
                        // must flush it.
                        if (err == null) {
                            localErr = true;
                            err = new XMLError();
                        }

                        throw new IOException(err.getMessage1(231, encoding));
                    }
                }

                // From here on characters are collected for the new Writer, so the byte buffer
                // goes back to the pool.
                wrtstate = OUTPUTSW;
                charBuffer = ArrayPool.allocCharArrDefault();

                ArrayPool.freeByteArrDefault(byteBuffer);
                byteBuffer = null;
            }
        }

        return;
    }

    /**
     * Writes out only the active buffer; flushing the underlying stream or Writer is left to
     * finalFlush.
     */
    public void flush() throws IOException {
        if (wrtstate == OUTPUTSW) {
            outWriter.write(charBuffer, 0, charIndex);
            charIndex = 0;
        } else {
            outStream.write(byteBuffer, 0, byteIndex);
            byteIndex = 0;
        }
    }

    public void flushDebugStream() throws IOException {
        if (wrtstate == OUTPUTSW) {
            outWriter.write(charBuffer, 0, charIndex);
            charIndex = 0;
        } else {
            outStream.write(byteBuffer, 0, byteIndex);
            byteIndex = 0;
        }
    }

    public void close() throws IOException {
        close(XMLOutputStream.DEFAULT);
    }

    /**
     * Returns at once after the buffers have been released, so repeated calls do nothing.
     */
    public void close(int streamOpt) throws IOException {
        if ((charBuffer == null) && (byteBuffer == null))
            return;

        // A high surrogate still waiting for its pair is written as U+FFFD rather than dropped.
        if (highSurrogate != 0) {
            highSurrogate = 0;
            write(UNICODE_REPLACEMENT_CHARACTER);
        }
        flush();
        finalFlush();

        if (streamOpt == XMLOutputStream.NO_REUSE) {
            if (outWriter != null)
                outWriter.close();

            if (outStream != null)
                outStream.close();
        }

        if (charBuffer != null) {
            ArrayPool.freeCharArrDefault(charBuffer);
            charBuffer = null;
        }

        if (byteBuffer != null) {
            ArrayPool.freeByteArrDefault(byteBuffer);
            byteBuffer = null;
        }

        // Errors collected in a locally created err are raised here as an IOException carrying the
        // parse exception's message.
        try {
            if (localErr)
                err.flushErrors();
        } catch (XMLParseException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Takes back the last nbytes units (chars or bytes, by mode) still held in the buffer; if
     * fewer are buffered, for example after a flush, it throws instead of reaching into data
     * already written.
     */
    public void pop(int nbytes) throws IOException {
        if (wrtstate == OUTPUTSW) {
            if (charIndex >= nbytes)
                charIndex -= nbytes;
            else
                throw new IOException("Internal error while writing file");
        } else {
            if (byteIndex >= nbytes)
                byteIndex -= nbytes;
            else
                throw new IOException("Internal error while writing file");
        }
    }

    /**
     * Encodes one UTF-16 code unit or code point into the active buffer. In UTF-8 and UCS-4 modes
     * a high surrogate is held until the next call; a following low surrogate combines with it
     * into one code point, and an unpaired half becomes U+FFFD. Example: 0xD83D then 0xDE00 give
     * 0x1F600, written in UTF-8 as F0 9F 98 80.
     */
    public void write(int b) throws IOException {
        try {
            if ((wrtstate == UTF8) || (wrtstate == UCS4_BE) ||
                (wrtstate == UCS4_LE)) {
                if ((b >= 0xD800) && (b <= 0xDBFF)) {
                    if (highSurrogate != 0) {
                        highSurrogate = 0;
                        write(UNICODE_REPLACEMENT_CHARACTER);
                    }
                    highSurrogate = (char) b;
                    return;
                } else if ((b >= 0xDC00) && (b <= 0xDFFF)) {
                    if (highSurrogate == 0) {
                        write(UNICODE_REPLACEMENT_CHARACTER);
                        return;
                    } else {
                        int cp =
                            Character.toCodePoint(highSurrogate, (char) b);
                        highSurrogate = 0;
                        // The combined value is at least 0x10000, outside both surrogate ranges,
                        // so the recursive call encodes it directly.
                        write(cp);
                    }
                    return;
                } else {
                    // A non-surrogate after a pending high surrogate leaves that surrogate
                    // unpaired, so U+FFFD is written before this character.
                    if (highSurrogate != 0) {
                        highSurrogate = 0;
                        write(UNICODE_REPLACEMENT_CHARACTER);
                    }
                }
            }

            int b2;
            int b3;
            int b4;
            switch (wrtstate) {
            case UTF8:
                if (b < 0x80) {
                    byteBuffer[byteIndex] = (byte) b;
                    byteIndex++;
                } else
                    writeUTF8Bytes(b);
                break;
            case ASCII:
                // The cast keeps only the low 8 bits of the value.
                byteBuffer[byteIndex] = (byte) b;
                byteIndex++;
                break;
            case UCS2_LE:
                b2 = b >> 8;
                b3 = b & 0xFF;
                byteBuffer[byteIndex] = (byte) b2;
                byteBuffer[byteIndex + 1] = (byte) b3;
                byteIndex += 2;
                break;
            case UCS2_BE:
                b2 = b >> 8;
                b3 = b & 0xFF;
                byteBuffer[byteIndex] = (byte) b3;
                byteBuffer[byteIndex + 1] = (byte) b2;
                byteIndex += 2;
                break;
            case UCS4_LE:
                b2 = b >> 24;
                b3 = (b >> 16) & 0xFF;
                b4 = (b >> 8) & 0xFF;
                byteBuffer[byteIndex] = (byte) (b & 0xFF);
                byteBuffer[byteIndex + 1] = (byte) b4;
                byteBuffer[byteIndex + 2] = (byte) b3;
                byteBuffer[byteIndex + 3] = (byte) b2;
                byteIndex += 4;
                break;
            case UCS4_BE:
                b2 = b >> 24;
                b3 = (b >> 16) & 0xFF;
                b4 = (b >> 8) & 0xFF;
                int b5 = b & 0xFF;
                byteBuffer[byteIndex] = (byte) b2;
                byteBuffer[byteIndex + 1] = (byte) b3;
                byteBuffer[byteIndex + 2] = (byte) b4;
                byteBuffer[byteIndex + 3] = (byte) b5;
                byteIndex += 4;
                break;
            case OUTPUTSW:
                charBuffer[charIndex] = (char) b;
                ++charIndex;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            flush();
            write(b);
        }
    }

    /**
     * Writes the 2-, 3- or 4-byte UTF-8 form of a value of 0x80 or more. Example: 0xE9 gives C3
     * A9, and 0x20AC gives E2 82 AC.
     */
    void writeUTF8Bytes(int b) throws IOException {
        if (b < 2048) {
            byteBuffer[byteIndex] = (byte) (0xC0 | b >> 6);
            byteBuffer[byteIndex + 1] = (byte) (0x80 | b & 0x3F);
            byteIndex += 2;
        } else if (b < 65536) {
            byteBuffer[byteIndex] = (byte) (0xE0 | b >> 12);
            byteBuffer[byteIndex + 1] = (byte) (0x80 | b >> 6 & 0x3F);
            byteBuffer[byteIndex + 2] = (byte) (0x80 | b & 0x3F);
            byteIndex += 3;
        } else {
            byteBuffer[byteIndex] = (byte) (0xF0 | b >> 18);
            byteBuffer[byteIndex + 1] = (byte) (0x80 | b >> 12 & 0x3F);
            byteBuffer[byteIndex + 2] = (byte) (0x80 | b >> 6 & 0x3F);
            byteBuffer[byteIndex + 3] = (byte) (0x80 | b & 0x3F);
            byteIndex += 4;
        }
    }

    /**
     * Writes a string char by char, looking at a pair c0, c1 at a time. Each line feed is replaced
     * by nlChars, and a carriage return directly before a line feed is dropped, while a lone
     * carriage return is kept. Example: "a\r\nb" writes a, the end-of-line characters, then b. A
     * null or empty string writes nothing.
     */
    public void writeChars(String s) throws IOException {
        if (s == null)
            return;

        int len = s.length();
        if (len == 0)
            return;

        // A one-character string has no pair to examine.
        if (len == 1) {
            char c;
            if ((c = s.charAt(0)) == '\n')
                writeNewLineChars();
            else
                write(c);

            return;
        }

        int k = 0;
        char c0 = s.charAt(k);
        char c1 = s.charAt(k + 1);
        while (true) {
            if (c1 == '\n') {
                if (c0 != '\r')
                    write(c0);

                writeNewLineChars();
                k += 2;

                // After a newline pair the loop stops if the string is used up, or writes the
                // single remaining char itself, since no pair is left.
                if (k >= len)
                    return;

                if (k == len - 1) {
                    char c2 = s.charAt(k);
                    if (c2 == '\n')
                        writeNewLineChars();
                    else
                        write(c2);

                    return;
                } else {
                    c0 = s.charAt(k);
                    c1 = s.charAt(k + 1);
                }
            } else {
                // No line feed follows c0, so it is written and the window moves one char; when c1
                // was the last char, it is written here as well.
                write(c0);
                c0 = c1;
                ++k;
                if (k + 1 >= len) {
                    write(c0);
                    return;
                }
            }

            c1 = s.charAt(k + 1);
        }

    }

    void writeNewLineChars() throws IOException {
        int len = nlChars.length;
        for (int i = 0; i < len; i++)
            write(nlChars[i]);
    }

    /**
     * Wraps s in double quotes, or in apostrophes when s holds a double quote but no apostrophe,
     * and replaces only the chosen quote character inside with its entity. Example: say "hi"
     * becomes 'say "hi"', while a string with both kinds uses double quotes and &quot;.
     */
    public void writeQuotedString(String s) throws IOException {
        int quote = 34;
        if ((s.indexOf(34) >= 0) && (s.indexOf(39) < 0))
            quote = 39;

        write(quote);
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == quote) {
                if (quote == 34) {
                    writeChars("&quot;");
                } else
                    writeChars("&apos;");
            } else
                write(c);
        }

        write(quote);
    }

    public void writeNewLine() throws IOException {
        if ((outstyle == 1) && (!mixed))
            writeNewLineChars();
    }

    /**
     * Changes the nesting depth used by writeIndent; a negative value reduces it.
     */
    public void addIndent(int ind) {
        indent += ind;
    }

    /**
     * Writes three spaces per indent level, for example 6 spaces at depth 2, under the same style
     * and mixed-content conditions as writeNewLine.
     */
    public void writeIndent() throws IOException {
        if ((outstyle == 1) && (!mixed))
            for (int i = 0; i < indent; i++)
                writeChars("   ");
    }

    public void setOutputStyle(int os) {
        outstyle = os;
    }

    public int getOutputStyle() {
        return outstyle;
    }

    /*
      +------------------------------------------------+
      | Must call if multiple XMLDocuments writing to  |
      |  same output stream                            |
      |  This writes out queued up characters so that  |
      |  output appears in correct sequence            |
      +------------------------------------------------+
    */
    public void finalFlush() throws IOException {
        // Flushes whichever underlying targets exist; the internal buffers are emptied by flush,
        // which close runs first.
        if (outWriter != null)
            outWriter.flush();

        if (outStream != null)
            outStream.flush();
    }

    public boolean isMixed() {
        return mixed;
    }

    public void setMixed(boolean mixedContentFlg) {
        mixed = mixedContentFlg;
    }
}
