/*
 * Resolves names in the xdt namespace to constructor functions: a name found in FNUtil.XDTTYPE,
 * called with exactly one argument, yields a new XDTFunction bound to that type, and anything else
 * yields null. The one instance is created when the class loads and is reached through
 * getInstance.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionLibrary;

/**
 * Internal class to implement the 'xdt' XQuery-builtins function library.
 *
 */
public class XDTFunctionLibrary extends OXMLFunctionLibrary {    
    private static String XDT_NS ="http://www.w3.org/2005/xpath-datatypes";  
    private static XDTFunctionLibrary singleton = new XDTFunctionLibrary();
    
    private XDTFunctionLibrary () {
        this.init();    
    }
    
    private void init() {
        // do nothing 
    }
    
    public static XDTFunctionLibrary getInstance() {
        return singleton;    
    }

    public OXMLFunction getFunction(String name, int numArg) {
        // Every constructor takes one argument, so any other arity is not found.
        if (numArg != 1) {
            return null;    
        }
        OXMLSequenceType type = (OXMLSequenceType)FNUtil.XDTTYPE.get(name);
        if (type == null) {
            return null;
        }
        // A new function object is built on each lookup rather than cached.
        return new XDTFunction(name, type);
    }
    
     public String getNamespace() {
         return XDT_NS;
     }
}
