/*
 * Round-trip tests for binary XML. Text is parsed by SAXParser into a BinXMLEncoder's handlers,
 * the bytes are decoded back through an XMLSAXSerializer, and the expected value is the
 * serializer's direct output for the same text. Other tests read the bytes with an InfosetReader
 * and seek back to saved offsets. They also build a read-only XMLDocument on such a reader, encode
 * with a registered schema, keep the stream in a file page manager, and read from a URL and from a
 * Blob. The rest check that broken streams and failing output raise errors instead of hanging.
 */
package oracle.xdo11g.binxml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.SAXParser;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLSAXSerializer;
import oracle.xdo11g.scalable.BinaryStream;
import oracle.xdo11g.scalable.FilePageManager;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Binary XML: encoder and decoder round trips, pull reading, lazy DOM, schema-aware streams. */
class BinXMLTest {

    /**
     * JUnit creates a new directory for each test. It holds the schema, the page file and the
     * binary file.
     */
    @TempDir
    Path tmp;

    /**
     * One object is cast to every handler interface, so it must implement them all, as
     * XMLSAXSerializer does here. The declaration handler is passed in as a SAX property.
     */
    static SAXParser parser(Object h) throws Exception {
        SAXParser sp = new SAXParser();
        sp.setContentHandler((org.xml.sax.ContentHandler) h);
        sp.setLexHandler((org.xml.sax.ext.LexicalHandler) h);
        sp.setDTDHandler((org.xml.sax.DTDHandler) h);
        sp.setProperty("http://xml.org/sax/properties/declaration-handler", h);
        return sp;
    }

    /** The text the serializer makes of the parsed document. */
    static String serialize(String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parser(new XMLSAXSerializer(out)).parse(new StringReader(xml));
        // This direct serialization is the reference each decode is compared with. The tests
        // therefore check that the binary path matches it, not that the input text comes back byte
        // for byte.
        return out.toString("UTF-8");
    }

    static void encode(BinXMLStream stream, String xml) throws Exception {
        BinXMLEncoder enc = stream.getEncoder();
        SAXParser sp = new SAXParser();
        sp.setContentHandler(enc.getContentHandler());
        sp.setLexHandler(enc.getLexicalHandler());
        sp.setDTDHandler(enc.getDTDHandler());
        // All four handlers are wired so that DTD declarations, comments and CDATA reach the
        // encoder, not only elements and text.
        sp.setProperty("http://xml.org/sax/properties/declaration-handler", enc.getDeclHandler());
        sp.parse(new StringReader(xml));
    }

    static byte[] encode(String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call creates its own processor, so decoding cannot rely on anything the encoding
        // processor kept.
        encode(BinXMLProcessorFactory.createProcessor().createBinXMLStream(out), xml);
        return out.toByteArray();
    }

    static String decode(BinXMLStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLSAXSerializer ser = new XMLSAXSerializer(out);
        stream.getDecoder().decode(ser, ser);
        return out.toString("UTF-8");
    }

    static String decode(byte[] bytes) throws Exception {
        return decode(BinXMLProcessorFactory.createProcessor().createBinXMLStream(bytes));
    }

    static String print(XMLDocument doc) throws Exception {
        StringWriter w = new StringWriter();
        doc.print(new PrintWriter(w));
        return w.toString();
    }

    /**
     * Renders the current event as its code, plus the qualified name for codes 1 and 2 or the
     * value for codes 4 and 5. Code 1 on element r gives '1r', and code 7 gives '7'.
     */
    static String event(InfosetReader r) {
        int ev = r.getEventType();
        if (ev == 1 || ev == 2)
            return ev + ((QxName) r.getQName()).getQName();
        return (ev == 4 || ev == 5) ? ev + r.getValue() : "" + ev;
    }

    /**
     * DOC covers an XML declaration and an internal DTD with element, attribute-list, entity and
     * notation declarations. It also has PIs inside and outside the root, default and prefixed
     * namespaces, an undeclared default, CDATA, a comment and a 5000-character text run.
     */
    static final String DOC =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE r [\n<!ELEMENT r ANY>\n<!ATTLIST r id CDATA #IMPLIED>\n"
        + "<!ENTITY e \"val\">\n<!NOTATION n SYSTEM \"n.txt\">\n]>\n"
        + "<?pi one?>\n"
        + "<r id=\"1\" xmlns=\"urn:d\" xmlns:p=\"urn:p\" p:a=\"2\">\n"
        + "  <p:c p:x=\"y\">t&amp;t<![CDATA[<cd>]]></p:c><!--cm-->\n"
        + "  <d xmlns=\"\">" + "x".repeat(5000) + "</d>\n"
        + "  <?pi2 data here?><i>1</i><i>2</i><i k=\"v\">3</i><j/>\n"
        + "</r>";

    @Test
    void encodeAndDecodeWithAnotherProcessor() throws Exception {
        byte[] bytes = encode(DOC);
        // The first and last bytes are checked against fixed values of the format.
        assertEquals(0x9f, bytes[0] & 0xff);
        assertEquals(0xa0, bytes[bytes.length - 1] & 0xff);

        String expected = serialize(DOC);
        assertEquals(expected, decode(bytes));
        BinXMLStream stream = BinXMLProcessorFactory.createProcessor().createBinXMLStream(bytes);
        // The same decoded text is read a second time, as a byte stream from the decoder's
        // serializer instead of through SAX handlers.
        try (InputStream in = stream.getDecoder().getSerializer().getInputStream()) {
            assertEquals(expected, new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    void pullReadingAndSeek() throws Exception {
        byte[] bytes = encode("<r><i>a</i><i>b</i></r>");
        InfosetReader r = BinXMLProcessorFactory.createProcessor().createBinXMLStream(bytes)
            .getDecoder().getReader();
        List<String> events = new ArrayList<>();
        InfosetReader.Offset second = null;
        // The sixth recorded event is '1i' for the second i, so that is the offset saved.
        do {
            r.next();
            events.add(event(r));
            if (events.size() == 6)
                second = r.getOffset();
        } while (r.getEventType() != 8);
        // The loop stops on code 8, which is also recorded. This gives ten events for a root
        // holding two elements with text.
        assertEquals(Arrays.asList("7", "1r", "1i", "4a", "2i", "1i", "4b", "2i", "2r", "8"), events);

        // Seeking puts the reader back on the second i, and next continues with its text b.
        r.seek(second);
        assertEquals("1i", event(r));
        r.next();
        assertEquals("4b", event(r));

        // skip passes the whole element and stops on its end; the sibling is announced by hasNext
        InfosetReader first = BinXMLProcessorFactory.createProcessor().createBinXMLStream(bytes)
            .getDecoder().getReader();
        first.next();
        first.next();
        first.next();
        // After three next calls the reader is on the first i ('7', '1r', '1i'). skip then leaves
        // it on '2i', the end of that element.
        first.skip();
        assertEquals("2i", event(first));
        assertTrue(first.hasNext());
        first.next();
        assertEquals("1i", event(first));
    }

    @Test
    void lazyDomReadBackFromBinary() throws Exception {
        String xml = "<r xmlns:p=\"urn:p\" a=\"1\"><p:x b=\"2\">text<!--c--><?pi d?></p:x>"
            + "<i>1</i><i>2</i><i>3</i><y/>tail<z><w>q</w></z></r>";
        DOMParser dp = new DOMParser();
        dp.setPreserveWhitespace(true);
        dp.parse(new StringReader(xml));
        XMLDocument doc = dp.getDocument();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The DOM is written through an InfosetWriter made by the encoder instead of through SAX
        // events.
        doc.save(BinXMLProcessorFactory.createProcessor().createBinXMLStream(out)
                     .getEncoder().createInfosetWriter());

        XMLDocument lazy = new XMLDocument();
        // The read-only document takes its content from the InfosetReader rather than from a
        // parse, and printing it must match the original DOM.
        lazy.setScalable(XMLDocument.READ_ONLY);
        lazy.setInfosetReader(BinXMLProcessorFactory.createProcessor()
                                  .createBinXMLStream(out.toByteArray()).getDecoder().getReader());
        assertEquals(print(doc), print(lazy));
    }

    @Test
    void schemaAwareEncodingWithLocalSchema() throws Exception {
        Path xsd = tmp.resolve("po.xsd");
        Files.writeString(xsd,
            "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"po\">"
            + "<xs:complexType><xs:sequence>"
            + "<xs:element name=\"ship\" type=\"xs:string\"/>"
            + "<xs:element name=\"note\" type=\"xs:string\" minOccurs=\"0\"/>"
            + "<xs:element name=\"item\" maxOccurs=\"unbounded\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"name\" type=\"xs:string\"/><xs:element name=\"qty\" type=\"xs:int\"/>"
            + "</xs:sequence><xs:attribute name=\"id\" type=\"xs:string\"/></xs:complexType></xs:element>"
            + "</xs:sequence><xs:attribute name=\"date\" type=\"xs:string\"/></xs:complexType>"
            + "</xs:element></xs:schema>");
        String xml = "<po date=\"2024-01-01\"><ship>Home</ship><item id=\"a\"><name>pen</name>"
            + "<qty>2</qty></item><item id=\"b\"><name>ink</name><qty>3</qty></item></po>";

        BinXMLProcessor proc = BinXMLProcessorFactory.createProcessor();
        // The decoding processor registers the same schema before it reads the bytes.
        proc.registerSchema(xsd.toUri().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinXMLEncoder enc = proc.createBinXMLStream(out).getEncoder();
        // Schema-aware encoding is switched on and bound to the same URL string the schema was
        // registered under.
        enc.setProperty(BinXMLEncoder.ENC_SCHEMA_AWARE, true);
        enc.setSchema(xsd.toUri().toURL().toString());
        SAXParser sp = new SAXParser();
        sp.setContentHandler(enc.getContentHandler());
        // The document has no DTD, comments or CDATA, so the content handler alone carries it.
        sp.parse(new StringReader(xml));
        byte[] bytes = out.toByteArray();
        assertEquals(0x91, bytes[7] & 0xff); // SCHSST1 right after the DOC header
        assertEquals(0x94, bytes[bytes.length - 2] & 0xff);

        BinXMLProcessor proc2 = BinXMLProcessorFactory.createProcessor();
        proc2.registerSchema(xsd.toUri().toURL());
        assertEquals(serialize(xml), decode(proc2.createBinXMLStream(bytes)));
    }

    @Test
    void streamKeptInFilePageManager() throws Exception {
        StringBuilder xml = new StringBuilder("<a>");
        // 500 elements, each with an attribute and text, make a stream larger than
        // BinaryStream.BUFSIZE, which the page-file size check confirms.
        for (int i = 0; i < 500; i++)
            xml.append("<i n=\"").append(i).append("\">item ").append(i).append("</i>");
        xml.append("</a>");
        File pages = tmp.resolve("pages.dat").toFile();

        BinXMLStream stream = BinXMLProcessorFactory.createProcessor().createBinXMLStream();
        ((BinaryStream) stream).setPageManager(new FilePageManager(pages.getPath(), "rw"));
        encode(stream, xml.toString());
        assertTrue(pages.length() > BinaryStream.BUFSIZE);
        assertEquals(serialize(xml.toString()), decode(stream));

        // an offset on a later page is found again
        InfosetReader r = stream.getDecoder().getReader();
        InfosetReader.Offset last = null;
        // Keeps the offset of the last code-1 event, which is the i whose n is 499 and lies on a
        // later page.
        for (r.next(); r.getEventType() != 8; r.next())
            if (r.getEventType() == 1)
                last = r.getOffset();
        r.seek(last);
        assertEquals("499", r.getAttributes().getValue("n"));
    }

    /** Whitespace runs at the form limits, values of 16384 UTF-8 bytes and more, non-ASCII PIs. */
    @Test
    void lengthLimitsSurviveTheRoundTrip() throws Exception {
        // Each é is two UTF-8 bytes, so 9000 of them come to 18000 bytes, above 16384. The string
        // is used as element text and again as an attribute value.
        String e = "é".repeat(9000);
        // Between empty elements sit runs of 31, 32 and 33 whitespace characters, then runs of
        // 8191 and 8192.
        for (String xml : new String[] {
                 "<r><a/>" + " ".repeat(31) + "<b/>" + " ".repeat(32) + "<c/>" + "\t".repeat(33)
                     + "<d/>" + "\n".repeat(8191) + "<e/>" + " ".repeat(8192) + "<f/></r>",
                 "<r><a>" + e + "</a><b v=\"" + e + "\"/></r>",
                 "<r><?pé x?><?p yé?></r>" })
            assertEquals(serialize(xml), decode(encode(xml)), xml.substring(0, 12));
    }

    @Test
    void streamsFromUrlAndBlob() throws Exception {
        String xml = "<r><i>a</i></r>";
        Path file = tmp.resolve("doc.bin");
        Files.write(file, encode(xml));
        BinXMLProcessor proc = BinXMLProcessorFactory.createProcessor();
        assertEquals(serialize(xml), decode(proc.createBinXMLStream(file.toUri().toURL())));

        // a Blob that, like JDBC, counts positions from 1
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The proxy Blob answers only length, getBytes and setBinaryStream, all from one in-memory
        // buffer. Any other method throws, so the stream code must manage with these three.
        Blob blob = (Blob) Proxy.newProxyInstance(Blob.class.getClassLoader(), new Class[] {Blob.class},
            (p, m, args) -> {
                switch (m.getName()) {
                    case "length": return (long) data.size();
                    case "getBytes":
                        // The 1-based position becomes an array index: position 1 with length 5
                        // copies indices 0 to 4.
                        return Arrays.copyOfRange(data.toByteArray(), (int) (long) args[0] - 1,
                                                  (int) (long) args[0] - 1 + (int) args[1]);
                    case "setBinaryStream":
                        // A position below 1 is refused as JDBC would refuse it, so the encoder
                        // must ask for position 1 or later.
                        if ((long) args[0] < 1)
                            throw new SQLException("position " + args[0]);
                        return data;
                    default: throw new UnsupportedOperationException(m.getName());
                }
            });
        encode(proc.createBinXMLStream(blob), xml);
        // Encoding wrote into data through setBinaryStream. Decoding reads it back from the same
        // blob through length and getBytes.
        assertEquals(serialize(xml), decode(proc.createBinXMLStream(blob)));
    }

    @Test
    void infosetWriterCopiesPisAndWritesXInclude() throws Exception {
        String xml = "<r><x>text<?pi d?></x></r>";
        XMLDocument lazy = new XMLDocument();
        lazy.setScalable(XMLDocument.READ_ONLY);
        lazy.setInfosetReader(BinXMLProcessorFactory.createProcessor()
                                  .createBinXMLStream(encode(xml)).getDecoder().getReader());
        // the unexpanded root is copied from the reader by StreamWriter.writeElement
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        lazy.save(BinXMLProcessorFactory.createProcessor().createBinXMLStream(out)
                      .getEncoder().createInfosetWriter());
        // Saving the read-only copy must give the same serialized output as the source text.
        assertEquals(serialize(xml), decode(out.toByteArray()));

        BinXMLStream src = BinXMLProcessorFactory.createProcessor().createBinXMLStream(encode(xml));
        ((BinXMLStreamImpl) src).setStreamURI("file:/src.bin");
        InfosetReader r = src.getDecoder().getReader();
        r.next();
        // After two next calls the reader is on element r ('7', then '1r').
        r.next();
        out.reset();
        InfosetWriter w = BinXMLProcessorFactory.createProcessor().createBinXMLStream(out)
            .getEncoder().createInfosetWriter();
        // The writer builds a stream by hand: code 7, a code-1 event named doc, the reference,
        // then codes 2 and 8. This is the same code order the reader produced in
        // pullReadingAndSeek, and each event is committed with save.
        w.createEvent(7);
        w.save();
        w.createEvent(1);
        w.setQName(QxNameHash.create("", "doc", ""));
        w.save();
        // saveReference reports true here. Read back, the reference appears as an XInclude include
        // element whose href is the source URI.
        assertTrue(w.saveReference(r, r.getOffset()));
        w.createEvent(2);
        w.save();
        w.createEvent(8);
        w.save();
        InfosetReader back = BinXMLProcessorFactory.createProcessor().createBinXMLStream(out.toByteArray())
            .getDecoder().getReader();
        back.next();
        back.next();
        // The third next passes 7 and doc and lands on the include.
        back.next();
        assertEquals("{http://www.w3.org/2001/XInclude}include", back.getQName().toString());
        assertEquals("file:/src.bin", back.getAttributes().getValue("href"));
    }

    /** Every event but an end is found again by seek, in array, mixed and namespaced content. */
    @Test
    void seekReproducesEveryEvent() throws Exception {
        // The input has a comment before the root, repeated namespaced siblings, text between
        // elements, and nested children with a comment among them. It also has CDATA, two elements
        // that undeclare the default namespace, tail text and a PI.
        String xml = "<!--pre--><r xmlns=\"urn:d\" xmlns:p=\"urn:p\"><p:i>a</p:i><p:i>b</p:i> t "
            + "<p:i k=\"1\"><j>x</j><j>y</j><!--c--><j>z</j></p:i><![CDATA[cd]]><e xmlns=\"\"/>"
            + "<e xmlns=\"\"/>tail<?pi d?></r>";
        InfosetReader r = BinXMLProcessorFactory.createProcessor().createBinXMLStream(encode(xml))
            .getDecoder().getReader();
        List<InfosetReader.Offset> offsets = new ArrayList<>();
        List<String> events = new ArrayList<>();
        do {
            r.next();
            // Offsets and renderings are stored in two lists that share an index, and code-2
            // events are left out of both.
            if (r.getEventType() != 2) {
                offsets.add(r.getOffset());
                events.add(event(r));
            }
        } while (r.getEventType() != 8);
        // Checks that the walk reached the prefixed and nested events, so the seek loop is not run
        // over a truncated list.
        assertTrue(events.contains("1p:i") && events.contains("4z"), events.toString());
        for (int i = 0; i < offsets.size(); i++) {
            r.seek(offsets.get(i));
            // The offset's own string is used as the failure message.
            assertEquals(events.get(i), event(r), offsets.get(i).toString());
        }
    }

    @Test
    void invalidStreamsFail() throws Exception {
        // Both hand-built streams share this seven-byte head and differ only in what follows it.
        // Each must make decode throw BinXMLException.
        byte[] head = {(byte) 0x9f, 1, 0x42, (byte) 0x9e, 0, 0, 0};
        byte[] unknownOpcode = Arrays.copyOf(head, 8);
        unknownOpcode[7] = (byte) 0xe5;
        assertThrows(BinXMLException.class, () -> decode(unknownOpcode));
        byte[] undefinedToken = Arrays.copyOf(head, 10);
        undefinedToken[7] = (byte) 0xc8; // element start by a token nobody defined
        undefinedToken[9] = 0x77;
        assertThrows(BinXMLException.class, () -> decode(undefinedToken));
        byte[] bytes = encode(DOC);
        // The timeout turns a decoder that keeps waiting on a cut stream into a test failure
        // instead of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // without the ENDSEC, and cut inside the long text
            for (int len : new int[] {bytes.length - 1, 3000})
                assertThrows(BinXMLException.class, () -> decode(Arrays.copyOf(bytes, len)));
        });
    }

    @Test
    void serializerReaderEndsOnABadStream() throws Exception {
        // Three arbitrary bytes do not form a valid stream.
        BinXMLSerializer ser = BinXMLProcessorFactory.createProcessor()
            .createBinXMLStream(new byte[] {1, 2, 3}).getDecoder().getSerializer();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // The reader must report end of input at once instead of blocking; the timeout
            // enforces this.
            try (Reader r = ser.getReader()) {
                assertEquals(-1, r.read());
            }
        });
    }

    @Test
    void encodingIntoAFailingStreamReportsTheError() throws Exception {
        // Every write throws, so the encoder's first flush reaches the failure.
        java.io.OutputStream broken = new java.io.OutputStream() {
            public void write(int b) throws java.io.IOException {
                throw new java.io.IOException("disk full");
            }
        };
        BinXMLStream stream = BinXMLProcessorFactory.createProcessor().createBinXMLStream(broken);
        // the write fails when endDocument flushes; the parse must not end as if all was written
        assertThrows(org.xml.sax.SAXException.class, () -> encode(stream, "<a>hi</a>"));
    }
}
