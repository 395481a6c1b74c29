/*
 * Tests PasswordField.getPassword, which reads one line from a stream while a masking thread
 * writes the mask to System.out. hideMask swaps System.out for a discarded buffer before each
 * test, and restore puts the saved stream back after it. The tests cover repeated reads from one
 * stream, line endings, long lines, empty input and a stream that fails.
 */
package oracle.xdo11g.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PasswordFieldTest {

    /**
     * The real System.out, saved by hideMask so that restore can put it back.
     */
    private PrintStream stdout;

    /** The mask is written to System.out; keep it off the test output. */
    @BeforeEach
    void hideMask() {
        stdout = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
    }

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    void readsOneLineWhileMasking() throws Exception {
        InputStream in = in("secret\nnext\n");
        // Two calls on one stream: the first must stop at its newline and leave "next" unread for
        // the second.
        assertEquals("secret", new String(PasswordField.getPassword(in, "*")));
        assertEquals("next", new String(PasswordField.getPassword(in, "*")));
    }

    @Test
    void lineEndsAndLongLines() throws Exception {
        // The \r of a \r\n ending is dropped, end of stream also ends a line, and a 300-character
        // line must come back whole.
        assertEquals("pw", new String(PasswordField.getPassword(in("pw\r\nx"), "*")));
        assertEquals("pw", new String(PasswordField.getPassword(in("pw"), "*")));
        String longPw = "x".repeat(300);
        assertEquals(longPw, new String(PasswordField.getPassword(in(longPw + "\n"), "*")));
    }

    @Test
    void emptyLineGivesNull() throws Exception {
        // An empty first line gives null rather than an empty array, and so does an empty stream.
        assertNull(PasswordField.getPassword(in("\nsecret\n"), "*"));
        assertNull(PasswordField.getPassword(in(""), "*"));
    }

    @Test
    void readErrorStopsMasking() throws Exception {
        InputStream failing = new InputStream() {
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        assertThrows(IOException.class, () -> PasswordField.getPassword(failing, "*"));
        // Finds any live thread that has a MaskingThread frame on its stack and gives it up to 2
        // seconds to end; it is interrupted either way so it cannot outlive the test, and the
        // assertion fails if it was still running.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals(MaskingThread.class.getName()))) {
                t.join(2000);
                boolean masking = t.isAlive();
                t.interrupt();
                assertFalse(masking);
            }
        }
    }
}
