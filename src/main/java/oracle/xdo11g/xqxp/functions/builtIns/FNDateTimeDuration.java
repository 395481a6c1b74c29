package oracle.xdo11g.xqxp.functions.builtIns;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implements the 21 one-argument accessors that take one component out of a duration, dateTime,
 * date or time value. funcFlag runs from 0 to nFuncs - 1 and selects the accessor. The constructor
 * and invoke both switch on it, so their case numbers must stay in step.
 */
class FNDateTimeDuration extends OXMLFunction {

    int   funcFlag;
    String         fnName;
    OXMLSequenceType    retType;
    OXMLSequenceType    argType;

    /* name constants */
    final static String YEARS_YEARMONTHDURATION     = "years-from-duration";
    final static String MONTHS_YEARMONTHDURATION    = "months-from-duration";
    final static String DAYS_DAYTIMEDURATION        = "days-from-duration";
    final static String HOURS_DAYTIMEDURATION       = "hours-from-duration";
    final static String MINUTES_DAYTIMEDURATION     = "minutes-from-duration";
    final static String SECONDS_DAYTIMEDURATION     = "seconds-from-duration";
    final static String YEAR_DATETIME               = "year-from-dateTime";
    final static String MONTH_DATETIME              = "month-from-dateTime";
    final static String DAY_DATETIME                = "day-from-dateTime";
    final static String HOURS_DATETIME              = "hours-from-dateTime";
    final static String MINUTES_DATETIME            = "minutes-from-dateTime";
    final static String SECONDS_DATETIME            = "seconds-from-dateTime";
    final static String TIMEZONE_DATETIME           = "timezone-from-dateTime";
    final static String YEAR_DATE                   = "year-from-date";
    final static String MONTH_DATE                  = "month-from-date";
    final static String DAY_DATE                    = "day-from-date";
    final static String TIMEZONE_DATE               = "timezone-from-date";
    final static String HOURS_TIME                  = "hours-from-time";
    final static String MINUTES_TIME                = "minutes-from-time";
    final static String SECONDS_TIME                = "seconds-from-time";
    final static String TIMEZONE_TIME               = "timezone-from-time";

    /* number of functions in this class */
    final static int nFuncs = 21;

    /**
     * Fixes the name, argument type and return type once for each flag. A flag with no case leaves
     * fnName and argType null.
     */
    FNDateTimeDuration(int funcFlag) {

        this.funcFlag = funcFlag;

        // This is the default return type. The seconds and timezone cases replace it below.
        retType = OXMLSequenceType.getConstantType(2, 22);

        switch (funcFlag) {
            case 0  :
                fnName  = YEARS_YEARMONTHDURATION;
                               
                // All six duration accessors take this argument type. Cases 6 to 12, 13 to 16 and
                // 17 to 20 each share one type in the same way.
                argType = OXMLSequenceType.getConstantType(2, 6);
                break;
                                                    
            case 1  :
                fnName = MONTHS_YEARMONTHDURATION;

                argType = OXMLSequenceType.getConstantType(2, 6);
                break;

            case 2  :
                fnName = DAYS_DAYTIMEDURATION;

                argType = OXMLSequenceType.getConstantType(2, 6);
                break;

            case 3  :
                fnName = HOURS_DAYTIMEDURATION;

                argType = OXMLSequenceType.getConstantType(2, 6);
                break;

            case 4  :
                fnName = MINUTES_DAYTIMEDURATION;

                argType = OXMLSequenceType.getConstantType(2, 6);
                break;

            case 5  :
                fnName = SECONDS_DAYTIMEDURATION;

                argType = OXMLSequenceType.getConstantType(2, 6);

                /* re-assign this since function returns a DECIMAL */
                retType = OXMLSequenceType.getConstantType(2, 5);
                break;

            case 6 :
                fnName = YEAR_DATETIME;

                argType = OXMLSequenceType.getConstantType(2, 7);
                break;

            case 7 :
                fnName = MONTH_DATETIME;

                argType = OXMLSequenceType.getConstantType(2, 7);
                break;

            case 8 :
                fnName = DAY_DATETIME;
                
                argType = OXMLSequenceType.getConstantType(2, 7);
                break;

            case 9 :
                fnName = HOURS_DATETIME;

                argType = OXMLSequenceType.getConstantType(2, 7);
                break;

            case 10 :
                fnName = MINUTES_DATETIME;

                argType = OXMLSequenceType.getConstantType(2, 7);
                break;

            case 11 :
                fnName = SECONDS_DATETIME;

                argType = OXMLSequenceType.getConstantType(2, 7);

                /* re-assign this since function returns a DECIMAL */
                retType = OXMLSequenceType.getConstantType(2, 5);
                break;

            case 12 :
                fnName = TIMEZONE_DATETIME;

                argType = OXMLSequenceType.getConstantType(2, 7);

                // The timezone accessors return a duration-typed value, which invoke builds with
                // setDuration rather than setInt.
                retType = OXMLSequenceType.getConstantType(2, 21);
                break;

            case 13 :
                fnName = YEAR_DATE;

                argType = OXMLSequenceType.getConstantType(2, 9);
                break;

            case 14 :
                fnName = MONTH_DATE;
                
                argType = OXMLSequenceType.getConstantType(2, 9);
                break;
                                                                  
            case 15 :
                fnName = DAY_DATE;

                argType = OXMLSequenceType.getConstantType(2, 9);
                break;

            case 16 :
                fnName = TIMEZONE_DATE;

                argType = OXMLSequenceType.getConstantType(2, 9);

                retType = OXMLSequenceType.getConstantType(2, 21);
                break;

            case 17 :
                fnName = HOURS_TIME;

                argType = OXMLSequenceType.getConstantType(2, 8);
                break;

            case 18 :
                fnName = MINUTES_TIME;

                argType = OXMLSequenceType.getConstantType(2, 8);
                break;

            case 19 :
                fnName = SECONDS_TIME;

                argType = OXMLSequenceType.getConstantType(2, 8);

                /* re-assign this since function returns a DECIMAL */
                retType = OXMLSequenceType.getConstantType(2, 5);
                break;

            case 20 :
                fnName = TIMEZONE_TIME;

                argType = OXMLSequenceType.getConstantType(2, 8);

                retType = OXMLSequenceType.getConstantType(2, 21);
                break;

        } // end of flagged switch
    }
    
    @Override
    public String getFunctionName() {
      return fnName;
    }

    @Override
    public int getNumberArgs() {
      return 1;
    }
    
    @Override
    public OXMLSequenceType getReturnType() {
      return retType;
    }

    @Override
    public OXMLSequenceType getArgType(int i) {
      // There is only one argument, so any other index has no type.
      if (i != 0) {
        return null;
      }
      return argType;
    }

    @Override
    public OXMLSequence invoke(
        OXMLFunctionContext context,
        OXMLSequence arg) throws XQException {

      OXMLSequence result = context.createSequence();
      // An empty argument gives a null item, so the result is an empty sequence and no accessor
      // runs.
      OXMLItem argItem = FNUtil.getEmptyOrSingleItem(arg);
      OXMLItem resItem = null;

      if (argItem != null) {
        resItem = context.createItem();

        switch (funcFlag) {

            /*
             * The years-from-duration function returns an INTEGER field 
             * representing the years 
             * portion of the input duration
             */
           case 0 :
                // The item is read as a whole number of months. Integer division truncates toward
                // zero, so 30 months gives 2 and -30 gives -2. The month remainder below keeps the
                // same sign.
                resItem.setInt(retType,
                               argItem.getInt()/12); 
                break;

            /*
             * The months-from-duration function returns an INTEGER field 
             * representing the months 
             * portion of the input duration
             */
           case 1 :
                // The months left after whole years, with the sign of the input: 30 gives 6 and
                // -30 gives -6.
                resItem.setInt(retType,
                               argItem.getInt()%12); 
                break;

            /*
             * The days-from-duration function returns an INTEGER field   
             * representing the days 
             * portion of the input duration
             */
           case 2 :
                // Here the item is read as seconds. 93784.5 seconds gives 1.085..., and the cast
                // truncates that toward zero to 1 day.
                double dayVal = argItem.getDouble() / 86400.0;

                resItem.setInt(retType, (int)dayVal);

                break;
            /*
             * The hours-from-duration function returns an INTEGER field 
             * representing the hours 
             * portion of the input duration
             */
           case 3 :
                // Whole days are dropped first, so the hour stays below 24 in magnitude. 93784.5 %
                // 86400 is 7384.5, and 7384.5 / 3600 is 2.05, so the result is 2 hours.
                double modVal = argItem.getDouble() % 86400.0;

                double hrVal = modVal / 3600.0;

                resItem.setInt(retType, (int)hrVal);

                break;

            /*
             * The minutes-from-duration function returns an INTEGER field 
             * representing the minutes 
             * portion of the input duration
             */
           case 4 :
                // Days are dropped, then whole hours: 93784.5 becomes 7384.5, then 184.5, and
                // 184.5 / 60 is 3.075, so 3 minutes. Double % keeps the sign of the input, so a
                // negative duration gives negative parts.
                double dayVal2 = argItem.getDouble() % 86400.0; 

                double hrVal2  = dayVal2 % 3600.0;

                double minuteVal2 = hrVal2 / 60;

                resItem.setInt(retType, (int)minuteVal2);

                break;

            /*
             * The seconds-from-duration function returns a DECIMAL field representing 
             * the seconds portion of the input duration. Assuming it's possible to 
             * represent the seconds as an INTEGER datatype without any ticks
             * past the decimal, the type will be set to INTEGER, otherwise
             * the DECIMAL type will be used.
             */
           case 5 :

                // This keeps the seconds left after whole minutes, including the fraction: 93784.5
                // % 60 is 4.5.
                double dayVal3 = argItem.getDouble() % 60.0; 

                /* check to see if it's possible to represent this as an INTEGER */
                if ((int)dayVal3 == dayVal3) { 
                    resItem.setInt(retType, (int)dayVal3); 
                }
                else {
                    // Going through Double.toString gives the short decimal form. A value of 0.1
                    // stays 0.1 instead of the long binary expansion that new BigDecimal(double)
                    // would keep.
                    resItem.setDecimal(retType, new BigDecimal(Double.toString(dayVal3)));
                }
                break;
 
            /*
             * The year-from-dateTime function returns the year of a 'dateTime'.
             */
           case 6 :
                // The remaining field accessors read the item's calendar. Each get() reports the
                // field in that calendar's own zone.
                GregorianCalendar dt = argItem.getCalendar();

                resItem.setInt(retType, dt.get(Calendar.YEAR)); 
                break;

            /*
             * The month-from-dateTime function returns the month of a 'dateTime'.
             */
           case 7 :
                GregorianCalendar dt2 = argItem.getCalendar();

                /* Calendar months are zero-based, XQuery months run from 1 to 12 */
                resItem.setInt(retType, dt2.get(Calendar.MONTH) + 1); 
                break;

            /*
             * The day-from-dateTime function returns the day of a 'dateTime'.
             */
            case 8 :
                GregorianCalendar dt3 = argItem.getCalendar();

                resItem.setInt(retType, dt3.get(Calendar.DAY_OF_MONTH)); 
                break;
            
            /*
             * The hours-from-dateTime function returns the hours of a 'dateTime'.
             */
            case 9 :
                GregorianCalendar dt4 = argItem.getCalendar();

                // HOUR_OF_DAY is the 24-hour field, running 0 to 23. Calendar.HOUR would give 0 to
                // 11.
                resItem.setInt(retType, dt4.get(Calendar.HOUR_OF_DAY)); 
                break;

            /*
             * The minutes-from-dateTime function returns the minutes of a 'dateTime'.
             */
            case 10 :
                GregorianCalendar dt5 = argItem.getCalendar();

                resItem.setInt(retType, dt5.get(Calendar.MINUTE)); 
                break;

            /*
             * The seconds-from-dateTime function returns the seconds of a 'dateTime'.
             */
            case 11 :
                GregorianCalendar dt6 = argItem.getCalendar();

                /* 
                 * Extract MILLISECOND value and integer representation of
                 * SECONDS for conversion to DECIMAL if necessary.
                 */
                int seconds   = dt6.get(Calendar.SECOND);
                // The calendar holds only milliseconds, so the fraction has at most three digits.
                // For example, 5 s and 250 ms give 5.25.
                int millisecs = dt6.get(Calendar.MILLISECOND);

                /* if we have no millseconds, use the integer variable directly */
                if (millisecs == 0) {
                    resItem.setInt(retType, seconds);
                }
                else { /* combine SECOND with MILLISECOND */
                    double dSecs    = seconds;
                    double dMillis  = millisecs;

                    String secheck = Double.toString(dSecs + (dMillis/1000));
                    resItem.setDecimal(retType, new BigDecimal(secheck)); 
                }
                break;

            /*
             * The timezone-from-dateTime function returns the time zone offset
             * of a 'dateTime' as a duration.
             */
            case 12 :
                /* do a time zone check */
                if (argItem.hasTimeZone()) { 
                  // ZONE_OFFSET is in milliseconds, and dividing by 1000 gives seconds. An offset
                  // of +05:30 is 19800000 ms, which gives 19800.0, and the month part is 0. Only
                  // ZONE_OFFSET is read; DST_OFFSET is not added.
                  double tz = argItem.getCalendar().get(Calendar.ZONE_OFFSET) / 1000.0;
                  resItem.setDuration(retType, 0, tz);
                }
                else {
                    // A value without a timezone yields an empty sequence instead of an item.
                    resItem = null;
                }
                break;

            /*
             * The year-from-date function returns the year of a 'date'.
             */
            case 13 :
                GregorianCalendar dt8 = argItem.getCalendar();
                resItem.setInt(retType, dt8.get(Calendar.YEAR)); 
                break;

            /*
             * The month-from-date function returns the month of a 'date'.
             */
            case 14 :
                GregorianCalendar dt9 = argItem.getCalendar();

                /* Calendar months are zero-based, XQuery months run from 1 to 12 */
                resItem.setInt(retType, dt9.get(Calendar.MONTH) + 1); 
                break;

            /*
             * The day-from-date function returns the day of a 'date'.
             */
            case 15 :
                GregorianCalendar dt10 = argItem.getCalendar();
                resItem.setInt(retType, dt10.get(Calendar.DAY_OF_MONTH)); 
                break;

            /*
             * The timezone-from-date function returns the time zone offset
             * of a 'date' as a duration.
             */
            case 16 :
                /* do a time zone check */
                if (argItem.hasTimeZone()) { 
                  double tz = argItem.getCalendar().get(Calendar.ZONE_OFFSET) / 1000.0;
                  resItem.setDuration(retType, 0, tz);
                }
                else {
                    resItem = null;
                }
                break;

            /*
             * The hours-from-time function returns the hours of a 'time'.
             */
            case 17 :
                GregorianCalendar dt12 = argItem.getCalendar();
                resItem.setInt(retType, dt12.get(Calendar.HOUR_OF_DAY)); 
                break;

            /*
             * The minutes-from-time function returns the minutes of a 'time'.
             */
            case 18 :
                GregorianCalendar dt13 = argItem.getCalendar();
                resItem.setInt(retType, dt13.get(Calendar.MINUTE)); 
                break;

            /*
             * The seconds-from-time function returns the seconds of a 'time'.
             */
            case 19 :
                GregorianCalendar dt14 = argItem.getCalendar();

                /* 
                 * Extract MILLISECOND value and integer representation of
                 * SECONDS for conversion to DECIMAL if necessary.
                 */
                int s = dt14.get(Calendar.SECOND);
                int m = dt14.get(Calendar.MILLISECOND);

                /* if we have no millseconds, use the integer variable directly */
                if (m == 0) {
                    resItem.setInt(retType, s);
                }
                else { /* combine SECOND with MILLISECOND */
                    double dSecs = s;
                    double dMillis = m;

                    String secheck = Double.toString(dSecs + (dMillis/1000));
                    resItem.setDecimal(retType, new BigDecimal(secheck)); 
                }
                break;


            /*
             * The timezone-from-time function returns the time zone offset
             * of a 'time' as a duration.
             */
            case 20 :
                /* do a time zone check */
                if (argItem.hasTimeZone()) { 
                  double tz = argItem.getCalendar().get(Calendar.ZONE_OFFSET) / 1000.0;
                  resItem.setDuration(retType, 0, tz);
                }
                else {
                    resItem = null;
                }
                break;

        } // end of flagged switch

        // resItem is null only when a timezone accessor found no timezone.
        if (resItem != null) {
            result.appendItem(resItem);
        }
      }

      return result;
    }

    @Override
    public OXMLSequence invoke(
        OXMLFunctionContext context,
        OXMLSequence[] args) throws XQException {

      // Checks the argument count before delegating. Any count other than one raises FORT0001.
      if (args.length != 1) {
        throw new XQException("FORT0001");
      }
      return invoke(context, args[0]);
    }
}
