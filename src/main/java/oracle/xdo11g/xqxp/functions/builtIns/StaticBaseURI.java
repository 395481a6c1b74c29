/*
 * Implements fn:static-base-uri. It reads the base URI from the function context and wraps it as a
 * single TANYURI item, or returns an empty sequence when the context has none. The array invoke
 * accepts a null or empty argument array and rejects anything else.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/* fn:static-base-uri() as xs:anyURI?
 ** Returns the value of the Base URI property from the static context.
 */
class StaticBaseURI extends OXMLFunction
{
    StaticBaseURI()
    {
       
    } 
    
    public String getFunctionName()
    {
        return "static-base-uri";
    }
    
    public int getNumberArgs()
    {
        return 0;
    }
    
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.getConstantType(2, 17);
    }
    
    public OXMLSequenceType getArgType(int i)
    {
        // Takes no arguments, so no index has a type.
        return null;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx) throws XQException
    {
        String baseURIItem  = ctx.getBaseURI();
        OXMLSequence newSequence = ctx.createSequence();
        
        // A missing base URI gives the empty sequence rather than an error.
        if (baseURIItem != null) 
        {
            OXMLItem newItem = ctx.createItem();
            
            newItem.setString(OXMLSequenceType.TANYURI, baseURIItem);
            newSequence.appendItem(newItem);
        }
        
        return newSequence;    
        
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] arg) 
                                                                  throws XQException
    {

        // Null and zero-length arrays both count as a call with no arguments.
        if (arg != null && arg.length != 0)
           throw new XQException("FORT0001");

        return invoke(ctx);
    }
}
