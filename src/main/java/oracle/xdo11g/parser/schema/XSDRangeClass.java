/*
 * Matches one inclusive character range, for example 'a' to 'z'. Any character outside it is
 * passed to the class chained by appendClass, and the match fails if no class is chained.
 */
package oracle.xdo11g.parser.schema;

/**
 * a single range like [a-z]
 *
 */
class XSDRangeClass extends XSDCharClass {
    char high;
    char low;
    XSDCharClass next;

    XSDRangeClass (int l, int h) {
        low = (char) l;
        high = (char) h;
    }

    void appendClass (XSDCharClass rhs) {
        next = rhs;
    }

    boolean match (char c) {
        if (c >= low && c <= high)
            return true;
        if (next != null)
            return next.match(c);	   
        return false;
    }
}
