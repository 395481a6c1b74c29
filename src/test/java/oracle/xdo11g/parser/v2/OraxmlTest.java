/*
 * Runs the oraxml command-line tool in a separate JVM against files kept in one shared temporary
 * directory, and checks its exit code and combined output. files() writes a well-formed ISO-8859-1
 * document and a document with a mismatched tag once for all tests. oraxml() launches the tool
 * with the given options and returns a "code:output" string, and check() asserts on both parts.
 * Each test changes only the options it passes.
 */
package oracle.xdo11g.parser.v2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OraxmlTest {

  @TempDir
  static Path dir;
  /**
   * Absolute paths, as strings, of the two files that files() writes.
   */
  static String ok, bad;

  @BeforeAll
  static void files() throws Exception {
    // The bytes are encoded as ISO-8859-1 to match the XML declaration, so the -enc test has a
    // declared encoding to report.
    ok = Files.write(dir.resolve("f.xml"), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9</a>"
                     .getBytes("ISO-8859-1")).toString();
    bad = Files.writeString(dir.resolve("bad.xml"), "<a>\n<b>\n</a>").toString();
  }

  /** Runs oraxml in a child JVM, since it ends with System.exit; returns exit code + output. */
  static String oraxml(String... args) throws Exception {
    // Adds the location the oraxml class was loaded from to the test class path, so the child JVM
    // finds the tool even if that location is not on the test class path.
    String cp = System.getProperty("java.class.path") + File.pathSeparator
      + new File(oraxml.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    List<String> cmd = new ArrayList<>(List.of(
      new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
      "oracle.xdo11g.parser.v2.oraxml"));
    cmd.addAll(List.of(args));
    // Merging stderr into stdout puts all messages into one string in the order the tool printed
    // them.
    Process pr = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so the child cannot block on a full pipe while
    // the test waits for it to exit.
    String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // For example, "1:Error while parsing..." lets check() test the exit code with startsWith.
    return pr.waitFor() + ":" + out;
  }

  static void check(String res, String start, String text) {
    // The whole result is the failure message, so a failing test shows the tool's full output; an
    // empty text always passes contains.
    assertTrue(res.startsWith(start) && res.contains(text), res);
  }

  @Test
  void parsesWithPartialValidation() throws Exception {
    check(oraxml(ok), "0:", "parsed without errors using partial validation mode");
  }

  @Test
  void novalidate() throws Exception {
    check(oraxml("-novalidate", ok), "0:", "parsed without errors using non-validating mode");
  }

  @Test
  void enc() throws Exception {
    check(oraxml("-enc", ok), "0:", "The encoding of the input file: ISO-8859-1");
  }

  @Test
  void warning() throws Exception {
    String w = Files.writeString(dir.resolve("w.xml"), "<!DOCTYPE a [<!ELEMENT a EMPTY><!ATTLIST a x CDATA #IMPLIED>"
                                 + "<!ATTLIST a x CDATA #IMPLIED>]><a/>").toString();
    check(oraxml("-warning", w), "0:", "XML-20135: (Warning)");
  }

  @Test
  void logWritesErrorsToTheFile() throws Exception {
    Path log = dir.resolve("err.log");
    // An empty text makes this call check only exit code 1, because with -log the messages are
    // expected in the log file instead.
    check(oraxml("-log", log.toString(), bad), "1:", "");
    String logged = Files.readString(log);
    assertTrue(logged.contains("<Line 3, Column 4>: XML-20121") &&
               logged.contains("Error while parsing input file"), logged);
  }

  @Test
  void version() throws Exception {
    check(oraxml("-version"), "0:", "Parser version: ");
  }

  @Test
  void help() throws Exception {
    check(oraxml("-help"), "0:", "usage: oraxml options* <filename>");
  }

  @Test
  void brokenFileExitsWithError() throws Exception {
    check(oraxml(bad), "1:", "Error while parsing input file: " + bad);
  }

  @Test
  void secondValidationOptionIsRefused() throws Exception {
    // The tool is expected to report the conflict but still exit with 0.
    check(oraxml("-novalidate", "-dtd", ok), "0:",
          "Can have only one of the options:  -novalidate or -dtd or -schema");
  }

  @Test
  void compressAndDecompress() throws Exception {
    // An attribute, an escaped entity, a comment and a processing instruction make the round trip
    // cover each of these node kinds.
    String f = Files.writeString(dir.resolve("c.xml"), "<a x=\"1\">\n <b>hi &amp; there</b><!--c--><?p d?></a>").toString();
    check(oraxml("-comp", f), "0:", "The compressed file xml.ser is generated.");
    // The -decomp output is re-indented: each child goes on its own line, three spaces deeper than
    // its parent.
    check(oraxml("-decomp", f), "0:", "<a x=\"1\">\n   <b>hi &amp; there</b>\n   <!--c-->\n   <?p d?>\n</a>");
    // A second -decomp run checks the success message separately from the printed tree.
    check(oraxml("-decomp", f), "0:", "The input file id decompressed successfully");
  }
}
