/*
 * Implements the three adjust-to-timezone functions for dateTime, date and time values. The
 * constructor flag picks the function name and the type. Flags 0 to 2 are the one-argument forms,
 * which use the context's implicit timezone, and flags 3 to 5 are the same functions taking an
 * explicit dayTimeDuration. Both invoke forms clone the input calendar, move it to the target
 * zone, force the Calendar fields to be recomputed, normalise the calendar for the item's
 * primitive type and return it as a one-item sequence; an empty input gives an empty sequence.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import oracle.xdo11g.parser.schema.XSDDataValue;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Adjust the timezone functions.
 *
 */
 class FNAdjustTimezone extends OXMLFunction
{
    /**
     * Selects name, type and arity: flags 0 to 2 take one argument and flags 3 to 5 take two, with
     * flags n and n+3 naming the same function.
     */
    int         funcFlag;
    String      fnName;
    /**
     * Serves as both the first argument's type and the return type, so an adjusted value keeps its
     * kind.
     */
    OXMLSequenceType  argType;

    //////////////////////////////////////////////////////////
    // CONSTRUCTOR
    //////////////////////////////////////////////////////////

    FNAdjustTimezone(int funcFlag)
    {
        this.funcFlag = funcFlag;
        switch( funcFlag )
        {
            case 0 : fnName  = "adjust-dateTime-to-timezone";
                     argType =  OXMLSequenceType.getConstantType(2, 7);
                     break;

            case 1:  fnName  = "adjust-date-to-timezone";
                     argType =  OXMLSequenceType.getConstantType(2, 9);
                     break;

            case 2:  fnName  = "adjust-time-to-timezone";
                     argType =  OXMLSequenceType.getConstantType(2, 8);
                     break;

            case 3 : fnName  = "adjust-dateTime-to-timezone";
                     argType =  OXMLSequenceType.getConstantType(2, 7);
                     break;

            case 4:  fnName  = "adjust-date-to-timezone";
                     argType =  OXMLSequenceType.getConstantType(2, 9);
                     break;

            case 5:  fnName  = "adjust-time-to-timezone";
                     argType =  OXMLSequenceType.getConstantType(2, 8);
                     break;
        }
    }

    //////////////////////////////////////////////////////////
    // PUBLIC INTERFACE
    //////////////////////////////////////////////////////////

    public  String getFunctionName()
    {
        return  fnName;
    }

    public  int    getNumberArgs()
    {
        // Flags above 2 are the forms that take an explicit timezone duration.
        return (funcFlag > 2) ? 2 : 1;
    }

    public  OXMLSequenceType  getReturnType()
    {
        return  argType;

    }

    public  OXMLSequenceType  getArgType(int argNumber)
    {
        if( argNumber == 0 )
            return  argType;

        // The second argument exists only for the two-argument flags; for the others, index 1
        // returns null.
        if( argNumber == 1 && funcFlag > 2 )
            return OXMLSequenceType.getConstantType(2, 21);
        return  null;
    }

    public   OXMLSequence invoke(OXMLFunctionContext  context,
                               OXMLSequence  arg)
        throws XQException
    {
        // A two-argument variant called with one argument is rejected rather than falling back to
        // the implicit zone.
        if( funcFlag > 2 )
            throw new XQException("FORT0001");

        OXMLSequence retSeq = context.createSequence();

        OXMLItem item = FNUtil.getEmptyOrSingleItem(arg);

        if( item == null )
            return  retSeq;

        // Cloned so that the add and setTimeZone calls below change a copy, not the calendar the
        // input item returned.
        GregorianCalendar calendar = (GregorianCalendar)
                                     item.getCalendar().clone();
        OXMLItem result = context.createItem();

        int hour = calendar.get(Calendar.ZONE_OFFSET);
        TimeZone zone = context.getImplicitTimezone();

        if( zone != null )
        {
            int rawZoneOffSet = zone.getRawOffset();
            // A value without a timezone keeps its local time and only gains the zone.
            if( !item.hasTimeZone() )
                calendar.add(Calendar.MILLISECOND, -rawZoneOffSet);
            calendar.setTimeZone(new SimpleTimeZone(rawZoneOffSet, ""));

            // Calendar recomputes its fields lazily after setTimeZone; getTime and the field read
            // below make them reflect the new zone before the calendar is passed on.
            calendar.getTime();
            hour = calendar.get(Calendar.HOUR_OF_DAY); //Force recalculation
            calendar = XSDDataValue.normalizeCalendar(calendar, item.getPrimitiveType());
            result.setCalendar(argType, true, calendar);
        }
        else
        {
            // Without an implicit timezone the value is expressed in UTC and stored with the
            // has-timezone flag false.
            calendar.setTimeZone(XSDDataValue.UTC);
            calendar.getTime();
            hour = calendar.get(Calendar.HOUR_OF_DAY); //Force recalculation
            calendar = XSDDataValue.normalizeCalendar(calendar, item.getPrimitiveType());
            result.setCalendar(argType, false, calendar);
        }

        retSeq.appendItem(result);
        return  retSeq;
    }

    public   OXMLSequence invoke(OXMLFunctionContext  context,
                               OXMLSequence  arg,
                               OXMLSequence  dayTimeDuration)
        throws XQException
    {
        // The one-argument flags reject this form with the same error the one-argument invoke uses
        // for the opposite mismatch.
        if( funcFlag < 3 )
            throw new XQException("FORT0001");

        OXMLSequence       retSeq   = context.createSequence();
        OXMLItem  item     = FNUtil.getEmptyOrSingleItem(arg);

        if( item == null )
            return  retSeq;

        GregorianCalendar  calendar = (GregorianCalendar)
                                        item.getCalendar().clone();
        OXMLItem result   = context.createItem();

        OXMLItem duraItem = FNUtil.getEmptyOrSingleItem(dayTimeDuration);

        if( duraItem != null )
        {
            // The duration is treated as whole seconds: 3600.0 passes and becomes 3600000 ms,
            // while 3600.5 truncates to 3600, no longer equals the original and raises FODT0003.
            double tmpDuration  = duraItem.getDayTimeDuration();
            int duration = (int)tmpDuration;
            if ( tmpDuration != (double)duration)
                throw new XQException("FODT0003");

            duration    *= 1000;
            // 50400000 ms is 14 hours, so offsets beyond plus or minus 14:00 are rejected.
            if( duration > 50400000 ||
                duration < -50400000)
                throw new XQException("FODT0003");

            // A value without a timezone keeps its local time and only gains the zone.
            if( !item.hasTimeZone() )
                calendar.add(Calendar.MILLISECOND, -duration);
            // SimpleTimeZone takes its raw offset in milliseconds, which is why the duration was
            // scaled by 1000.
            calendar.setTimeZone(new SimpleTimeZone(duration, ""));

            calendar.getTime();
            int hour = calendar.get(Calendar.HOUR_OF_DAY); //Force recalculation
            calendar = XSDDataValue.normalizeCalendar(calendar, item.getPrimitiveType());
            result.setCalendar(argType, true, calendar);

        }
        else
        {
            // An empty timezone argument strips the zone: the value is placed in UTC and marked as
            // having no timezone.
            calendar.setTimeZone(XSDDataValue.UTC);
            calendar.getTime();
            int hour = calendar.get(Calendar.HOUR_OF_DAY); //Force recalculation
            calendar = XSDDataValue.normalizeCalendar(calendar, item.getPrimitiveType());
            result.setCalendar(argType, false, calendar);
        }

        retSeq.appendItem(result);
        return  retSeq;
    }

    public   OXMLSequence invoke(OXMLFunctionContext      context,
                               OXMLSequence[]     args)
        throws XQException
    {
        // Dispatches by count. Each typed form then checks the count against the flag, so a
        // one-argument call to a two-argument variant still raises FORT0001.
        if( args.length == 1 )
            return  this.invoke(context, args[0]);
        else if( args.length == 2 )
            return  this.invoke(context, args[0], args[1]);
        else
            throw new XQException("FORT0001");
    }
}
