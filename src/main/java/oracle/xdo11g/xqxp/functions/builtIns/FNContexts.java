/*
 * Maps a context function id to a new function object for the context item, position, last, the
 * current dateTime, date or time, the default collation or the implicit timezone. The ids are the
 * constants below, numbered 0 to 7. Each call builds a fresh instance, and an id outside these
 * constants matches no case and returns null. Unlike the accessor factory, getFunction takes no
 * argument count.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.functions.OXMLFunction;

/**
 * Context functions.
 *
 */
class FNContexts
{
    static final int context_item       = 0;
    static final int position           = 1;
    static final int last               = 2;
    static final int current_dateTime   = 3;
    static final int current_date       = 4;
    static final int current_time       = 5;
    static final int default_collation  = 6;
    static final int implicit_timezone 	= 7;

    private FNContexts(){}

    static OXMLFunction getFunction(int functionId)
    {
        OXMLFunction  ret = null;

        switch( functionId )
        {
            case context_item:         ret = new ContextItem();
                                       break;

            case position:             ret = new Position();
                                       break;

            case last:                 ret = new Last();
                                       break;

            case current_dateTime:     ret = new CurDateTime();
                                       break;

            case current_date:         ret = new CurDate();
                                       break;

            case current_time:         ret = new CurTime();
                                       break;

            case default_collation:    ret = new Collation();
                                       break;

            case implicit_timezone:    ret = new Timezone();
                                       break;
        }
        return ret;
    }
}
