/*
 * Maps an accessor function id to a new function object, so each call gets a fresh instance. The
 * ids are the constants below, numbered 0 to 7, and an id outside them matches no case and returns
 * null. The argument count reaches only the string and base-uri cases, which take it as a
 * constructor parameter; the other constructors take none.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.functions.OXMLFunction;

/**
 * Accessor functions.
 *
 */
class FNAccessors
{
    static final int node_kind    = 0;
    static final int node_name    = 1;
    static final int string       = 2;
    static final int data         = 3;
    static final int base_uri     = 4;
    static final int document_uri = 5;
    static final int nilled       = 6;
    static final int static_base_uri    = 7;

    private FNAccessors(){}

    static OXMLFunction getFunction(int functionId, int arguments)
    {
        OXMLFunction  ret = null;

        switch( functionId )
        {
            case node_kind:     ret = new NodeKind();
                                break;

            case node_name:     ret = new NodeName();
                                break;

            case string:        ret = new FNString(arguments);
                                break;

            case data:          ret = new Data();
                                break;

            case base_uri:      ret = new BaseURI(arguments);
                                break;

            case document_uri:  ret = new DocumentURI();
                                break;

            case nilled:        ret = new Nilled();
                                break;

            case static_base_uri: ret = new StaticBaseURI();
	                         break;
        }
        return ret;
    }
}
