/*
 * Implements fn:resolve-uri in one- and two-argument forms, chosen by the arity given at
 * construction. The array-taking invoke checks the argument count and dispatches to an overload.
 * Each overload unwraps the relative string, finds a base (the second argument, or the context's
 * base URI) and hands both to the private resolveURI. That helper returns an absolute input
 * unchanged, otherwise resolves it against an absolute base with OraURI, and maps each failure to
 * its own XQException code. The result is a one-item TANYURI sequence, or an empty sequence when
 * the relative argument is empty.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.util.OraURI;
import oracle.xdo11g.util.OraURIException;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/* fn:resolve-uri(relative,[base-uri])
 ** Returns absolute URI by resolving a relative URI with respect to a base URI.
 */
class ResolveURI extends OXMLFunction
{
    /**
     * Arity set at construction, 1 or 2; it drives getNumberArgs and the count check in the array
     * invoke.
     */
    private int numParams;
    
    ResolveURI(int num)
    {
       this.numParams = num;
    } 
    
    public String getFunctionName()
    {
        return "resolve-uri";
    }
    
    public int getNumberArgs()
    {
        return this.numParams;
    }
    
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.getConstantType(2, 17);
    }
    
    public OXMLSequenceType getArgType(int i)
    {
        if (i == 0) return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
        else if (i == 1) return OXMLSequenceType.TSTRING;

        // Indexes past the second argument have no declared type.
        return null;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence relative, OXMLSequence base) 
                                                                   throws XQException
    {
        OXMLSequence newSequence = ctx.createSequence();
        
        // An empty relative argument yields an empty result before the base is read, so the base
        // is never checked in that case.
        OXMLItem rel = FNUtil.getEmptyOrSingleItem(relative);
        
        if (rel == null)
            return newSequence;
        
        // The base must be exactly one item.
        OXMLItem item = FNUtil.getSingleItem(base);
        String baseUri = item.getString();
        
        String baseURIString = resolveURI(rel.getString(), baseUri);
        
        OXMLItem newItem = ctx.createItem();
        newItem.setString(OXMLSequenceType.TANYURI, baseURIString);
        newSequence.appendItem(newItem);
        
        return newSequence;
    }
    
    /**
     * Parameter baseURI receives the relative string and base receives the base URI.
     */
    private String resolveURI(String baseURI, String base) throws XQException
    {         
        try 
        {
           OraURI b1 = new OraURI(baseURI);

          // An absolute input is returned as the caller's string, not the parsed OraURI's form.
          if (b1.isAbsolute()) 
       	    return baseURI;
          else {
	  	    // A null base only matters once the input is known to be relative; in the one-argument
	  	    // form it comes from ctx.getBaseURI().
	  	    if (base==null) 
			   throw new XQException("FONS0005");
	        OraURI b2 = new OraURI(base);
	        if (b2.isAbsolute()) { 
	            OraURI newUri = b2.resolve(b1);
	            return newUri.toString();
	        } else {
                // A relative base cannot anchor resolution, so it gets a different code from a
                // missing base.
                throw new XQException("FORG0009");
	        }
	    
		  }
        } catch (OraURIException e) {
            throw new XQException("FORG0002");
        }
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence relative) 
                                                       throws XQException
    {
        OXMLSequence newSequence = ctx.createSequence();
        OXMLItem item = FNUtil.getEmptyOrSingleItem(relative);

        if (item == null)
            return newSequence;
        
        // The one-argument form takes its base from the context, which may be null.
        String baseUri = ctx.getBaseURI();
        
        String baseURIString = resolveURI(item.getString(), baseUri);
        
        OXMLItem newItem = ctx.createItem();
        newItem.setString(OXMLSequenceType.TANYURI, baseURIString);
        newSequence.appendItem(newItem);
        
        return newSequence;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence args[]) 
                                                            throws XQException
    {   
        // Rejects an argument count that differs from this instance's arity before args is
        // indexed.
        if (args.length != this.numParams)
           throw new XQException("FORT0001");
        return (args.length == 1)? invoke(ctx, args[0]): invoke(ctx, args[0], args[1]);
    }
}
