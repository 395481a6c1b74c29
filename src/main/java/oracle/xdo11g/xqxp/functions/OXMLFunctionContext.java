/*
 * Evaluation state handed to every invoke call: functions build their result sequences and items
 * through its factories and read static and dynamic settings from it.
 */
package oracle.xdo11g.xqxp.functions;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.xdo11g.scalable.PageManagerPool;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

public interface OXMLFunctionContext {

        OXMLSequence createSequence();
        OXMLItem createItem();

        String getDBCharSet();

        PageManagerPool getPageManagerPool();

        String getBaseURI();

        String getDefaultCollation();

        String getInScopeNamespace(String prefix);

        GregorianCalendar getDateTime();

        TimeZone getImplicitTimezone();

        /**
         * Zero-argument forms read the context item here, and BaseURI raises FONC0001 when it is
         * null.
         */
        OXMLItem getContextItem();
        int getContextPosition();
        int getContextSize();

        /**
         * These form a pair: retrieveExternalObject returns what attachExternalObject stored.
         */
        void attachExternalObject(Object obj);
        Object retrieveExternalObject();
}
