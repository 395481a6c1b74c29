/*
 * Holds one typed XML Schema value, parsed from its lexical form by setValue and kept in several
 * shared fields whose meaning depends on basicType: booleanValue, doubleValue, intValue, objValue
 * and the interned lexicalValue. Parsing branches on the type code, and the helpers for hex,
 * base64, duration and date/time strings fill those fields or throw XSDException. Later calls read
 * the parsed state: getLength, getPrecision and getScale give facet measures, getCanonicalValue
 * gives a normalized string, and compareTo and compareVal order two values of the same type.
 * setValue, or setQNameValue for qualified names, must run before any of these readers.
 */
package oracle.xdo11g.parser.schema;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import javax.xml.namespace.QName;

import oracle.xdo11g.util.XMLUtil;

public class XSDDataValue
    implements XSDTypeConstants, XSDConstantValues
{

    /**
     * Starts as type 2, the code that setValue parses as a boolean, holding false; lexicalValue
     * stays null until setValue is called.
     */
    public XSDDataValue()
    {
        basicType = 2;
        booleanValue = false;
    }

    /**
     * Parses at once, so an invalid lexical form makes construction fail with XSDException.
     */
    public XSDDataValue(int type, String lexicalValue)
        throws XSDException
    {
        setValue(type, lexicalValue);
    }

    /**
     * Resets the numeric fields first, so nothing from an earlier value stays behind; booleanValue
     * is reused per type, as a boolean, as a "held in objValue as BigDecimal" flag for type 5, and
     * as a "has a time zone" flag for types 7 to 14.
     */
    public void setValue(int type, String lexicalValue)
        throws XSDException
    {
        // the argument as passed in, before interning
        String s = lexicalValue;
        // Interning lets the "true"/"false" checks and compareVal for types 15 to 17 compare
        // strings by reference with ==.
        lexicalValue = this.lexicalValue = lexicalValue.intern();
        basicType = type;
        booleanValue = false;
        doubleValue = 0.0D;
        intValue = 0;
        // Type name used in error reports; an index outside sTypes throws here, and the catch
        // below turns that into XSDException.
        String t = sTypes[basicType];
        java.math.BigDecimal bd;
        int len;
        try
        {
        switch(basicType)
        {
        case 0: // '\0'
        case 1: // '\001'
            break;

        case 2: // '\002'
            if(lexicalValue == "true" || lexicalValue.equals("1"))
                booleanValue = true;
            else
            if(lexicalValue == "false" || lexicalValue.equals("0"))
                booleanValue = false;
            else
                throw new XSDException(24507, lexicalValue, t);
            break;

        case 3: // '\003'
        case 4: // '\004'
            // The special names are matched before numeric parsing; the Java parsers would also
            // accept forms such as "Infinity", which these checks never see.
            if(lexicalValue.equals("-INF"))
                doubleValue = Double.NEGATIVE_INFINITY;
            else
            if(lexicalValue.equals("INF"))
                doubleValue = Double.POSITIVE_INFINITY;
            else
            if(lexicalValue.equals("NaN"))
                doubleValue = Double.NaN;
            else
            if(basicType == 3)
            {
                // Float input is parsed at float precision and then widened, so the stored double
                // carries float rounding.
                float f = Float.valueOf(lexicalValue).floatValue();
                if(f == Float.POSITIVE_INFINITY)
                    doubleValue = Double.POSITIVE_INFINITY;
                else
                if(f == Float.NEGATIVE_INFINITY)
                    doubleValue = Double.NEGATIVE_INFINITY;
                else
                    doubleValue = f;
            } else
            {
                doubleValue = Double.valueOf(lexicalValue).doubleValue();
            }
            break;

        case 5: // '\005'
            booleanValue = false;
            // Exponent notation is rejected, so only plain decimal digits with an optional sign
            // and point get through.
            if(lexicalValue.indexOf('e') >= 0 || lexicalValue.indexOf('E') >= 0)
                throw new XSDException(24507, lexicalValue, t);
            len = lexicalValue.length();
            // A leading plus is dropped from the stored lexical form; len is one smaller
            // afterwards, and getPrecision and getCanonicalValue see the shorter string.
            if(lexicalValue.charAt(0) == '+')
                lexicalValue = this.lexicalValue = lexicalValue.substring(1, len--).intern();
            try
            {
                // Example: "42" fits an int, so intValue is 42 and booleanValue stays false; "1.5"
                // or "12345678901" fail here and go to the BigDecimal path.
                intValue = Integer.parseInt(lexicalValue);
            }
            catch(NumberFormatException e)
            {
                // too large for an int or has a fraction: keep it as a BigDecimal
                if(lexicalValue.charAt(len - 1) == '.')
                    lexicalValue = this.lexicalValue = lexicalValue.substring(0, len).intern();
                bd = new BigDecimal(lexicalValue);
                objValue = bd;
                // Marks objValue as holding the BigDecimal, which getCanonicalValue and compareVal
                // test before choosing intValue or objValue.
                booleanValue = true;
            }
            break;

        case 6: // '\006'
            // Stores months in intValue and seconds in doubleValue.
            parseTimeDuration(lexicalValue);
            break;

        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
            // Stores a GregorianCalendar in objValue and sets booleanValue when the text carries a
            // time zone.
            parseTimeInstant(lexicalValue);
            break;

        case 15: // '\017'
            // The stored lexical form is the uppercase hex text, so equal binary values written in
            // different case become equal strings.
            this.lexicalValue = parseHexBinary(lexicalValue).intern();
            break;

        case 16: // '\020'
            // The stored lexical form has spaces removed, and intValue is left holding the decoded
            // byte count.
            this.lexicalValue = parseBase64Binary(lexicalValue).intern();
            break;

        case 17: // '\021'
            if(!XSDSimpleType.isURI(lexicalValue))
                throw new XSDException(24507, lexicalValue, t);
            break;

        case 18: // '\022'
        case 19: // '\023'
            if(s == "")
                throw new XSDException(24507, lexicalValue, t);
            // objValue is left null, so compareVal returns 2 for this value until setQNameValue
            // gives it a QName.
            XMLUtil.validateQualifiedName(lexicalValue);
            objValue = null;
            break;

        default:
            throw new XSDException(24507, lexicalValue, t);
        }
        }
        catch(Exception e)
        {
            // any parse failure is reported as an invalid value for the type
            throw new XSDException(24507, s, t);
        }
    }

    /**
     * Sets the QName that compareVal uses for types 18 and 19; basicType and the other fields are
     * not changed.
     */
    public void setQNameValue(String qnameValue, String uri, String lPart)
    {
        lexicalValue = qnameValue;
        objValue = new QName(uri, lPart);
    }

    /**
     * Copies every field; objValue is assigned by reference, so both values then point at the same
     * BigDecimal, Calendar or QName.
     */
    protected void copyDataValue(XSDDataValue d)
    {
        basicType = d.basicType;
        booleanValue = d.booleanValue;
        doubleValue = d.doubleValue;
        intValue = d.intValue;
        lexicalValue = d.lexicalValue;
        objValue = d.objValue;
    }

    private String parseHexBinary(String s)
        throws XSDException
    {
        int len = s.length();
        // Each byte takes two hex digits, so an odd count cannot be valid.
        if((len & 1) != 0)
            throw new XSDException();
        char hexVal[] = s.toCharArray();
        for(int i = 0; i < len; i++)
        {
            char c = hexVal[i];
            if(c >= '0' && c <= '9' || c >= 'A' && c <= 'F');
            else
            if(c >= 'a' && c <= 'f')
            {
                // Example: "0a1F" is stored as "0A1F".
                hexVal[i] = Character.toUpperCase(c);
            } else
            {
                throw new XSDException();
            }
        }

        return new String(hexVal);
    }

    /**
     * Counts the non-space characters in intValue while it validates them, then turns that count
     * into the decoded byte length.
     */
    private String parseBase64Binary(String s)
        throws XSDException
    {
        int len = s.length();
        char base64[] = new char[len];
        int i = 0;
        int equals = 0;
        intValue = 0;
        for(int j = 0; j < len; j++)
        {
            char c = s.charAt(j);
            if(Character.isSpace(c))
                continue;
            // Data characters are taken only while no '=' has been seen, so padding can only come
            // at the end.
            if(equals == 0 && (c >= '0' && c <= '9' || c >= 'A' && c <= 'z' || c == '/' || c == '+'))
            {
                base64[i++] = c;
                intValue++;
                continue;
            }
            // At most two '=' are accepted; a third, or any other character, throws.
            if(equals < 2 && c == '=')
            {
                base64[i++] = c;
                intValue++;
                equals++;
            } else
            {
                throw new XSDException();
            }
        }

        // Example: eight characters ending in one '=' pass the check and give 8 * 3 / 4 - 1 = 5
        // bytes.
        if(intValue % 4 != 0)
            throw new XSDException();
        // decoded length in bytes
        intValue = intValue * 3 / 4 - equals;
        return new String(base64, 0, i);
    }

    int getBasicType()
    {
        return basicType;
    }

    /**
     * Type 15 yields bytes from the hex digit count, type 16 the byte count left by
     * parseBase64Binary, and the other listed types the character count; any other type throws.
     */
    public int getLength()
        throws XSDException
    {
        switch(basicType)
        {
        case 1: // '\001'
        case 18: // '\022'
            return lexicalValue.length();

        case 15: // '\017'
            return lexicalValue.length() / 2;

        case 16: // '\020'
            return intValue;

        case 17: // '\021'
        case 19: // '\023'
            return lexicalValue.length();
        }
        throw new XSDException(24507, "");
    }

    /**
     * Counts the digits of the stored decimal text by leaving out one minus sign and one point;
     * example: "-12.34" has length 6, so precision is 4.
     */
    public int getPrecision()
        throws XSDException
    {
        if(basicType != 5)
            throw new XSDException(24000, "");
        int p = lexicalValue.length();
        if(lexicalValue.indexOf('-') >= 0)
            p--;
        if(lexicalValue.indexOf('.') >= 0)
            p--;
        return p;
    }

    /**
     * Counts the characters after the point; example: "12.340" gives 6 - 2 - 1 = 3, and the
     * trailing zero counts.
     */
    public int getScale()
        throws XSDException
    {
        if(basicType != 5)
            throw new XSDException(24000, "");
        int len = lexicalValue.length();
        int p = lexicalValue.indexOf('.');
        if(p >= 0)
            return (len - p) - 1;
        else
            return 0;
    }

    public String getEncoding()
    {
        return "";
    }

    public String getLexicalValue()
    {
        return lexicalValue;
    }

    /**
     * Gives a normalized string for the parsed value; unlisted types return the stored lexical
     * form.
     */
    String getCanonicalValue()
    {
        switch(basicType)
        {
        case 0: // '\0'
        case 1: // '\001'
        default:
            return lexicalValue;

        case 2: // '\002'
            return !booleanValue ? "false" : "true";

        case 3: // '\003'
            // Narrows back to float so the text shows float precision, not the widened double.
            return Float.toString((float) doubleValue);

        case 4: // '\004'
            return Double.toString(doubleValue);

        case 5: // '\005'
            if(booleanValue)
            {
                String v = objValue.toString();
                int p = v.indexOf('.');
                if(p < 0)
                    return v;
                // strip trailing zeros of the fraction, and the point if nothing remains
                int l = v.length() - 1;
                // Example: "1.500" stops at the '5' and returns "1.5"; "2.000" reaches the point,
                // steps back past it and returns "2".
                for(; l > p && v.charAt(l) == '0'; l--);
                if(l == p)
                    l--;
                return l != v.length() - 1 ? v.substring(0, l + 1) : v;
            } else
            {
                return Integer.toString(intValue);
            }
        }
    }

    // returns -1, 0 or 1, or 2 when the values are not comparable
    public int compareVal(XSDDataValue value, int primType)
    {
        // primType chooses which fields are compared, so both values must have been parsed for
        // that type.
        int ret1 = 0;
        switch(primType)
        {
        case 0: // '\0'
            return 0;

        case 1: // '\001'
            // String order is reduced to its sign.
            ret1 = lexicalValue.compareTo(value.lexicalValue);
            return ret1 <= 0 ? ret1 != 0 ? -1 : 0 : 1;

        case 2: // '\002'
            if(booleanValue == value.booleanValue)
                return 0;
            return !booleanValue && value.booleanValue ? -1 : 1;

        case 3: // '\003'
        case 4: // '\004'
            if(doubleValue > value.doubleValue)
                return 1;
            if(doubleValue < value.doubleValue)
                return -1;
            // Reached only when neither is greater and they are unequal, which happens when either
            // side is NaN.
            return doubleValue != value.doubleValue ? 2 : 0;

        case 5: // '\005'
            // Mixes the int and BigDecimal forms by widening the int side to BigDecimal when only
            // one side holds a BigDecimal.
            if(!booleanValue)
            {
                if(!value.booleanValue)
                {
                    if(intValue == value.intValue)
                        return 0;
                    return intValue <= value.intValue ? -1 : 1;
                } else
                {
                    return (new BigDecimal(intValue)).compareTo((BigDecimal)value.objValue);
                }
            }
            if(value.booleanValue)
                return ((BigDecimal)objValue).compareTo((BigDecimal)value.objValue);
            else
                return ((BigDecimal)objValue).compareTo(new BigDecimal(value.intValue));

        case 6: // '\006'
            // Months and seconds are compared separately; when they disagree, compareDuration
            // decides whether the month difference outweighs the seconds difference, and 2 means
            // it depends on the month lengths.
            if(intValue > value.intValue)
            {
                if(doubleValue >= value.doubleValue)
                    return 1;
                else
                    return compareDuration(intValue - value.intValue, value.doubleValue - doubleValue);
            }
            if(intValue == value.intValue)
            {
                if(doubleValue > value.doubleValue)
                    return 1;
                return doubleValue != value.doubleValue ? -1 : 0;
            }
            if(doubleValue <= value.doubleValue) {
                return -1;
            } else {
                int r = compareDuration(value.intValue - intValue, doubleValue - value.doubleValue);
                // The arguments are swapped relative to the branch above, so the result is
                // negated; 2 passes through unchanged.
                return r != 2 ? -r : 2;
            }

        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
            GregorianCalendar cal1 = (GregorianCalendar)objValue;
            GregorianCalendar cal2 = (GregorianCalendar)value.objValue;
            // only one value has a time zone: undecided within +/- 14 hours
            if((booleanValue) != (value.booleanValue))
            {
                // 50400000 ms is 14 hours; a value without a zone could lie anywhere within that
                // range of the zoned value, so inside it the order is undecided.
                long q1 = cal1.getTimeInMillis();
                long q2 = cal2.getTimeInMillis();
                if(booleanValue)
                {
                    if(q1 < q2 - 50400000L)
                        return -1;
                    return q1 <= q2 + 50400000L ? 2 : 1;
                } else
                {
                    if(q1 + 50400000L < q2)
                        return -1;
                    return q1 - 50400000L <= q2 ? 2 : 1;
                }
            }
            // Both have a zone or both lack one, so the calendars are compared as instants.
            if(cal1.after(cal2))
                return 1;
            return !cal2.after(cal1) ? 0 : -1;

        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
            // Works by reference because the stored lexical forms are interned; unequal values
            // give 1, never -1, so only equality is meaningful.
            if(lexicalValue == value.lexicalValue)
                return 0;
            else
                return 1;

        case 18: // '\022'
        case 19: // '\023'
            if(objValue == null || value.objValue == null)
                return 2;
            return !((QName)objValue).equals((QName)value.objValue) ? -1 : 0;
        }
        return 2;
    }

    public int compareTo(XSDDataValue val)
        throws XSDException
    {
        // Values of different types are never ordered; the codes checked here are compared through
        // compareVal.
        if(basicType != val.basicType)
            throw new XSDException(24507, "01");
        switch(basicType)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
            return compareVal(val, basicType);
        }
        throw new XSDException(24000, "01");
    }

    /**
     * Walks the string with i as the start of the next field and offset as the end of the current
     * one; which fields are read depends on basicType.
     */
    private void parseTimeInstant(String s)
        throws XSDException
    {
        int i = 0;
        int lay = s.length();
        int offset = 0;
        // Fields the text does not carry keep these defaults, so values without a year are checked
        // against 2000.
        GregorianCalendar cal = new GregorianCalendar(2000, 0, 1, 0, 0, 0);
        objValue = cal;
        // With lenient off, an impossible field combination raises an error when the calendar is
        // computed at the end.
        cal.setLenient(false);
        String t = sTypes[basicType];
        boolean except_2400 = false;
        boolean neg = false;
        datePart:
        if(basicType != 8)
        {
            if(basicType == 9 || basicType == 7 || basicType == 11 || basicType == 10)
            {
                // A leading minus puts the year in era 0 (BC in GregorianCalendar); otherwise era
                // 1 (AD).
                if(s.indexOf('-') == 0)
                {
                    i = 1;
                    cal.set(0, 0);
                } else
                {
                    cal.set(0, 1);
                }
                offset = s.indexOf('-', i);
                if(offset < 0)
                    offset = s.indexOf('T');
                if(offset < 0)
                    offset = s.indexOf('Z');
                if(offset < 0)
                    offset = s.indexOf('+');
                if(offset < 0)
                    offset = lay;
                int y = Integer.parseInt(s.substring(i, offset));
                // The year must be non-zero and at least four digits, and below 10000 exactly
                // four; example: "0999" passes, "02000" is rejected.
                if(y == 0 || offset - i < 4 || y < 10000 && offset - i != 4)
                    throw new XSDException(24507, s, t);
                cal.set(1, y);
                i = offset + 1;
                if(basicType == 11)
                    break datePart;
            } else
            {
                // values without a year start with "--"
                if(s.charAt(0) != '-' || s.charAt(1) != '-')
                    throw new XSDException(24507, s, t);
                // Type 14 skips "---" and reads only the day; the other yearless types read a
                // month after "--".
                if(basicType != 14)
                    i = 2;
                else
                    i = 3;
            }
            if(basicType != 14)
            {
                offset = i + 2;
                int m = Integer.parseInt(s.substring(i, offset));
                if(m <= 0 || m > 12)
                    throw new XSDException(24507, s, t);
                cal.set(2, m - 1);
                i = offset + 1;
                // Type 12 reads only a month and may be followed by an extra "--"; offset then
                // points past it for the zone check.
                if(basicType == 12)
                {
                    if(offset < lay && s.charAt(offset) == '-' && s.charAt(i++) == '-')
                        offset = i;
                    break datePart;
                }
                if(basicType == 10)
                    break datePart;
                if(s.charAt(offset) != '-')
                    throw new XSDException(24507, s, t);
            }
            offset = i + 2;
            int d = Integer.parseInt(s.substring(i, offset));
            // The maximum depends on the year and month already set; example: "--02-29" passes
            // because the default year 2000 is a leap year.
            if(d < 1 || d > cal.getActualMaximum(5))
                throw new XSDException(24507, s, t);
            cal.set(5, d);
            i = offset + 1;
        }
        // Type 7 requires a 'T' between the date and the time; type 8 reads the time from the
        // start of the string.
        if(basicType == 8 || basicType == 7)
        {
            if(basicType != 8)
            {
                char c = s.charAt(offset);
                if(c != 'T')
                    throw new XSDException(24507, s, t);
            }
            offset = i + 2;
            int hh = Integer.parseInt(s.substring(i, offset));
            if(hh < 0 || hh > 24)
                throw new XSDException(24507, s, t);
            // Hour 24 is accepted only as 24:00:00, turned into hour 0 and, for type 7, into the
            // next day further down.
            if(hh == 24)
            {
                hh = 0;
                except_2400 = true;
            }
            cal.set(11, hh);
            // The 12-hour HOUR and AM_PM fields are set to agree with HOUR_OF_DAY.
            if(hh >= 12)
            {
                cal.set(10, hh - 12);
                cal.set(9, 1);
            } else
            {
                cal.set(10, hh);
                cal.set(9, 0);
            }
            i = offset + 1;
            offset = s.indexOf(':', i);
            int mm = Integer.parseInt(s.substring(i, offset));
            if(offset - i != 2 || mm < 0 || mm > 59 || except_2400 && mm != 0)
                throw new XSDException(24507, s, t);
            cal.set(12, mm);
            i = offset + 1;
            offset = i + 2;
            // the two seconds digits must be numeric
            Integer.parseInt(s.substring(i, offset));
            // Only a fraction or a zone may follow the two seconds digits.
            if(offset < lay)
            {
                char c = s.charAt(offset);
                if(c != '.' && c != 'Z' && c != '+' && c != '-')
                    throw new XSDException(24507, s, t);
            }
            offset = s.indexOf('Z', i);
            if(offset < 0)
                offset = s.indexOf('-', i);
            if(offset < 0)
                offset = s.indexOf('+', i);
            if(offset < 0)
                offset = lay;
            java.math.BigDecimal bss = new BigDecimal(s.substring(i, offset));
            cal.set(13, bss.intValue());
            // Example: seconds "12.5" give SECOND 12 and 12500 here, so MILLISECOND is 500.
            int ms = bss.movePointRight(3).intValue();
            if(ms < 0 || ms > 60000 || except_2400 && ms != 0)
                throw new XSDException(24507, s, t);
            cal.set(14, ms % 1000);
        }
        // Any remaining character must begin a zone; a value without one is placed in UTC and
        // booleanValue stays false.
        if(offset < lay)
        {
            char c = s.charAt(offset);
            offset++;
            booleanValue = true;
            if(c == 'Z')
            {
                if(offset < lay)
                    throw new XSDException(24507, s, t);
                cal.setTimeZone(UTC);
            } else
            {
                // A '+' zone gives a positive raw offset below and '-' a negative one; example:
                // "+05:30" gives 330 minutes, an offset of 19800000 ms.
                if(c == '+')
                    neg = true;
                else
                if(c != '-')
                    throw new XSDException(24507, s, t);
                i = offset;
                offset = i + 2;
                int tzh = Integer.parseInt(s.substring(i, offset));
                if(s.charAt(offset) != ':')
                    throw new XSDException(24507, s, t);
                i = offset + 1;
                offset = i + 2;
                int tzm = Integer.parseInt(s.substring(i, offset));
                if(offset < lay)
                    throw new XSDException(24507, s, t);
                // Offsets beyond 14 hours are rejected.
                if((double)tzh + (double)tzm / 60D > 14D || (double)tzh - (double)tzm / 60D < -14D)
                    throw new XSDException(24507, s, t);
                if(tzm < 0 || tzm > 59)
                    throw new XSDException(24507, s, t);
                tzm += tzh * 60;
                SimpleTimeZone stz;
                if(neg) {
                    stz = new SimpleTimeZone(tzm * 60000, "");
                } else {
                    stz = new SimpleTimeZone(-60000 * tzm, "");
                }
                cal.setTimeZone(stz);
            }
        } else
        {
            cal.setTimeZone(UTC);
        }
        // Moves 24:00:00 to midnight of the following day.
        if(except_2400 && basicType == 7)
            cal.add(5, 1);
        // Forces the non-lenient calendar to compute its fields, so invalid combinations throw
        // here and setValue reports them as XSDException.
        cal.getTime();
    }

    /**
     * Example: "P1Y2M3DT4H5M6.5S" gives intValue 14 months and doubleValue 3*86400 + 4*3600 + 5*60
     * + 6.5 = 273906.5 seconds.
     */
    private void parseTimeDuration(String s)
        throws XSDException
    {
        int offset = 0;
        float f = 0.0F;
        int value = 1;
        int i = 0;
        String t = sTypes[basicType];
        // A leading minus negates both parts at the end; signs on the single fields are rejected.
        if(s.charAt(i) == '-') {
            i++;
            value = -1;
        }
        if(s.charAt(i++) != 'P')
            throw new XSDException(24507, s, t);
        // "P" with nothing after it is rejected.
        if(i == s.length())
            throw new XSDException(24507, s, t);
        offset = s.indexOf('Y', i);
        if(offset >= 0)
        {
            if(s.charAt(i) == '-')
                throw new XSDException(24507, s, t);
            intValue = Integer.parseInt(s.substring(i, offset)) * 12;
            i = offset + 1;
        }
        int n1 = s.indexOf('M', i);
        int t1 = s.indexOf('T', i);
        // An 'M' found after the 'T' belongs to minutes, so it is not read as months.
        if(t1 > 0 && n1 > t1)
            n1 = -1;
        int len = s.length();
        if(n1 >= 0 && f == 0.0F)
        {
            intValue += Integer.parseInt(s.substring(i, n1));
            if(s.charAt(i) == '-')
                throw new XSDException(24507, s, t);
            i = n1 + 1;
        }
        int n2 = s.indexOf('D', i);
        if(n2 >= 0 && f == 0.0F)
        {
            if(s.charAt(i) == '-')
                throw new XSDException(24507, s, t);
            doubleValue = Integer.parseInt(s.substring(i, n2)) * 24 * 3600D;
            i = n2 + 1;
        }
        if(i < len && s.charAt(i) == 'T' && f == 0.0F)
        {
            // "T" must be followed by at least one time field.
            if(++i == s.length())
                throw new XSDException(24507, s, t);
            n1 = s.indexOf('H', i);
            if(n1 >= 0)
            {
                if(s.charAt(i) == '-')
                    throw new XSDException(24507, s, t);
                doubleValue += (double)(Integer.parseInt(s.substring(i, n1)) * 3600);
                i = n1 + 1;
            }
            n1 = s.indexOf('M', i);
            if(n1 > 0)
            {
                if(s.charAt(i) == '-')
                    throw new XSDException(24507, s, t);
                doubleValue += (double)(Integer.parseInt(s.substring(i, n1)) * 60);
                i = n1 + 1;
            }
            n1 = s.indexOf('S', i);
            if(n1 > 0 && f == 0.0F)
            {
                doubleValue += Double.parseDouble(s.substring(i, n1));
                i = n1 + 1;
            }
        }
        // Every character must have been used by a field, so unknown or misplaced designators are
        // rejected.
        if(i != len)
            throw new XSDException(24507, s, t);
        doubleValue *= value;
        intValue *= value;
    }

    // compares a month count with a number of seconds; 2 when it depends on the calendar
    private int compareDuration(int p, double s)
    {
        // Bounds the day count of p months using whole years plus the table entries for the
        // leftover months; example: p = 1 gives 28 to 31 days, so about 30 days of seconds returns
        // 2.
        int y = p / 12;
        int dmin = y * 365 + minMonthDay[p % 12];
        int dmax = y * 366 + maxMonthDay[p % 12];
        if((double)(dmin * 24 * 3600) > s)
            return 1;
        return (double)(dmax * 24 * 3600) >= s ? dmin != dmax ? 2 : 0 : -1;
    }

    /**
     * Returns a clone, so callers cannot change the stored calendar; only valid after a date/time
     * type was parsed.
     */
    public Calendar getGregorianCalendar()
    {
        return (Calendar)((Calendar)objValue).clone();
    }

    /**
     * Puts the time fields of a type 8 value, or the date fields of a type 9 value, on a fixed
     * base so values of one type compare alike.
     */
    public static GregorianCalendar normalizeCalendar(GregorianCalendar cal, int basicType)
    {
        SimpleTimeZone stz = (SimpleTimeZone)cal.getTimeZone();
        int offset = stz.getRawOffset();
        switch(basicType)
        {
        case 8: // '\b'
            // 43200000 ms is 12 hours; with a larger offset a new calendar is built, otherwise the
            // passed calendar is changed in place and returned.
            if(offset > 43200000 || offset < -43200000)
            {
                cal = new GregorianCalendar(2000, 0, 1, cal.get(11), cal.get(12), cal.get(13));
                cal.setTimeZone(stz);
            } else
            {
                cal.set(0, 1);
                cal.set(1, 2000);
                cal.set(2, 0);
                cal.set(5, 1);
            }
            break;

        case 9: // '\t'
            // Keeps the era and date but sets the time to midnight in the same zone.
            if(offset > 43200000 || offset < -43200000)
            {
                GregorianCalendar dateCal = new GregorianCalendar(cal.get(1), cal.get(2), cal.get(5), 0, 0, 0);
                dateCal.set(0, cal.get(0));
                dateCal.setTimeZone(stz);
                cal = dateCal;
            } else
            {
                cal.set(11, 0);
                cal.set(12, 0);
                cal.set(13, 0);
            }
            break;
        }
        return cal;
    }

    /**
     * These fields hold the parsed value, and their meaning depends on basicType as described in
     * setValue.
     */
    protected boolean booleanValue;
    protected double doubleValue;
    protected int intValue;
    protected Object objValue;
    protected String lexicalValue;
    protected int basicType;
    static final int mDays[] = {
        31, 31, 29, 31, 30, 31, 30, 31, 31, 30,
        31, 30, 31
    };
    /**
     * Fewest days that n consecutive months can span, indexed by n; example: index 2 is 59,
     * February plus January.
     */
    static final int minMonthDay[] = { 
        0, 28, 59, 89, 120, 150, 181, 212, 242, 273,
        303, 334, 365
    };
    /**
     * Most days that n consecutive months can span; example: index 2 is 62, two 31-day months.
     */
    static final int maxMonthDay[] = { 
        0, 31, 62, 92, 123, 153, 184, 215, 245, 276,
        306, 337, 366
    };
    static final double FLOATMAX = Math.pow(2D, 24D) * Math.pow(2D, 104D);
    static final double DOUBLEMAX;
    static final String _true = "true";
    static final String _false = "false";
    /**
     * Zero-offset zone given to values that name 'Z' or have no zone.
     */
    public static final SimpleTimeZone UTC;

    static 
    {
        DOUBLEMAX = Math.pow(2D, 53D) * Math.pow(2D, 970D);
        UTC = new SimpleTimeZone(0, "UTC");
    }
}
