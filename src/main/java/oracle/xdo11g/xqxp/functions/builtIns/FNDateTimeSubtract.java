/*
 * Computes the difference between two dateTime values as a year-month or day-time duration, chosen
 * by the flag passed at construction. The two-argument invoke reads the epoch milliseconds of both
 * calendars. For the year-month case it replays that difference onto a clone of the second
 * calendar and then counts whole months between the clone and the original. The array form checks
 * the arity and then delegates to it.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.Calendar;
import java.util.GregorianCalendar;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class FNDateTimeSubtract extends OXMLFunction {
    boolean isYearMonth;

    FNDateTimeSubtract(boolean isYearMonth) {
      this.isYearMonth = isYearMonth;
    }
    
    @Override
    public String getFunctionName() {
        if (isYearMonth == true) {
            return "subtract-dateTimes-yielding-yearMonthDuration";
        } else {
            return "subtract-dateTimes-yielding-dayTimeDuration";
        }
    }

    @Override
    public int getNumberArgs() {
      return 2;
    }

    @Override
    public OXMLSequenceType getReturnType() {
      if (isYearMonth == true) {
          return OXMLSequenceType.getConstantType(2, 20);
      }
      else {
          return OXMLSequenceType.getConstantType(2, 21);
      }
    }

    @Override
    public OXMLSequenceType getArgType(int i) {
      if (i != 0 && i !=1) {
        return null;
      }
      return OXMLSequenceType.getConstantType(2, 7);
    }

    @Override
    public OXMLSequence invoke(
        OXMLFunctionContext context,
        OXMLSequence arg1, OXMLSequence arg2) throws XQException {
      OXMLSequence result = context.createSequence();
      
      OXMLItem firstItem = FNUtil.getEmptyOrSingleItem(arg1);
      OXMLItem secondItem = FNUtil.getEmptyOrSingleItem(arg2);
     

      // If either operand is empty, the result is an empty sequence rather than an error.
      if (firstItem != null && secondItem != null) {

        
          /* get epoch milliseconds for each */
          long fst = firstItem.getCalendar().getTimeInMillis();
          GregorianCalendar c = secondItem.getCalendar();
          long snd = c.getTimeInMillis();

          /* subtract the total milliseconds */
          long ms  = fst - snd;
          
          OXMLItem resItem = context.createItem();
        
          /* clone the second calendar and add the difference to it */
          GregorianCalendar gc = (GregorianCalendar)c.clone();

          // Splits the difference into days, minutes and leftover milliseconds so each add call
          // gets an int-sized amount. For example, ms = 90,061,000 gives days 1, msRem 3,661,000,
          // mins 61 and msrem2 1,000. Integer division truncates toward zero, so for a negative
          // difference all three parts share its sign.
          long days     = ms/86400000;
          long msRem    = (ms - ((long)days * 86400000));
          long mins     = msRem /60000L;
          long msrem2   = msRem % 60000L;

          gc.add(Calendar.DATE, (int)days);
          gc.add(Calendar.MINUTE, (int) mins);
          gc.add(Calendar.MILLISECOND, (int)msrem2);

          // Reading the time makes the calendar recompute its fields, so the YEAR and MONTH reads
          // below see the added amounts.
          gc.getTime();  // Force recalculation of cache fields..

          // Only the year and month fields are compared and the day of month is ignored. For
          // example, 2001-03-01 minus 2001-01-31 gives (0 * 12) + (2 - 0) = 2 months.
          if (isYearMonth == true) {
              long yearDiffJI = gc.get(Calendar.YEAR);  //y1
              long monDiffJI  = gc.get(Calendar.MONTH); //m1

              long yearDiffJP = c.get(Calendar.YEAR);  //y2
              long monDiffJP  = c.get(Calendar.MONTH); //m2

              /* (y1 - y2) * 12 + (m1 - m2) */
              long nRes = ((yearDiffJI - yearDiffJP) * 12) +
                           (monDiffJI - monDiffJP);
               
              /* set it and return */
              resItem.setDuration(getReturnType(), (int)nRes, 0.0);

          } /* end of isYearMonth check */
          else {
              // The day-time result is given in seconds, keeping the millisecond fraction; for
              // example, 1,500 ms becomes 1.5.
              resItem.setDuration(getReturnType(), 0, (ms)/1000.0);
          } // end of day time duration mode

          result.appendItem(resItem);
      } 

      return result;
    }

    @Override
    public OXMLSequence invoke(
        OXMLFunctionContext context,
        OXMLSequence[] args) throws XQException {
      // Any argument count other than two raises FORT0001.
      if (args.length == 2) {
        return invoke(context, args[0], args[1]);
      }
      throw new XQException("FORT0001");
    }
}
