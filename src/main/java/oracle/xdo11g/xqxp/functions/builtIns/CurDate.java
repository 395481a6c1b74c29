/*
 * Implements the zero-argument current-date function. Both invoke overloads lead to one path: the
 * context's date-time goes through CurDateTime.getCalendar, the code notes whether an implicit
 * timezone is set, and the calendar is wrapped in a single TDATE item.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.GregorianCalendar;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class CurDate extends OXMLFunction
{

  public String getFunctionName()
  {
    return "current-date";
  }

  public int getNumberArgs()
  {
    return 0;
  }

  public OXMLSequenceType  getReturnType()
  {
    return OXMLSequenceType.TDATE;
  }

  public OXMLSequenceType  getArgType(int  argNum)
  {
    return null;
  }
  public OXMLSequence  invoke(OXMLFunctionContext context)
                             throws XQException
  {
    GregorianCalendar cal = CurDateTime.getCalendar(context);
    // The timezone flag depends only on whether the context has an implicit timezone, not on the
    // calendar, which always carries a zone after getCalendar.
    boolean hasTz = (context.getImplicitTimezone() != null);
    OXMLSequence results = context.createSequence();

    OXMLItem item = context.createItem();
    item.setCalendar(OXMLSequenceType.TDATE, hasTz, cal);
    results.appendItem(item);

    return results;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] parms)
                             throws XQException
  {
     // A null array counts as no arguments; any supplied argument raises FORT0001.
     if (parms != null && parms.length != 0)
        throw new XQException("FORT0001");
     return invoke(context);
  }
}
