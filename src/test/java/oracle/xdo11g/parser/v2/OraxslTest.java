/*
 * Drives the oraxsl command-line XSLT tool in a child JVM, once per oraxsl() call, with the test's
 * own temporary directory as working directory. write() puts UTF-8 inputs into that directory.
 * oraxsl() runs the tool and returns the exit code, stdout and stderr, which it captures through
 * files and decodes with read(). Tests cover the positional form, source lists processed with
 * threads, directory input, choice of XSLT version, error and usage messages, and warnings.
 */
package oracle.xdo11g.parser.v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs oraxsl in a child JVM, since its error paths call System.exit. */
class OraxslTest {

    /**
     * Prints the item texts in ascending order, each followed by $sep, which defaults to the empty
     * string; items b, a give "ab", and with sep=',' they give "a,b,".
     */
    static final String SORT_XSL =
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:output method=\"text\"/><xsl:param name=\"sep\" select=\"''\"/>"
        + "<xsl:template match=\"/\"><xsl:for-each select=\"list/item\"><xsl:sort select=\".\"/>"
        + "<xsl:value-of select=\".\"/><xsl:value-of select=\"$sep\"/></xsl:for-each></xsl:template>"
        + "</xsl:stylesheet>";

    /**
     * An instance field, so JUnit gives each test a fresh directory; stdout.log and stderr.log are
     * reused by every call within one test.
     */
    @TempDir
    Path dir;

    /** exit code, stdout, stderr */
    String[] oraxsl(String... args) throws Exception {
        // The child's class path holds only the location the oraxsl class was loaded from.
        Path cls = Paths.get(oraxsl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> cmd = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", cls.toString(), "oracle.xdo11g.parser.v2.oraxsl"));
        cmd.addAll(Arrays.asList(args));
        // Redirecting to files rather than pipes means the child never blocks on unread output, so
        // a plain waitFor with a timeout is enough; each call overwrites the previous call's logs.
        File out = dir.resolve("stdout.log").toFile(), err = dir.resolve("stderr.log").toFile();
        Process p = new ProcessBuilder(cmd).directory(dir.toFile())
            .redirectOutput(out).redirectError(err).start();
        // A run that has not ended within 60 seconds fails the test; exitValue is read only after
        // this confirms the process ended.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "oraxsl did not end");
        // Index 0 is the exit code as a string, 1 is stdout and 2 is stderr; tests pass index 2 as
        // the assertion message so failures show the tool's errors.
        return new String[] { String.valueOf(p.exitValue()), read(out.toPath()), read(err.toPath()) };
    }

    static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    void write(String name, String text) throws Exception {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void positionalForm() throws Exception {
        write("in.xml", "<list><item>b</item><item>a</item></list>");
        write("s.xsl", SORT_XSL);
        String[] r = oraxsl("in.xml", "s.xsl", "out.txt");
        assertEquals("0", r[0], r[2]);
        assertEquals("ab", read(dir.resolve("out.txt")));
        // without a result file the output goes to stdout; -p values are XPath expressions
        r = oraxsl("-p", "sep=','", "in.xml", "s.xsl");
        assertEquals("0", r[0], r[2]);
        assertEquals("a,b,", r[1]);
    }

    @Test
    void sourceListIntoResultDirectoryWithThreads() throws Exception {
        write("in.xml", "<list><item>b</item><item>a</item></list>");
        write("in2.xml", "<list><item>d</item><item>c</item></list>");
        write("in3.xml", "<list><item>f</item><item>e</item></list>");
        write("s.xsl", SORT_XSL);
        Files.createDirectory(dir.resolve("outdir"));
        // -l takes source files until the next option, -r gives the result extension, -o the
        // output directory and -t the number of threads; each result is named as source name plus
        // "." plus extension, for example in2.xml.txt.
        String[] r = oraxsl("-v", "-w", "-l", "in.xml", "in2.xml", "in3.xml", "-s", "s.xsl",
                            "-r", "txt", "-o", "outdir", "-t", "2");
        assertEquals("0", r[0], r[2]);
        assertEquals("ab", read(dir.resolve("outdir/in.xml.txt")));
        assertEquals("cd", read(dir.resolve("outdir/in2.xml.txt")));
        assertEquals("ef", read(dir.resolve("outdir/in3.xml.txt")));
        // With -v the tool is expected to write version information and the source names to
        // stderr.
        assertTrue(r[2].contains("Release version"), r[2]);
        assertTrue(r[2].contains("in2.xml"), r[2]);
    }

    @Test
    void directoryFormResolvesRelativeReferencesInTheDirectory() throws Exception {
        Files.createDirectory(dir.resolve("in"));
        Files.createDirectory(dir.resolve("outdir"));
        // The DTD reference is relative, and l.dtd exists only inside in, so the default value
        // "fromdtd" can appear only if the reference is resolved against the input file's
        // directory rather than the working directory.
        write("in/in.xml", "<!DOCTYPE list SYSTEM \"l.dtd\"><list/>");
        write("in/l.dtd", "<!ATTLIST list a CDATA \"fromdtd\">");
        write("a.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"text\"/><xsl:template match=\"/\"><xsl:value-of select=\"list/@a\"/></xsl:template>"
            + "</xsl:stylesheet>");
        // -d names the input directory and -i the extension of the files to pick from it.
        String[] r = oraxsl("-d", "in", "-i", "xml", "-s", "a.xsl", "-r", "txt", "-o", "outdir");
        assertEquals("0", r[0], r[2]);
        assertEquals("fromdtd", read(dir.resolve("outdir/in.xml.txt")));
    }

    @Test
    void xsltVersionOption() throws Exception {
        write("in.xml", "<list><item>b</item><item>a</item><item>b</item></list>");
        // xsl:for-each-group exists only in XSLT 2.0; grouping keys come out in order of first
        // appearance, so items b, a, b give "ba".
        String body = "<xsl:output method=\"text\"/><xsl:template match=\"/\">"
            + "<xsl:for-each-group select=\"list/item\" group-by=\".\">"
            + "<xsl:value-of select=\"current-grouping-key()\"/></xsl:for-each-group></xsl:template></xsl:stylesheet>";
        write("s1.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" + body);
        write("s2.xsl", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" + body);
        // A 1.0 stylesheet that uses for-each-group fails with exit code 1 unless -m 2 forces XSLT
        // 2.0.
        assertEquals("1", oraxsl("in.xml", "s1.xsl")[0]);
        String[] r = oraxsl("-m", "2", "in.xml", "s1.xsl");
        assertEquals("0", r[0], r[2]);
        assertEquals("ba", r[1]);
        // with no -m the stylesheet's own version decides
        r = oraxsl("in.xml", "s2.xsl");
        assertEquals("0", r[0], r[2]);
        assertEquals("ba", r[1]);
    }

    @Test
    void errorsAndUsage() throws Exception {
        write("in.xml", "<list/>");
        // missing.xsl does not exist, so parsing the stylesheet fails, with the message on stderr.
        String[] r = oraxsl("in.xml", "missing.xsl");
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("Error occurred while parsing missing.xsl"), r[2]);
        // -e sends the message to the log file instead
        r = oraxsl("-e", "err.log", "in.xml", "missing.xsl");
        assertEquals("1", r[0]);
        assertTrue(read(dir.resolve("err.log")).contains("Error occurred while parsing"));
        r = oraxsl("-h");
        assertEquals("0", r[0]);
        assertTrue(r[1].startsWith("usage: oraxsl"), r[1]);
        // The missing -r is expected to be reported even though s.xsl was never written in this
        // test.
        r = oraxsl("-l", "in.xml", "-s", "s.xsl");
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("-r option not specified"), r[2]);
    }

    @Test
    void warningsOption() throws Exception {
        write("in.xml", "<list/>");
        // The text "stray" sits directly inside xsl:stylesheet; the tests below expect a warning
        // for it only when -w is given, and an empty stderr otherwise.
        write("w.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">stray"
            + "<xsl:output method=\"text\"/><xsl:template match=\"/\">ok</xsl:template></xsl:stylesheet>");
        String[] r = oraxsl("in.xml", "w.xsl");
        assertEquals("0", r[0], r[2]);
        assertEquals("ok", r[1]);
        assertEquals("", r[2]);
        r = oraxsl("-w", "in.xml", "w.xsl");
        assertEquals("0", r[0], r[2]);
        assertEquals("ok", r[1]);
        assertTrue(r[2].contains("Warning"), r[2]);
        // with -e the warning goes to the log file
        r = oraxsl("-w", "-e", "err.log", "in.xml", "w.xsl");
        assertEquals("", r[2]);
        assertTrue(read(dir.resolve("err.log")).contains("Warning"));
    }
}
