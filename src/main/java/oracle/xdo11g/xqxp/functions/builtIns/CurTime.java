/*
 * Implements the zero-argument current-time function. It builds one TTIME item from the calendar
 * that CurDateTime.getCalendar derives from the context date-time.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.GregorianCalendar;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class CurTime extends OXMLFunction
{

  public String  getFunctionName()
  {
    return "current-time";
  }

  public int  getNumberArgs()
  {
    return 0;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.TTIME;
  }

  public OXMLSequenceType  getArgType(int  argNum)
  {
    return null;
  }
  public OXMLSequence invoke(OXMLFunctionContext context) throws XQException
  {
    GregorianCalendar cal = CurDateTime.getCalendar(context);
    // The flag reflects only whether the context has an implicit timezone; the calendar's own zone
    // is not consulted.
    boolean hasTz = (context.getImplicitTimezone() == null)? false : true;
    OXMLSequence results = context.createSequence();
    OXMLItem item = context.createItem();
    item.setCalendar(OXMLSequenceType.TTIME, hasTz, cal);
    results.appendItem(item);
    return results;
  }

  public  OXMLSequence  invoke(OXMLFunctionContext context, OXMLSequence[] parms)  throws XQException
  {
     // A null array counts as no arguments; any supplied argument raises FORT0001, matching the
     // checks in current-date and current-dateTime.
     if (parms == null || parms.length == 0)
       return invoke(context);
     else 
       throw new XQException("FORT0001");
  }
}
