/*
 * Tests built-in XPath 2.0 functions, casts, date and duration arithmetic, collations and
 * serializer normalization. Most tests run small XSLT 2.0 stylesheets over SRC through transform
 * and compare the text output; one test calls the functions through selectNodes and valueOf
 * instead. Each v() call wraps one expression in xsl:value-of followed by '|', so a body built
 * from several v() calls yields pipe-terminated values in call order. Errors are checked by the
 * error code in the exception message.
 */
package oracle.xdo11g.xqxp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.TimeZone;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XSLProcessor;
import oracle.xdo11g.parser.v2.XSLStylesheet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

class FunctionsTest {

    /**
     * The first p supplies a comma-separated string for tokenize and upper-case; the second
     * supplies a date.
     */
    static final String SRC = "<r><p>a,b,</p><p>2020-01-02</p></r>";

    static XMLDocument parse(String xml) throws Exception {
        DOMParser p = new DOMParser();
        p.parse(new StringReader(xml));
        return p.getDocument();
    }

    static String transform(String body) throws Exception {
        return transform("", body);
    }

    /** Runs an XSLT 2.0 stylesheet with text output (plus outputAttrs) whose root template is body. */
    static String transform(String outputAttrs, String body) throws Exception {
        // outputAttrs is inserted inside xsl:output, for example normalization-form="NFKC".
        String xsl = "<xsl:stylesheet version=\"2.0\" "
            + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
            + "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xsl:output method=\"text\" " + outputAttrs + "/><xsl:template match=\"/\">" + body
            + "</xsl:template></xsl:stylesheet>";
        XSLProcessor proc = new XSLProcessor();
        XSLStylesheet ss = proc.newXSLStylesheet(new StringReader(xsl));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        proc.processXSL(ss, parse(SRC), out);
        return out.toString("UTF-8");
    }

    static String v(String select) {
        // The '|' also follows the last value, which is why every expected string ends with '|'.
        return "<xsl:value-of select=\"" + select + "\"/>|";
    }

    @Test
    void functionsFromStylesheet() throws Exception {
        // compare('a','b') is -1 because a sorts first, and days-from-duration of P3DT4H takes
        // only the day part, 3.
        assertEquals("ABC|-1|too|2020|3|P1Y2M|",
            transform(v("upper-case('abc')") + v("compare('a','b')")
                + v("substring-after('tattoo','tat')")
                + v("year-from-date(xs:date(/r/p[2]))")
                + v("days-from-duration(xs:dayTimeDuration('P3DT4H'))")
                + v("xs:yearMonthDuration('P1Y2M')")));
    }

    @Test
    void functionsFromSelectNodesAndValueOf() throws Exception {
        XMLDocument doc = parse(SRC);
        // upper-case gives "A,B,", which ends with "B,", so the first p is selected; the xs: cast
        // in the next call needs the resolver, because the DOM entry points have no xs prefix of
        // their own.
        assertEquals("a,b,", doc.valueOf("/r/p[ends-with(upper-case(.), 'B,')]"));
        assertEquals("2020-01-02", doc.valueOf("/r/p[2][month-from-date(xs:date(.)) = 1]",
            p -> "xs".equals(p) ? "http://www.w3.org/2001/XMLSchema" : null));
        // The Java "\\d" becomes the regex \d, and only the date p starts with a digit.
        NodeList l = doc.selectNodes("/r/p[matches(., '^\\d')]");
        assertEquals(1, l.getLength());
        assertEquals("2020-01-02", l.item(0).getTextContent());
    }

    @Test
    void regexFunctions() throws Exception {
        // Tokenizing "a,b," on ',' gives "a", "b" and an empty last token, so the count is 3;
        // value-of joins them with spaces as "a b "; 'abc' has no 'x', so it is one token, and 1 -
        // 1 = 0.
        assertEquals("true|false|true|a-b-|3|a b |0|",
            transform(v("matches('abc','b')") + v("matches('abc','^b')")
                + v("matches('ABC','b','i')") + v("replace('a,b,',',','-')")
                + v("count(tokenize(/r/p[1],','))")
                + v("tokenize('a,b,',',')") + v("count(tokenize('abc','x')) - 1")));
    }

    @Test
    void currentDateTimeFunctions() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // Asia/Kolkata is a fixed +05:30 zone with no daylight saving, so the implicit timezone is
        // PT5H30M on any date; the finally block restores the default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            String r = transform(v("current-date()") + v("current-dateTime()")
                + v("current-time()") + v("implicit-timezone()")
                + v("timezone-from-dateTime(current-dateTime())")
                + v("current-date() - xs:date('2000-01-01') gt xs:dayTimeDuration('P1D')"));
            // Fractional seconds are optional in the pattern, because the current time may or may
            // not carry them.
            assertTrue(r.matches("\\d{4}-\\d\\d-\\d\\d\\+05:30\\|"
                + "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?\\+05:30\\|"
                + "\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?\\+05:30\\|PT5H30M\\|PT5H30M\\|true\\|"), r);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void datesAndDurations() throws Exception {
        // Traced: 2020 is a leap year, so March 1 minus February 1 is 29 days, and January 31 plus
        // one month clamps to February 29; the seconds part of PT1M30.5S is 30.5; 10:00-07:00 is
        // 17:00 UTC, which is 07:00 at -10:00; a time with no timezone keeps 10:00 and takes
        // +03:00.
        assertEquals("P29D|2020-02-29T00:00:00|30.5|2020-01-02-05:00|2002-03-07T07:00:00-10:00|"
            + "10:00:00+03:00|",
            transform(v("xs:date('2020-03-01') - xs:date('2020-02-01')")
                + v("xs:dateTime('2020-01-31T00:00:00') + xs:yearMonthDuration('P1M')")
                + v("seconds-from-duration(xs:dayTimeDuration('PT1M30.5S'))")
                // a value without a timezone keeps its local time
                + v("adjust-date-to-timezone(xs:date('2020-01-02'), xs:dayTimeDuration('-PT5H'))")
                + v("adjust-dateTime-to-timezone(xs:dateTime('2002-03-07T10:00:00-07:00'),"
                    + " xs:dayTimeDuration('-PT10H'))")
                + v("adjust-time-to-timezone(xs:time('10:00:00'), xs:dayTimeDuration('PT3H'))")));
    }

    @Test
    void unicodeNormalization() throws Exception {
        // An e followed by a combining acute accent composes to é under the default NFC, and NFD
        // splits é into two code points, so the length is 2.
        assertEquals("\u00e9|2|", transform(v("normalize-unicode('e&#x301;')")
            + v("string-length(normalize-unicode('&#xE9;','NFD'))")));
        // the serializer applies the compatibility forms too
        assertEquals("fi\u00e9", transform("normalization-form=\"NFKC\"", "&#xFB01;e&#x301;"));
        assertEquals("fie\u0301", transform("normalization-form=\"NFKD\"", "&#xFB01;&#xE9;"));
        Exception e = assertThrows(Exception.class,
            () -> transform(v("normalize-unicode('a','XYZ')")));
        assertTrue(String.valueOf(e.getMessage()).contains("FOCH0003"), e.getMessage());
    }

    @Test
    void castsAndUris() throws Exception {
        // '1' casts to true; a relative URI resolves against the base's directory, an absolute URI
        // comes back unchanged, and an empty relative URI gives the base without its fragment.
        assertEquals("42|true|http://x.org/a/b/c.xml|http://y/z|http://x.org/a/d.xml|",
            transform(v("xs:integer('42') + 0") + v("xs:boolean('1')")
                + v("resolve-uri('b/c.xml','http://x.org/a/d.xml')")
                + v("resolve-uri('http://y/z','http://x.org/')")
                + v("resolve-uri('','http://x.org/a/d.xml#f')")));
        Exception e = assertThrows(Exception.class, () -> transform(v("xs:integer('4x2')")));
        assertTrue(String.valueOf(e.getMessage()).contains("FORG0001"), e.getMessage());
        // The base 'd/' is itself relative, which the test expects to fail with FORG0009.
        e = assertThrows(Exception.class, () -> transform(v("resolve-uri('b','d/')")));
        assertTrue(String.valueOf(e.getMessage()).contains("FORG0009"), e.getMessage());
    }

    @Test
    void collations() throws Exception {
        String cp = "'http://www.w3.org/2005/xpath-functions/collation/codepoint'";
        // Under codepoints 'a' (97) sorts after 'B' (66), giving 1; the case-insensitive en_CI
        // collation makes 'a' equal 'A' and lets 'abcAB' end with 'ab'.
        assertEquals("1|0|true|",
            transform(v("compare('a','B'," + cp + ")") + v("compare('a','A','en_CI')")
                + v("ends-with('abcAB','ab','en_CI')")));
        Exception e = assertThrows(Exception.class,
            () -> transform(v("compare('a','b','http://example.com/no-such-collation')")));
        assertTrue(String.valueOf(e.getMessage()).contains("FOCH0002"), e.getMessage());
    }

    @Test
    void deepEqualSkipsCommentAndPiChildren() throws Exception {
        // x/a holds only a comment and y/a only a processing instruction, so once those are
        // skipped both are empty and equal; z/a holds text, so it differs from x/a.
        assertEquals("true|false|",
            transform("<xsl:variable name=\"x\"><a><xsl:comment>c</xsl:comment></a></xsl:variable>"
                + "<xsl:variable name=\"y\"><a><xsl:processing-instruction name=\"p\"/></a></xsl:variable>"
                + "<xsl:variable name=\"z\"><a>t</a></xsl:variable>"
                + v("deep-equal($x/a, $y/a)") + v("deep-equal($x/a, $z/a)")));
    }

    @Test
    void integerCastTruncatesTowardZero() throws Exception {
        // Truncation toward zero turns -2.5 into -2, not -3.
        assertEquals("-2|-2|-3|",
            transform(v("xs:integer(-2.0e0)") + v("xs:integer(-2.5e0)")
                + v("xs:integer(xs:float('-3'))")));
    }

    @Test
    void tokenizeEmptyInputGivesEmptySequence() throws Exception {
        // An empty input string gives an empty sequence, with or without flags.
        assertEquals("0|0|",
            transform(v("count(tokenize('', ','))") + v("count(tokenize('', ',', 'i'))")));
    }
}
