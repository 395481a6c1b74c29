/*
 * Maps ids 0, 1 and 2 to new True, False and Not function objects; any other id returns null, and
 * the private constructor keeps the class from being instantiated.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.functions.OXMLFunction;

/**
 * Boolean functions.
 *
 */
class FNBooleans
{
    static final int True	= 0;
    static final int False  = 1;
    static final int  Not   = 2;

    private FNBooleans(){}

    static OXMLFunction getFunction(int functionId)
    {
        OXMLFunction  ret = null;

        switch( functionId )
        {
            case True:          ret = new True();
                                break;

            case False:         ret = new False();
                                break;

            case Not:          ret = new Not();
                                break;
        }
        return ret;
    }
}
