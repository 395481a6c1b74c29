package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.NSResolver;
import oracle.xdo11g.xqxp.functions.OXMLFunction;

/**
 * Resolver for expressions compiled for a javax.xml.xpath caller: besides namespace prefixes it
 * supplies the caller's extension functions, which XSLParseString asks it for.
 */
public abstract class JXPathContext implements NSResolver {

    /**
     * Returns the function of that name and arity, or null when the caller has none.
     */
    public abstract OXMLFunction getFunction(String namespace, String localName, int numArgs);
}
