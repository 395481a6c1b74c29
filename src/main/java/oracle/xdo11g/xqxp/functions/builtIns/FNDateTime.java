/*
 * Implements the two-argument dateTime function, combining the date from the first argument with
 * the time of day from the second into one dateTime item. Timezones are reconciled first: two
 * different zones raise FORG0008, a zone present only on the time is carried onto the result, and
 * the result counts as zoned if either input was. The date's calendar is cloned and receives the
 * hour, minute, second and millisecond fields of the time calendar, which is only read.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * <pre>
 * <b>fn:dateTime|OXML</b>
 *            ::  (Date, Time)      (xs:dateTime)
 * </pre>
 *
 */
 class FNDateTime extends OXMLFunction
{
    //////////////////////////////////////////////////////////
    // DATA MEMBERS
    //////////////////////////////////////////////////////////

    OXMLSequenceType     returnType;

    //////////////////////////////////////////////////////////
    // CONSTRUCTOR
    //////////////////////////////////////////////////////////

    FNDateTime()
    {
        // Built once here; it serves both getReturnType and the type of every item this function
        // produces.
        returnType = OXMLSequenceType.getConstantType(1, 7);
    }

    //////////////////////////////////////////////////////////
    // PUBLIC INTERFACE
    //////////////////////////////////////////////////////////

    public  String getFunctionName()
    {
        return "dateTime";
    }

    public  int    getNumberArgs()
    {
        return 2;
    }

    public  OXMLSequenceType    getReturnType()
    {
        return  returnType;
    }

    public   OXMLSequenceType  getArgType(int argNumber)
    {
        if( argNumber == 0 )
            return  OXMLSequenceType.getConstantType(1, 9);
        else if( argNumber == 1)
            return  OXMLSequenceType.getConstantType(1, 8);
        return  null;
    }

    public   OXMLSequence invoke(OXMLFunctionContext     context,
                               OXMLSequence  arg1,
                               OXMLSequence  arg2)
    throws XQException
    {

        OXMLSequence   retSeq       = context.createSequence();
        OXMLItem item1         = FNUtil.getSingleItem(arg1);
        OXMLItem item2         = FNUtil.getSingleItem(arg2);
        OXMLItem retItem       = context.createItem();

        // Cloned because its time fields are overwritten below; calendar2 is only read, so it is
        // used as returned.
        GregorianCalendar    calendar1  = (GregorianCalendar)
                                                      item1.getCalendar().clone();
        GregorianCalendar    calendar2  = item2.getCalendar();
        // For example, a date with zone +02:00 and a time without a zone give a zoned result that
        // keeps +02:00; with neither zoned, the result is unzoned.
        boolean     hasTZ  = item1.hasTimeZone() || item2.hasTimeZone();
        SimpleTimeZone tz = null;

        // Raw offsets are compared, so +05:00 against +05:00 passes while +05:00 against -03:00
        // raises FORG0008.
        if( item2.hasTimeZone() )
        {
            int zone2 = calendar2.getTimeZone().getRawOffset();
            if( item1.hasTimeZone() )
            {
                int zone1 = calendar1.getTimeZone().getRawOffset();
                if( zone1 != zone2 )
                    throw new XQException("FORG0008");
            }
            else
            {
                // This is the only case that changes the result's zone: a zoneless date adopts the
                // time's offset.
                tz = new SimpleTimeZone(zone2, "");
            }
        }
        calendar1.set(Calendar.AM_PM, calendar2.get(Calendar.AM_PM));
        calendar1.set(Calendar.HOUR, calendar2.get(Calendar.HOUR));
        // HOUR_OF_DAY is set after AM_PM and HOUR, and Calendar resolves the hour from the most
        // recently set of these, so the 24-hour value decides.
        calendar1.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY));
        calendar1.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE));
        calendar1.set(Calendar.SECOND, calendar2.get(Calendar.SECOND));
        calendar1.set(Calendar.MILLISECOND, calendar2.get(Calendar.MILLISECOND));

        // When tz is null the date keeps its own zone, whether that zone matched the time's or
        // neither input had one.
        if( tz != null )
            calendar1.setTimeZone(tz);

        retItem.setCalendar(returnType, hasTZ, calendar1);
        retSeq.appendItem(retItem);
        return  retSeq;

    }

    public   OXMLSequence invoke(OXMLFunctionContext      context,
                               OXMLSequence[]     args)
        throws XQException
    {
        // Only exactly two arguments are accepted.
        if( args.length != 2 )
            throw new XQException("FORT0001");

        return  this.invoke(context, args[0], args[1]);
    }
}
