/*
 * Checks that a database-backed metadata provider stores the namespaces, tokens and compiled
 * schemas of binary XML so that processors built on separate providers can share them. Each test
 * gets a fresh in-memory H2 database built from a classpath script, and every provider is pointed
 * at it by URL alone. Because providers never share objects, any data a second provider sees must
 * have come through the database. encode feeds SAX events into a processor's encoder, decode
 * serializes a stream back to text, and namespaceId reads the namespace table directly to check
 * what a provider wrote.
 */
package oracle.xdo11g.binxml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.UUID;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.SAXParser;
import oracle.xdo11g.parser.v2.XMLSAXSerializer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The database metadata provider over an embedded H2 repository made from binxml-repository.sql. */
class DBMetadataProviderTest {

    String url;
    Connection db;

    @BeforeEach
    void createRepository() throws Exception {
        // A random UUID gives each test its own named database, and DB_CLOSE_DELAY=-1 keeps it
        // alive while no connection is open, so providers that connect later by URL see the same
        // data.
        url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
        db = DriverManager.getConnection(url, "sa", "");
        // The tests rely on the tables and rows this script creates, so it has to run before any
        // provider is built.
        db.createStatement().execute(
            "RUNSCRIPT FROM 'classpath:/oracle/xdo11g/binxml/binxml-repository.sql'");
    }

    /**
     * Each call returns a new provider with the same URL and credentials as the test's own
     * connection.
     */
    DBBinXMLMetadataProvider provider() throws Exception {
        DBBinXMLMetadataProvider p = BinXMLMetadataProviderFactory.createDBMetadataProvider();
        p.setConnStr(url, "sa", "");
        return p;
    }

    /**
     * The SAX parser drives the encoder's content handler, so once parse returns, out holds the
     * whole binary stream.
     */
    static byte[] encode(BinXMLProcessor proc, String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinXMLEncoder enc = proc.createBinXMLStream(out).getEncoder();
        SAXParser sp = new SAXParser();
        sp.setContentHandler(enc.getContentHandler());
        sp.parse(new StringReader(xml));
        return out.toByteArray();
    }

    static String decode(BinXMLProcessor proc, byte[] bytes) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        proc.createBinXMLStream(bytes).getDecoder().decode(new XMLSAXSerializer(pw), null);
        pw.flush();
        // Whitespace between tags is removed so the result can be compared with compact input
        // whatever indentation the serializer writes.
        return sw.toString().replaceAll(">\\s+<", "><");
    }

    long namespaceId(String uri) throws Exception {
        PreparedStatement ps = db.prepareStatement("SELECT id FROM binxml_namespace WHERE uri = ?");
        ps.setString(1, uri);
        ResultSet rs = ps.executeQuery();
        // A missing namespace gives -1, so it fails the equality checks instead of throwing.
        return rs.next() ? rs.getLong(1) : -1;
    }

    @Test
    void encodeThenDecodeWithSecondProviderOnSameDatabase() throws Exception {
        // Element b and attribute k are in urn:x, and c is in no namespace, so both kinds of token
        // get encoded.
        String xml = "<p:a xmlns:p=\"urn:x\"><p:b k=\"v\">hi</p:b><c>yo</c></p:a>";
        BinXMLProcessor proc1 = BinXMLProcessorFactory.createProcessor(provider());
        byte[] bytes = encode(proc1, xml);

        // the new namespace got the next free id in the repository
        assertEquals(9, namespaceId("urn:x"));

        // The second provider has no state in memory, so it can only decode the bytes if it reads
        // the tokens from the database.
        BinXMLProcessor proc2 = BinXMLProcessorFactory.createProcessor(provider());
        assertTrue(decode(proc2, bytes).contains(xml));
        assertEquals(proc1.getTokenId("urn:x", "b", false), proc2.getTokenId("urn:x", "b", false));
        // Decoding neither adds a second row for urn:x nor changes its id.
        assertEquals(9, namespaceId("urn:x"));
    }

    @Test
    void tokensOfTheRepositoryKeepTheirIds() throws Exception {
        // The namespace and two token rows are inserted before any provider exists; the last
        // column takes the same flag as the third argument of getTokenId.
        PreparedStatement ns = db.prepareStatement("INSERT INTO binxml_namespace VALUES (?, ?)");
        ns.setLong(1, 40);
        ns.setString(2, "urn:t");
        ns.execute();
        PreparedStatement tok = db.prepareStatement("INSERT INTO binxml_token VALUES (?, ?, ?, ?)");
        for (Object[] t : new Object[][] { { 5000L, "item", false }, { 5001L, "code", true } }) {
            tok.setLong(1, (Long) t[0]);
            tok.setLong(2, 40);
            tok.setString(3, (String) t[1]);
            tok.setBoolean(4, (Boolean) t[2]);
            tok.execute();
        }

        // by name: the encoder side asks for the namespace's token set
        BinXMLProcessor proc1 = BinXMLProcessorFactory.createProcessor(provider());
        assertEquals(5000, proc1.getTokenId("urn:t", "item", false));
        assertEquals(5001, proc1.getTokenId("urn:t", "code", true));
        byte[] bytes = encode(proc1, "<t:item xmlns:t=\"urn:t\" t:code=\"1\"/>");
        // Encoding keeps the namespace id found in the repository rather than assigning a new one.
        assertEquals(40, namespaceId("urn:t"));

        // by id: a fresh processor finds the token and its namespace in the repository
        BinXMLProcessor proc2 = BinXMLProcessorFactory.createProcessor(provider());
        assertEquals(new QName("urn:t", "item"), proc2.getTokenName(5000));
        // No token 4999 is stored, so the lookup by id throws instead of returning null.
        assertThrows(BinXMLException.class, () -> proc2.getTokenName(4999));
        assertTrue(decode(proc2, bytes).contains("<t:item xmlns:t=\"urn:t\" t:code=\"1\"/>"));
    }

    @Test
    void saveSchemaThenReadBackById(@TempDir Path dir) throws Exception {
        String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xs:element name=\"r\" type=\"xs:string\"/></xs:schema>";
        Path file = dir.resolve("r.xsd");
        Files.writeString(file, xsd);
        // The file's URL string is the key under which the schema is saved and later looked up.
        String key = file.toUri().toURL().toExternalForm();

        DBBinXMLMetadataProvider p1 = provider();
        BinXMLVocabId id = p1.saveSchema(key);
        assertEquals(16, id.getVocabID().length);

        // a second provider on the same database reads the annotated schema back by id and key
        DBBinXMLMetadataProvider p2 = provider();
        String compiled = read(p2.getCompiledSchema(id));
        assertTrue(compiled.contains("name=\"r\""));
        // The stored text is the compiled schema: it carries a csx:propertyID annotation as well
        // as the original declarations.
        assertTrue(compiled.contains("csx:propertyID=\"101\""));
        assertEquals(compiled, read(p2.getCompiledSchema(key)));
        // Saving the same key a second time returns the id already stored.
        assertArrayEquals(id.getVocabID(), p2.saveSchema(key).getVocabID());

        BinXMLVocabId other = new BinXMLVocabId();
        other.setVocabID(new byte[16]);
        // An id that is not in the repository, like the unknown key below, gives null rather than
        // an exception.
        assertNull(p2.getCompiledSchema(other));
        assertNull(p2.getCompiledSchema("file:/none.xsd"));
    }

    static String read(Reader r) throws Exception {
        StringWriter w = new StringWriter();
        // transferTo copies the reader through to its end.
        r.transferTo(w);
        return w.toString();
    }

    @Test
    void schemaAwareStreamDecodesWithTheSavedSchema(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("po.xsd");
        Files.writeString(file, "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"po\">"
            + "<xs:complexType><xs:sequence><xs:element name=\"ship\" type=\"xs:string\"/>"
            + "<xs:element name=\"qty\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element></xs:schema>");
        String key = file.toUri().toURL().toExternalForm();
        String xml = "<po><ship>Home</ship><qty>2</qty></po>";
        // The schema is saved by a provider used only for this call, so the encoder and decoder
        // below find it through the database.
        BinXMLVocabId id = provider().saveSchema(key);

        // no local registerSchema: with the DB provider the encoder takes the schema by its key
        BinXMLProcessor proc1 = BinXMLProcessorFactory.createProcessor(provider());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinXMLEncoder enc = proc1.createBinXMLStream(out).getEncoder();
        enc.setProperty(BinXMLEncoder.ENC_SCHEMA_AWARE, true);
        // The encoder gets only the key, and the provider resolves that key from the repository.
        enc.setSchema(key);
        SAXParser sp = new SAXParser();
        sp.setContentHandler(enc.getContentHandler());
        sp.parse(new StringReader(xml));
        // Bytes 10 through 25 of the stream are compared with the 16-byte vocabulary id that
        // saveSchema returned.
        assertArrayEquals(id.getVocabID(), Arrays.copyOfRange(out.toByteArray(), 10, 26));

        // the decoder finds the schema in the repository by the id the stream carries
        assertTrue(decode(BinXMLProcessorFactory.createProcessor(provider()), out.toByteArray()).contains(xml));
    }
}
