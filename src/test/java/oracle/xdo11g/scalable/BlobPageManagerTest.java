/*
 * Tests BlobPageManager, which keeps parser pages in a BLOB reached through a JDBC connection.
 * Each test gets a fresh in-memory H2 database, opened before it and closed after it. One test
 * parses a large document in partial-DOM mode with the manager and compares the result with a
 * plain parse. The other writes, rewrites and deletes pages directly and reads them back through
 * read().
 */
package oracle.xdo11g.scalable;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.XMLDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Pages kept in a temporary BLOB. */
class BlobPageManagerTest {

    Connection conn;

    @BeforeEach
    void open() throws Exception {
        // An unnamed in-memory H2 database is private to this connection and gone once it is
        // closed, so tests never see each other's pages.
        conn = DriverManager.getConnection("jdbc:h2:mem:", "sa", "");
    }

    @AfterEach
    void close() throws Exception {
        conn.close();
    }

    static String print(XMLDocument doc) throws Exception {
        StringWriter w = new StringWriter();
        doc.print(w);
        return w.toString();
    }

    @Test
    void partialDomKeepsItsPagesInTheBlob() throws Exception {
        // Two thousand items make the document large enough that paging is expected to write past
        // offset 4096.
        StringBuilder sb = new StringBuilder("<list>");
        for (int i = 0; i < 2000; i++)
            sb.append("<item n=\"").append(i).append("\">text ").append(i).append("</item>");
        String xml = sb.append("</list>").toString();

        BlobPageManager pm = new BlobPageManager(conn);
        DOMParser p = new DOMParser();
        p.setAttribute(DOMParser.PAGE_MANAGER, pm);
        p.setAttribute(DOMParser.PARTIAL_DOM, Boolean.TRUE);
        p.parse(new StringReader(xml));
        XMLDocument doc = p.getDocument();
        // lastOffset is read directly from the manager as the end of the written data; a value
        // past 4096 shows that pages actually went to the BLOB.
        assertTrue(pm.lastOffset > 4096, "pages were written to the BLOB");

        DOMParser plain = new DOMParser();
        plain.parse(new StringReader(xml));
        assertEquals(2000, doc.getDocumentElement().getChildNodes().getLength());
        // Paging must not change the content: both documents must print the same text.
        assertEquals(print(plain.getDocument()), print(doc));
    }

    @Test
    void rewrittenAndDeletedPagesMoveTheOthers() throws Exception {
        BlobPageManager pm = new BlobPageManager(conn);
        byte[] a = "aaaa".getBytes(), b = "bbbbbb".getBytes(), c = "cc".getBytes();
        // The three pages are 4, 6 and 2 bytes long, so a rewritten page of a different length
        // forces the pages after it to move.
        PageManager.PageId pa = pm.writePage(a, 0, a.length);
        PageManager.PageId pb = pm.writePage(b, 0, b.length);
        PageManager.PageId pc = pm.writePage(c, 0, c.length);

        byte[] longer = "BBBBBBBBBB".getBytes();
        pm.writePage(pb, longer, 0, longer.length);
        assertEquals("aaaa", read(pm, pa, 4));
        assertEquals("BBBBBBBBBB", read(pm, pb, 10));
        assertEquals("cc", read(pm, pc, 2));

        byte[] shorter = "B".getBytes();
        pm.writePage(pb, shorter, 0, shorter.length);
        assertEquals("B", read(pm, pb, 1));
        assertEquals("cc", read(pm, pc, 2));
        assertEquals("aaaa", read(pm, pa, 4));

        pm.deletePage(pc);
        // The expected 5 is the 4 bytes of page a plus the 1 byte left in page b, so after the
        // rewrites and the delete, the remaining pages are expected to sit next to each other with
        // no gap.
        assertEquals(5, pm.lastOffset);
        PageManager.PageId pd = pm.writePage(c, 0, c.length);
        assertEquals("cc", read(pm, pd, 2));
        pm.close();
    }

    static String read(PageManager pm, PageManager.PageId id, int len) {
        byte[] buf = new byte[len];
        // readPage returns the number of bytes it copied, so comparing that number with a buffer
        // of exactly len bytes checks the stored page length.
        assertEquals(len, pm.readPage(id, buf, 0));
        return new String(buf);
    }
}
