/*
 * Resolves names in the xs namespace to constructor functions: a name found in FNUtil.XSDTYPE,
 * called with exactly one argument, yields a new XSFunction bound to that type, and anything else
 * yields null. The one instance is created when the class loads and is reached through
 * getInstance.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionLibrary;

/**
 * Internal class to implement the 'xs' XQuery-builtins function library.
 *
 */
public class XSFunctionLibrary extends OXMLFunctionLibrary {    
    private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";
    private static XSFunctionLibrary singleton = new XSFunctionLibrary();
    
    private XSFunctionLibrary () {
        this.init();    
    }
    
    private void init() {
        // do nothing
    }
    
    public static XSFunctionLibrary getInstance() {
        return singleton;    
    }

    public OXMLFunction getFunction(String name, int numArg) {
        // Every constructor takes one argument, so any other arity is not found.
        if (numArg != 1) {
            return null;    
        }
        OXMLSequenceType type = (OXMLSequenceType)FNUtil.XSDTYPE.get(name);
        if (type == null) {
            return null;
        }
        // A new function object is built on each lookup rather than cached.
        return new XSFunction(name, type);
    }
    
    public String getNamespace() {
        return XS_NS;
    }
     
}
