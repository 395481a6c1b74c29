/*
 * Implements the zero-argument current-dateTime function and holds the calendar helper that
 * current-date and current-time share. invoke takes a calendar from getCalendar, sets the timezone
 * flag from the implicit timezone, and returns a one-item TDATETIME sequence. The array overload
 * calls invoke only after rejecting a non-empty argument list.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class CurDateTime extends OXMLFunction
{

  public String getFunctionName()
  {
    return "current-dateTime";
  }

  public int getNumberArgs()
  {
    return 0;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.TDATETIME;
  }

  public OXMLSequenceType getArgType(int argNum)
  {
    return null;
  }
  public OXMLSequence invoke(OXMLFunctionContext context)  throws XQException
  {
    GregorianCalendar           cal = getCalendar(context);
    OXMLSequence results = context.createSequence();
    boolean hasTz = (context.getImplicitTimezone() != null);
    OXMLItem item =  context.createItem();
    item.setCalendar(OXMLSequenceType.TDATETIME, hasTz, cal);
    results.appendItem(item);
    return results;
  }

  /**
   * A copy of the context's date-time whose zone is a SimpleTimeZone with the current offset,
   * which is the zone class OXMLItem expects. Also used by current-date and current-time.
   */
  static GregorianCalendar getCalendar(OXMLFunctionContext context)
  {
    // Cloning keeps the zone change below from altering the calendar the context returns.
    GregorianCalendar cal = (GregorianCalendar) context.getDateTime().clone();
    // The offset is taken at the calendar's own instant, so daylight saving is folded in: for a
    // UTC+1 zone with DST in effect, the result is a fixed +2 hour zone with an empty ID.
    cal.setTimeZone(new SimpleTimeZone(cal.getTimeZone().getOffset(cal.getTimeInMillis()), ""));
    return cal;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] parms)  throws XQException
  {
     // A null array is accepted as an empty argument list.
     if ((parms != null) && (parms.length != 0))
       throw new XQException("FORT0001");
     return invoke(context);
  }
}
