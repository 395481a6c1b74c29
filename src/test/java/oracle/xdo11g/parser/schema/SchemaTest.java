/*
 * Tests XML Schema support from end to end: the oraxml command line run in a child JVM, DOMParser
 * and SAXParser validating against a fixed schema, validation and guidance queries on a document
 * already parsed, and the engine for simple types, facets and regular expressions. Most cases use
 * the PO_XSD order schema written to a temporary directory. Instances either find it through
 * xsi:noNamespaceSchemaLocation or are given it directly. Helpers write files, build instance text
 * and attach a schema to a parsed document. Expected errors are matched as substrings of exception
 * messages or of process output.
 */
package oracle.xdo11g.parser.schema;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.SAXParser;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLParseException;
import oracle.xdo11g.parser.v2.oraxml;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NameList;

class SchemaTest {

    /**
     * order holds qty (a positiveInteger), code (two capitals, then three digits) and an optional
     * item. item has simple content of the colour type, which allows only red or green with at
     * most five characters, and it needs a when attribute of type date.
     */
    static final String PO_XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
        + "<xs:element name=\"order\"><xs:complexType><xs:sequence>"
        + "<xs:element name=\"qty\" type=\"xs:positiveInteger\"/>"
        + "<xs:element name=\"code\"><xs:simpleType><xs:restriction base=\"xs:string\">"
        + "<xs:pattern value=\"[A-Z]{2}\\d{3}\"/></xs:restriction></xs:simpleType></xs:element>"
        + "<xs:element name=\"item\" type=\"itemType\" minOccurs=\"0\"/>"
        + "</xs:sequence></xs:complexType></xs:element>"
        + "<xs:simpleType name=\"colour\"><xs:restriction base=\"xs:string\">"
        + "<xs:enumeration value=\"red\"/><xs:enumeration value=\"green\"/>"
        + "<xs:maxLength value=\"5\"/></xs:restriction></xs:simpleType>"
        + "<xs:complexType name=\"itemType\"><xs:simpleContent><xs:extension base=\"colour\">"
        + "<xs:attribute name=\"when\" type=\"xs:date\" use=\"required\"/>"
        + "</xs:extension></xs:simpleContent></xs:complexType>"
        + "</xs:schema>";

    /**
     * Builds an order instance that names po.xsd by a relative location, so the schema file must
     * sit beside the instance file; item is inserted as given and may be empty.
     */
    static String order(String qty, String code, String item) {
        return "<order xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:noNamespaceSchemaLocation=\"po.xsd\"><qty>" + qty + "</qty><code>" + code
            + "</code>" + item + "</order>";
    }

    /**
     * A valid item: red is in the enumeration and 2020-02-28 is a real date.
     */
    static final String OK_ITEM = "<item when=\"2020-02-28\">red</item>";

    @TempDir
    Path dir;

    private Path write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        return p;
    }

    /** Runs oraxml in a child JVM (it calls System.exit); returns exit code + "|" + stdout + stderr. */
    private static String oraxml(String... args) throws Exception {
        // Four fixed entries come before the arguments: the java executable, -cp, the class path
        // and the main class.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        // the class path plus where oraxml was loaded from (a launcher may load it elsewhere)
        cmd[2] = System.getProperty("java.class.path") + File.pathSeparator
            + new File(oraxml.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        cmd[3] = "oracle.xdo11g.parser.v2.oraxml";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // stderr is merged into stdout so one stream holds every message; the output is read to
        // its end before waitFor, because a child blocked on a full pipe would never exit.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor() + "|" + out;
    }

    @Test
    void oraxmlSchemaValidation() throws Exception {
        // The schema is written as po.xsd in the same directory as the instances, matching the
        // location that order() puts in each instance.
        write("po.xsd", PO_XSD);
        Path ok = write("ok.xml", order("3", "AB123", OK_ITEM));
        String r = oraxml("-schema", ok.toString());
        assertTrue(r.startsWith("0|"), r);
        assertTrue(r.contains("parsed without errors using Schema validation mode"), r);

        // Each row pairs an instance with the message it must produce: 0 is not a positive
        // integer, ab1 misses the pattern, blue is not in the enumeration, February 30 is not a
        // date, and the required when attribute is absent.
        String[][] bad = {
            { order("0", "AB123", ""), "Invalid text '0' in element: 'qty'" },
            { order("3", "ab1", ""), "Invalid text 'ab1' in element: 'code'" },
            { order("3", "AB123", "<item when=\"2020-02-28\">blue</item>"),
              "Invalid text 'blue' in element: 'item'" },
            { order("3", "AB123", "<item when=\"2020-02-30\">red</item>"),
              "Invalid value '2020-02-30' for attribute: 'when'" },
            { order("3", "AB123", "<item>red</item>"), "Missing Attribute 'when'" },
        };
        for (String[] b : bad) {
            // Every bad case reuses bad.xml and overwrites the previous one; the expected output
            // names this path, followed by the message in parentheses.
            Path f = write("bad.xml", b[0]);
            r = oraxml("-schema", f.toString());
            // Exit code 1 marks a failed parse, where the valid instance gave 0.
            assertTrue(r.startsWith("1|"), r);
            assertTrue(r.contains("Error while parsing input file: " + f + "(" + b[1] + ")"), r);
        }
    }

    @Test
    void fixedSchemaOnDomAndSaxParsers() throws Exception {
        // XSDBuilder compiles the schema from a file URL, and the same compiled object is then
        // shared by four parsers.
        XMLSchema schema = new XSDBuilder().build(write("po.xsd", PO_XSD).toUri().toURL());
        // the fixed schema is used even though the instance names no schema
        String ok = "<order><qty>3</qty><code>AB123</code></order>";
        String bad = "<order><qty>-3</qty><code>AB123</code></order>";

        DOMParser dp = new DOMParser();
        dp.setXMLSchema(schema);
        dp.setValidationMode(3);
        dp.parse(new StringReader(ok));
        assertEquals("AB123", dp.getDocument().valueOf("/order/code"));
        DOMParser dp2 = new DOMParser();
        dp2.setXMLSchema(schema);
        dp2.setValidationMode(3);
        XMLParseException e = assertThrows(XMLParseException.class,
            () -> dp2.parse(new StringReader(bad)));
        // -3 fails positiveInteger, and the message names both the text and the element.
        assertTrue(e.getMessage().contains("Invalid text '-3' in element: 'qty'"), e.getMessage());

        SAXParser sp = new SAXParser();
        sp.setXMLSchema(schema);
        sp.setValidationMode(3);
        sp.parse(new StringReader(ok));
        SAXParser sp2 = new SAXParser();
        sp2.setXMLSchema(schema);
        sp2.setValidationMode(3);
        // The SAX parser reports the same invalid qty by throwing, with no DOM built.
        assertThrows(XMLParseException.class, () -> sp2.parse(new StringReader(bad)));
    }

    @Test
    void validateContentOfParsedDocument() throws Exception {
        XMLSchema schema = new XSDBuilder().build(write("po.xsd", PO_XSD).toUri().toURL());
        DOMParser p = new DOMParser();
        // No schema is set on this parser, so the document is built without validation and checked
        // afterwards.
        p.parse(new StringReader("<order><qty>3</qty><code>AB123</code></order>"));
        XMLDocument doc = p.getDocument();
        XMLElement root = (XMLElement) doc.getDocumentElement();
        // validateContent checks the root element's subtree against the schema and returns true
        // when it conforms.
        assertTrue(root.validateContent(schema));
        // Changing the code text to AB12 leaves only two digits, so the [A-Z]{2}\d{3} pattern no
        // longer matches and validation now throws.
        doc.selectSingleNode("/order/code").getFirstChild().setNodeValue("AB12");
        assertThrows(XMLParseException.class, () -> root.validateContent(schema));
    }

    /**
     * Compiles a schema from inline declarations, parses the instance without validation, then
     * attaches the schema to the document so queries such as content type and allowed siblings can
     * consult it.
     */
    static XMLDocument withSchema(String xsdBody, String xml) throws Exception {
        XMLSchema schema = new XSDBuilder().build(new StringReader(
            "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">" + xsdBody + "</xs:schema>"), null);
        DOMParser p = new DOMParser();
        p.parse(new StringReader(xml));
        XMLDocument doc = p.getDocument();
        doc.setSchema(schema);
        return doc;
    }

    @Test
    void emptyComplexTypeRejectsText() throws Exception {
        // e1 has an empty complex type and e2 has one that holds only an annotation; both must
        // count as empty content.
        String xsd = "<xs:element name=\"e1\"><xs:complexType/></xs:element>"
            + "<xs:element name=\"e2\"><xs:complexType><xs:annotation/></xs:complexType></xs:element>";
        for (String e : new String[] { "e1", "e2" }) {
            XMLDocument doc = withSchema(xsd, "<" + e + "/>");
            // Both elements report content type 1; the element name serves as the failure message.
            assertEquals(1, ((XMLElement) doc.getDocumentElement()).getContentType(), e);
            DOMParser p = new DOMParser();
            // The schema attached to the document is reused to validate a second instance that
            // puts the text t inside the element.
            p.setXMLSchema(doc.getSchema());
            p.setValidationMode(3);
            XMLParseException ex = assertThrows(XMLParseException.class,
                () -> p.parse(new StringReader("<" + e + ">t</" + e + ">")), e);
            assertTrue(ex.getMessage().contains("Invalid text"), ex.getMessage());
        }
    }

    @Test
    void allowedSiblingsOfRepeatableElement() throws Exception {
        // lib requires a title, then one or more book elements, then an optional note.
        XMLDocument doc = withSchema("<xs:element name=\"lib\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"title\"/><xs:element name=\"book\" maxOccurs=\"unbounded\"/>"
            + "<xs:element name=\"note\" minOccurs=\"0\"/></xs:sequence></xs:complexType></xs:element>",
            "<lib><title/><book/><book/></lib>");
        // item(1) is the first book. After it, another book or the note may follow; before it, the
        // title or another book may stand.
        XMLElement book = (XMLElement) doc.getDocumentElement().getChildNodes().item(1);
        assertEquals(Set.of("book", "note"), names(book.getAllowedNextSiblings()));
        assertEquals(Set.of("title", "book"), names(book.getAllowedPreviousSiblings()));
    }

    /**
     * Copies the names from a NameList into a set, so the comparison ignores order and duplicates.
     */
    private static Set<String> names(NameList list) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getLength(); i++)
            names.add(list.getName(i));
        return names;
    }

    @Test
    void attributeGroupKeepsItsWildcardWhenAnotherGroupNarrowsIt() throws Exception {
        // g1 allows namespaces urn:a and urn:b, and g2 allows urn:a and urn:c. The group both
        // refers to the two, so its wildcard is their intersection, urn:a. r uses g1 alone and its
        // child e uses both.
        XMLSchema schema = new XSDBuilder().build(new StringReader("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xs:attributeGroup name=\"g1\"><xs:anyAttribute namespace=\"urn:a urn:b\" processContents=\"skip\"/></xs:attributeGroup>"
            + "<xs:attributeGroup name=\"g2\"><xs:anyAttribute namespace=\"urn:a urn:c\" processContents=\"skip\"/></xs:attributeGroup>"
            + "<xs:attributeGroup name=\"both\"><xs:attributeGroup ref=\"g1\"/><xs:attributeGroup ref=\"g2\"/></xs:attributeGroup>"
            + "<xs:element name=\"r\"><xs:complexType><xs:sequence><xs:element name=\"e\" minOccurs=\"0\"><xs:complexType>"
            + "<xs:attributeGroup ref=\"both\"/></xs:complexType></xs:element></xs:sequence>"
            + "<xs:attributeGroup ref=\"g1\"/></xs:complexType></xs:element></xs:schema>"), null);
        DOMParser p = new DOMParser();
        p.setXMLSchema(schema);
        p.setValidationMode(3);
        // An urn:b attribute on r must pass, which shows that g1 still allows urn:b after both was
        // built from it.
        p.parse(new StringReader("<r xmlns:b=\"urn:b\" b:x=\"1\"/>"));
        // On e the same attribute must fail, since urn:b lies outside the intersected wildcard.
        assertThrows(XMLParseException.class, () -> p.parse(new StringReader("<r xmlns:b=\"urn:b\"><e b:x=\"1\"/></r>")));
    }

    @Test
    void validityAfterCanChecks() throws Exception {
        XMLDocument doc = withSchema("<xs:element name=\"book\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"pages\" type=\"xs:positiveInteger\" minOccurs=\"0\"/>"
            + "</xs:sequence></xs:complexType></xs:element>", "<book><pages>-4</pages></book>");
        XMLElement book = (XMLElement) doc.getDocumentElement();
        // -4 is not a positive integer, and the document reports validity 6.
        assertEquals(6, doc.validateDocument());
        // a second pages is not allowed
        assertEquals(6, book.canAppendChild(doc.createElement("pages")));
        // Calling canAppendChild must leave the document as it was, so validateDocument still
        // gives the same value.
        assertEquals(6, doc.validateDocument());
        assertEquals(6, book.nodeValidity((short) 4));
    }

    @Test
    void builtInDatatypesAndFacets() throws Exception {
        // The table maps built-in type names to their simple types; the raw Hashtable needs a cast
        // on every lookup.
        Hashtable types = XSDSimpleType.getBuiltInDatatypes();
        XSDSimpleType intType = (XSDSimpleType) types.get("int");
        intType.validateValue("-42");
        Exception e = assertThrows(XSDException.class, () -> intType.validateValue("abc"));
        // The failure for int is reported against decimal, the type it derives from.
        assertEquals("Value 'abc' does not satisfy 'decimal' type.", e.getMessage());
        XSDSimpleType byteType = (XSDSimpleType) types.get("byte");
        // 300 is above the byte upper bound of 127, so the maxInclusive facet rejects it.
        e = assertThrows(XSDException.class, () -> byteType.validateValue("300"));
        assertTrue(e.getMessage().contains("maxInclusive"), e.getMessage());
        ((XSDSimpleType) types.get("date")).validateValue("2020-02-29");
        assertThrows(XSDException.class,
            () -> ((XSDSimpleType) types.get("date")).validateValue("2021-02-29"));
        ((XSDSimpleType) types.get("NCName")).validateValue("a-b");
        assertThrows(XSDException.class,
            () -> ((XSDSimpleType) types.get("NCName")).validateValue("a:b"));

        // s3 restricts string to at most 3 characters and to the pattern of lowercase letters
        // optionally followed by one digit.
        XSDSimpleType s = XSDSimpleType.derivedFrom((XSDSimpleType) types.get("string"), "s3",
            "restriction");
        s.setFacet("maxLength", "3");
        s.setFacet("pattern", "[a-z]+\\d?");
        s.validateValue("ab1");
        // abcd matches the pattern but has four characters.
        e = assertThrows(XSDException.class, () -> s.validateValue("abcd"));
        assertTrue(e.getMessage().contains("maxLength"), e.getMessage());
        // A1 has a valid length but starts with an uppercase letter.
        assertThrows(XSDException.class, () -> s.validateValue("A1"));
        // A second maxLength on the same type is refused, with a message that names the facet
        // twice.
        e = assertThrows(XSDException.class, () -> s.setFacet("maxLength", "4"));
        assertEquals("Facet 'maxLength' cannot be specified along with 'maxLength'.",
            e.getMessage());
    }

    @Test
    void categoryInCharClassAndWildcardAfterQuantifier() throws Exception {
        XSDSimpleType string = (XSDSimpleType) XSDSimpleType.getBuiltInDatatypes().get("string");
        XSDSimpleType t = XSDSimpleType.derivedFrom(string, "p", "restriction");
        // A category escape inside a character class: A} must fail, so the brace that closes the
        // escape must not be read as a member of the class.
        t.setFacet("pattern", "[\\p{Lu}]+");
        t.validateValue("AB");
        assertThrows(XSDException.class, () -> t.validateValue("A}"));
        XSDSimpleType w = XSDSimpleType.derivedFrom(string, "w", "restriction");
        // For aaxb, a* takes aa, the dot takes x and b ends the value, so a dot right after a
        // quantifier must be read as any character.
        w.setFacet("pattern", "a*.b");
        w.validateValue("aaxb");
    }

    @Test
    void circularSubstitutionGroupIsReported() {
        // b and c name each other as substitution group heads, which forms a cycle. Building must
        // fail with XSDException, and the preemptive timeout turns a hang into a failure after 10
        // seconds.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertThrows(
            XSDException.class, () -> new XSDBuilder().build(new StringReader(
                "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"a\" substitutionGroup=\"b\"/>"
                + "<xs:element name=\"b\" substitutionGroup=\"c\"/>"
                + "<xs:element name=\"c\" substitutionGroup=\"b\"/></xs:schema>"), null)));
    }

    @Test
    void regexPatterns() throws Exception {
        XSDSimpleType string = (XSDSimpleType) XSDSimpleType.getBuiltInDatatypes().get("string");
        // Patterns must match the whole value: 5551234 lacks the dash, xaz holds the removed vowel
        // a, hello starts in lowercase, abc leaves a lone c, a:b has a colon that both reduced
        // classes exclude, and a has fewer than two repeats.
        String[][] cases = {
            // pattern, accepted, rejected
            { "\\d{3}-\\d{4}", "555-1234", "5551234" },
            { "[a-z-[aeiou]]+", "xyz", "xaz" },
            { "\\p{Lu}\\p{Ll}*", "Hello", "hello" },
            { "(ab|cd)*e?", "abcde", "abc" },
            { "[\\i-[:]][\\c-[:]]*", "_a.b", "a:b" },
            { "a{2,}", "aaa", "a" },
        };
        for (String[] c : cases) {
            XSDSimpleType t = XSDSimpleType.derivedFrom(string, "p", "restriction");
            t.setFacet("pattern", c[0]);
            t.validateValue(c[1]);
            assertThrows(XSDException.class, () -> t.validateValue(c[2]), c[0]);
        }
    }
}
