/*
 * Resolves built-in function calls by local name and argument count to shared function objects.
 * The one instance is created when the class loads and is returned by getInstance. Its constructor
 * fills a single HashMap with one entry per supported name and arity, each built by the group
 * factories or constructors in this package. getFunction answers a lookup by writing the name and
 * count into one reusable Key and probing the map, so every lookup shares that mutable probe and
 * is serialized by the method's lock. Key hashes on the name alone and compares arity exactly,
 * except that concat matches any arity of two or more.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.HashMap;

import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionLibrary;

public class FNFunctionLibrary extends OXMLFunctionLibrary {
    /**
     * Maps a Key of name and arity to the OXMLFunction registered for it. It is filled only in
     * init and read only through getFunction, so every caller gets the same stored objects.
     */
    private HashMap funcObj;
    /**
     * Reusable lookup probe that each getFunction call overwrites. It is never put into the map,
     * so changing it cannot disturb the stored keys.
     */
    private Key key;
    /**
     * Used as the initial capacity. HashMap rounds 200 up to a 256-slot table whose resize
     * threshold at the default 0.75 load factor is 192, above the 149 entries init adds, so
     * filling the map never rehashes.
     */
    private static final int NUM_FUNC = 200;

    /**
     * Private, so the static singleton is the only instance. The map is complete before the
     * constructor returns, so no lookup can see a partly filled table.
     */
    private FNFunctionLibrary() {
        init();
        key = new Key();
    }

    private void init() {
        funcObj = new HashMap(NUM_FUNC);
        // Each put uses a fresh Key, so stored keys never change after insertion. A later put with
        // an equal Key would replace the earlier entry.
        funcObj.put(new Key("nilled", 1), FNAccessors.getFunction(6, 1));
        funcObj.put(new Key("node-name", 1), FNAccessors.getFunction(1, 1));
        funcObj.put(new Key("string", 0), FNAccessors.getFunction(2, 0));
        funcObj.put(new Key("string", 1), FNAccessors.getFunction(2, 1));
        funcObj.put(new Key("data", 1), FNAccessors.getFunction(3, 1));
        funcObj.put(new Key("base-uri", 0), FNAccessors.getFunction(4, 0));
        funcObj.put(new Key("base-uri", 1), FNAccessors.getFunction(4, 1));
        funcObj.put(new Key("static-base-uri", 0), FNAccessors.getFunction(7, 0));
        funcObj.put(new Key("document-uri", 1), FNAccessors.getFunction(5, 1));
        // Each error arity gets its own object, built with that arity as its argument.
        funcObj.put(new Key("error", 0), new Error(0));
        funcObj.put(new Key("error", 1), new Error(1));
        funcObj.put(new Key("error", 2), new Error(2));
        funcObj.put(new Key("error", 3), new Error(3));
        funcObj.put(new Key("trace", 2), new Trace());
        // Only round-half-to-even receives the arity from FNNumerics; the other numeric objects
        // are built the same way for their single arity.
        funcObj.put(new Key("abs", 1), FNNumerics.getFunction(FNNumerics.abs, 1));
        funcObj.put(new Key("floor", 1), FNNumerics.getFunction(FNNumerics.floor, 1));
        funcObj.put(new Key("ceiling", 1), FNNumerics.getFunction(FNNumerics.ceiling, 1));
        funcObj.put(new Key("round", 1),FNNumerics.getFunction(FNNumerics.round, 1));
        funcObj.put(new Key("round-half-to-even", 1), FNNumerics.getFunction(FNNumerics.round_half_to_even, 1));
        funcObj.put(new Key("round-half-to-even", 2), FNNumerics.getFunction(FNNumerics.round_half_to_even, 2));
        funcObj.put(new Key("codepoints-to-string", 1), FNStrings.getFunction(0, 1));
        funcObj.put(new Key("string-to-codepoints", 1), FNStrings.getFunction(1, 1));
        funcObj.put(new Key("compare", 2), FNStrings.getFunction(2, 2));
        funcObj.put(new Key("compare", 3), FNStrings.getFunction(2, 3));
        // Stored once under arity 2 but found for any call with two or more arguments. For
        // example, getFunction("concat", 5) probes Key("concat", 5), which lands in the same
        // bucket because the hash ignores arity, and Key.equals accepts it because both counts are
        // at least 2.
        funcObj.put(new Key("concat", 2), FNStrings.getFunction(3, -1));
        funcObj.put(new Key("string-join", 2), FNStrings.getFunction(4, 2));
        funcObj.put(new Key("starts-with", 2), FNStrings.getFunction(5, 2));
        funcObj.put(new Key("starts-with", 3), FNStrings.getFunction(5, 3));
        funcObj.put(new Key("ends-with", 2), FNStrings.getFunction(6, 2));
        funcObj.put(new Key("ends-with", 3), FNStrings.getFunction(6, 3));
        funcObj.put(new Key("contains", 2), FNStrings.getFunction(7, 2));
        funcObj.put(new Key("contains", 3), FNStrings.getFunction(7, 3));
        funcObj.put(new Key("substring", 2), FNStrings.getFunction(8, 2));
        funcObj.put(new Key("substring", 3), FNStrings.getFunction(8, 3));
        funcObj.put(new Key("string-length", 0), FNStrings.getFunction(9, 0));
        funcObj.put(new Key("string-length", 1), FNStrings.getFunction(9, 1));
        funcObj.put(new Key("substring-before", 2), FNStrings.getFunction(10, 2));
        funcObj.put(new Key("substring-before", 3), FNStrings.getFunction(10, 3));
        funcObj.put(new Key("substring-after", 2), FNStrings.getFunction(11, 2));
        funcObj.put(new Key("substring-after", 3), FNStrings.getFunction(11, 3));
        funcObj.put(new Key("normalize-space", 0), FNStrings.getFunction(12, 0));
        funcObj.put(new Key("normalize-space", 1), FNStrings.getFunction(12, 1));
        funcObj.put(new Key("normalize-unicode", 1), FNStrings.getFunction(13, 1));
        funcObj.put(new Key("normalize-unicode", 2), FNStrings.getFunction(13, 2));
        funcObj.put(new Key("upper-case", 1), FNStrings.getFunction(14, 1));
        funcObj.put(new Key("lower-case", 1), FNStrings.getFunction(15, 1));
        funcObj.put(new Key("translate", 3), FNStrings.getFunction(16, 3));
        funcObj.put(new Key("codepoint-equal", 2), FNStrings.getFunction(19, 2));
        funcObj.put(new Key("encode-for-uri", 1), FNStrings.getFunction(18, 1));
        funcObj.put(new Key("escape-html-uri", 1), FNStrings.getFunction(20, 1));
        funcObj.put(new Key("iri-to-uri", 1), FNStrings.getFunction(21, 1));
        // createFunction returns null if the implementing class cannot be loaded. HashMap keeps
        // that null as the value, and getFunction then returns null, just as for an unknown name.
        // Passing true selects the variant that takes the extra flags argument.
        funcObj.put(new Key("matches", 2), FNPatternMatch.createFunction(0, false));
        funcObj.put(new Key("matches", 3), FNPatternMatch.createFunction(0, true));
        funcObj.put(new Key("replace", 3), FNPatternMatch.createFunction(1, false));
        funcObj.put(new Key("replace", 4), FNPatternMatch.createFunction(1, true));
        funcObj.put(new Key("tokenize", 2), FNPatternMatch.createFunction(2, false));
        funcObj.put(new Key("tokenize", 3), FNPatternMatch.createFunction(2, true));
        funcObj.put(new Key("true", 0), FNBooleans.getFunction(0));
        funcObj.put(new Key("false", 0), FNBooleans.getFunction(1));
        funcObj.put(new Key("not", 1), FNBooleans.getFunction(2));
        funcObj.put(new Key("years-from-duration", 1), new FNDateTimeDuration(0));
        funcObj.put(new Key("months-from-duration", 1), new FNDateTimeDuration(1));
        funcObj.put(new Key("days-from-duration", 1), new FNDateTimeDuration(2));
        funcObj.put(new Key("hours-from-duration", 1), new FNDateTimeDuration(3));
        funcObj.put(new Key("minutes-from-duration", 1), new FNDateTimeDuration(4));
        funcObj.put(new Key("seconds-from-duration", 1), new FNDateTimeDuration(5));
        funcObj.put(new Key("year-from-dateTime", 1), new FNDateTimeDuration(6));
        funcObj.put(new Key("month-from-dateTime", 1), new FNDateTimeDuration(7));
        funcObj.put(new Key("day-from-dateTime", 1), new FNDateTimeDuration(8));
        funcObj.put(new Key("hours-from-dateTime", 1), new FNDateTimeDuration(9));
        funcObj.put(new Key("minutes-from-dateTime", 1), new FNDateTimeDuration(10));
        funcObj.put(new Key("seconds-from-dateTime", 1), new FNDateTimeDuration(11));
        funcObj.put(new Key("timezone-from-dateTime", 1), new FNDateTimeDuration(12));
        funcObj.put(new Key("year-from-date", 1), new FNDateTimeDuration(13));
        funcObj.put(new Key("month-from-date", 1), new FNDateTimeDuration(14));
        funcObj.put(new Key("day-from-date", 1), new FNDateTimeDuration(15));
        funcObj.put(new Key("timezone-from-date", 1), new FNDateTimeDuration(16));
        funcObj.put(new Key("hours-from-time", 1), new FNDateTimeDuration(17));
        funcObj.put(new Key("minutes-from-time", 1), new FNDateTimeDuration(18));
        funcObj.put(new Key("seconds-from-time", 1), new FNDateTimeDuration(19));
        funcObj.put(new Key("timezone-from-time", 1), new FNDateTimeDuration(20));
        // The one-argument forms use codes 0 to 2 and the two-argument forms use 3 to 5, so each
        // adjust function pairs code n with n + 3.
        funcObj.put(new Key("adjust-dateTime-to-timezone", 1), new FNAdjustTimezone(0));
        funcObj.put(new Key("adjust-dateTime-to-timezone", 2), new FNAdjustTimezone(3));
        funcObj.put(new Key("adjust-date-to-timezone", 1), new FNAdjustTimezone(1));
        funcObj.put(new Key("adjust-date-to-timezone", 2), new FNAdjustTimezone(4));
        funcObj.put(new Key("adjust-time-to-timezone", 1), new FNAdjustTimezone(2));
        funcObj.put(new Key("adjust-time-to-timezone", 2), new FNAdjustTimezone(5));
        funcObj.put(new Key("dateTime", 2), new FNDateTime());
        // FNQNames.getFunction takes only an id, so each QName entry is registered for a single
        // arity and its object is built without an argument count.
        funcObj.put(new Key("resolve-QName", 2), FNQNames.getFunction(FNQNames.resolve_QName));
        funcObj.put(new Key("QName", 2), FNQNames.getFunction(FNQNames.expanded_QName));
        funcObj.put(new Key("local-name-from-QName", 1), FNQNames.getFunction(FNQNames.get_local_name_from_QName));
        funcObj.put(new Key("namespace-uri-from-QName", 1), FNQNames.getFunction(FNQNames.get_namespace_from_QName));
        funcObj.put(new Key("namespace-uri-for-prefix", 2), FNQNames.getFunction(FNQNames.get_namespace_uri_for_prefix));
        funcObj.put(new Key("in-scope-prefixes", 1), FNQNames.getFunction(FNQNames.get_in_scope_prefixes));
        funcObj.put(new Key("prefix-from-QName", 1), FNQNames.getFunction(FNQNames.prefix_from_QName));
        funcObj.put(new Key("resolve-uri", 1), new ResolveURI(1));
        funcObj.put(new Key("resolve-uri", 2), new ResolveURI(2));
        // FNNodes passes the arity into each constructor, so name with 0 and with 1 arguments are
        // two separate objects of the same class.
        funcObj.put(new Key("name", 0), FNNodes.getFunction(FNNodes.name, 0));
        funcObj.put(new Key("name", 1), FNNodes.getFunction(FNNodes.name, 1));
        funcObj.put(new Key("local-name", 0), FNNodes.getFunction(FNNodes.local_name, 0));
        funcObj.put(new Key("local-name", 1), FNNodes.getFunction(FNNodes.local_name, 1));
        funcObj.put(new Key("namespace-uri", 0), FNNodes.getFunction(FNNodes.namespace_uri, 0));
        funcObj.put(new Key("namespace-uri", 1), FNNodes.getFunction(FNNodes.namespace_uri, 1));
        funcObj.put(new Key("number", 0), FNNodes.getFunction(FNNodes.number, 0));
        funcObj.put(new Key("number", 1), FNNodes.getFunction(FNNodes.number, 1));
        funcObj.put(new Key("lang", 1), FNNodes.getFunction(FNNodes.lang, 1));
        funcObj.put(new Key("lang", 2), FNNodes.getFunction(FNNodes.lang, 2));
        funcObj.put(new Key("root", 0), FNNodes.getFunction(FNNodes.root, 0));
        funcObj.put(new Key("root", 1), FNNodes.getFunction(FNNodes.root, 1));
        funcObj.put(new Key("zero-or-one", 1), FNSequences.getFunction(0, 1));
        funcObj.put(new Key("one-or-more", 1), FNSequences.getFunction(1, 1));
        funcObj.put(new Key("exactly-one", 1), FNSequences.getFunction(2, 1));
        funcObj.put(new Key("boolean", 1), FNSequences.getFunction(3, 1));
        funcObj.put(new Key("index-of", 2), FNSequences.getFunction(5, 2));
        funcObj.put(new Key("index-of", 3), FNSequences.getFunction(5, 3));
        funcObj.put(new Key("empty", 1), FNSequences.getFunction(6, 1));
        funcObj.put(new Key("exists", 1), FNSequences.getFunction(7, 1));
        funcObj.put(new Key("distinct-values", 1), FNSequences.getFunction(9, 1));
        funcObj.put(new Key("distinct-values", 2), FNSequences.getFunction(9, 2));
        funcObj.put(new Key("insert-before", 3), FNSequences.getFunction(10, 3));
        funcObj.put(new Key("remove", 2), FNSequences.getFunction(11, 2));
        funcObj.put(new Key("reverse", 1), FNSequences.getFunction(26, 1));
        funcObj.put(new Key("subsequence", 2), FNSequences.getFunction(12, 2));
        funcObj.put(new Key("subsequence", 3), FNSequences.getFunction(12, 3));
        funcObj.put(new Key("unordered", 1), FNSequences.getFunction(13, 1));
        funcObj.put(new Key("deep-equal", 2), FNSequences.getFunction(14, 2));
        funcObj.put(new Key("deep-equal", 3), FNSequences.getFunction(14, 3));
        funcObj.put(new Key("count", 1), FNSequences.getFunction(16, 1));
        funcObj.put(new Key("avg", 1), FNSequences.getFunction(17, 1));
        funcObj.put(new Key("max", 1), FNSequences.getFunction(18, 1));
        // The one- and two-argument forms of max, min and sum share an id and differ only in the
        // arity passed.
        funcObj.put(new Key("max", 2), FNSequences.getFunction(18, 2));
        funcObj.put(new Key("min", 1), FNSequences.getFunction(19, 1));
        funcObj.put(new Key("min", 2), FNSequences.getFunction(19, 2));
        funcObj.put(new Key("sum", 1), FNSequences.getFunction(20, 1));
        funcObj.put(new Key("sum", 2), FNSequences.getFunction(20, 2));
        funcObj.put(new Key("id", 1), FNSequences.getFunction(21, 1));
        funcObj.put(new Key("id", 2), FNSequences.getFunction(21, 2));
        funcObj.put(new Key("idref", 1), FNSequences.getFunction(22, 1));
        funcObj.put(new Key("idref", 2), FNSequences.getFunction(22, 2));
        funcObj.put(new Key("doc", 1), FNSequences.getFunction(23, 1));
        funcObj.put(new Key("collection", 0), FNSequences.getFunction(24, 0));
        funcObj.put(new Key("collection", 1), FNSequences.getFunction(24, 1));
        // Context entries take only an id, and every one is registered for zero arguments.
        funcObj.put(new Key("position", 0), FNContexts.getFunction(1));
        funcObj.put(new Key("last", 0), FNContexts.getFunction(2));
        funcObj.put(new Key("current-dateTime", 0), FNContexts.getFunction(3));
        funcObj.put(new Key("current-date", 0), FNContexts.getFunction(4));
        funcObj.put(new Key("current-time", 0), FNContexts.getFunction(5));
        funcObj.put(new Key("default-collation", 0), FNContexts.getFunction(6));
        funcObj.put(new Key("implicit-timezone", 0), FNContexts.getFunction(7));
    }

    /**
     * Returns the stored function for an exact name and arity, or for concat with two or more
     * arguments; an unknown pair yields null. The lock is needed because key is shared: without
     * it, one thread could overwrite the name or count between another thread's setKey and get and
     * receive the function for a different call. A null functionName throws NullPointerException
     * from Key.hashCode. Repeated calls for the same pair return the same object.
     */
    public synchronized OXMLFunction getFunction(String functionName, int numArgs) {
        key.setKey(functionName, numArgs);
        return (OXMLFunction) funcObj.get(key);
    }

    /**
     * @see oracle.xdo11g.xqxp.functions.OXMLFunctionLibrary#getNamespace()
     */
    public String getNamespace() {
        // getFunction takes no namespace; its key holds only the local name and arity.
        return "http://www.w3.org/2005/xpath-functions";
    }

    // for getting OXMLFunction objects from funcObj
    private class Key {
        String funcName;
        int argLength;

        /**
         * Leaves funcName null and argLength zero; the probe is filled by setKey in getFunction
         * before it is hashed.
         */
        private Key() {
        }

        private Key(String funcName, int argLength) {
            this.funcName = funcName;
            this.argLength = argLength;
        }

        /**
         * Changes the key in place. Doing this to a key already stored in funcObj would leave its
         * entry under a stale hash, which is why only the probe is reset.
         */
        private void setKey(String funcName, int argLength) {
            this.funcName = funcName;
            this.argLength = argLength;
        }

        /**
         * Hashes the name only, so every arity of a name falls into the same bucket. The concat
         * rule depends on this: a hash that mixed in argLength would send concat with 5 arguments
         * to a different bucket from the stored arity-2 key, and equals would never be consulted.
         */
        public int hashCode() {
            return funcName.hashCode();
        }

        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Key)) return false;
            Key second = (Key) obj;
            // Names compare case-sensitively through String.equals.
            if (!funcName.equals(second.funcName)) return false;
            if (argLength == second.argLength) return true;
            // For example, a probe of ("concat", 3) against the stored ("concat", 2) has equal
            // names and unequal counts, but both counts are at least 2, so it returns true;
            // ("concat", 1) returns false.
            if (funcName.equals("concat") && argLength >= 2 && second.argLength >= 2) return true;
            return false;
        }
    }

    /**
     * Returns the instance built during class initialization.
     */
    public static FNFunctionLibrary getInstance() {
        return singleton;
    }

    /**
     * Built once while the class is initialized, a step the JVM performs once under its own lock,
     * so every caller sees the same fully filled map.
     */
    private static FNFunctionLibrary singleton = new FNFunctionLibrary();
}
