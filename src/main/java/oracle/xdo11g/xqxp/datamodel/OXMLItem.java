/*
 * Represents one XQuery/XPath item, either a node or a typed atomic value, and implements casts
 * between primitive types, value and node comparisons, and arithmetic on such items. The value
 * lives in slots inherited from XSDDataValue (intValue, doubleValue, booleanValue, objValue,
 * lexicalValue), and what each slot means depends on the primitive id in stype; basicType is a
 * coarser kind that setType keeps in step with it. Typed setters assign the type, store the value
 * and clear the other slots, and getLexicalValue rebuilds and caches the text form on demand, so
 * any code that changes a value must drop lexicalValue. convert drives casts through castTable and
 * the convert2 helpers. compareValue picks a comparison kind with getComp, and arithmetic
 * dispatches through opComb and opTable to numeric, duration and calendar cases that write into a
 * separate result item.
 */
package oracle.xdo11g.xqxp.datamodel;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;

import javax.xml.namespace.QName;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.parser.schema.XSDDataValue;
import oracle.xdo11g.parser.schema.XSDException;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.util.OraURI;
import oracle.xdo11g.util.OraURIException;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;
import oracle.xdo11g.xqxp.functions.builtIns.FNUtil;

/**
 * Subclasses supply atomize, convert2QName and, where a function context exists, getContext.
 * booleanValue has several roles that depend on the type: the boolean itself for boolean items,
 * the flag that a decimal or integer is held as a BigDecimal in objValue rather than in intValue,
 * and the has-timezone flag for calendar kinds.
 */
public abstract class OXMLItem extends XSDDataValue implements XMLItem,
		OXMLConstants {
	/**
	 * Non-null only while the item is a node; every atomic setter nulls it, and isNode,
	 * getPrimitiveType and getLexicalValue all branch on it.
	 */
	protected XMLNode nodeValue;
	/**
	 * Full sequence type of the item. setType keeps it and basicType in step. It can be null for a
	 * node set through setNode(XMLNode), in which case getItemType and matchesType derive it from
	 * the node on first use.
	 */
	protected OXMLSequenceType stype;
	static final int MAX_OP = 6;
	static final int NUM_PRIMITIVE_TYPES = 22;

	/**
	 * Nodes report 90, outside the 0 to 22 range used by atomic primitive ids, so isZero, isNaN
	 * and isINF fall to their false defaults for a node.
	 */
	public int getPrimitiveType() {
		return isNode() ? 90 : this.stype.getPrimitiveId();
	}

	public OXMLSequenceType getItemType() {
		if ((this.stype == null) && (this.nodeValue != null))
			this.stype = OXMLSequenceType.createNodeType(this.nodeValue);
		return this.stype;
	}

	public boolean isNode() {
		return this.nodeValue != null;
	}

	public abstract void atomize(OXMLSequence sequence)
			throws XQException;

	public abstract OXMLSequence atomize() throws XQException;

	/**
	 * Casts this item in place to target. An identical type does nothing and a subtype is only
	 * retagged. Otherwise the cast runs on the target's primitive id: castTable decides legality
	 * (XPTY0004 when false), and a convert2 helper or the inline calendar code does the work. If
	 * target is a restricted type rather than the bare primitive, the new lexical form is checked
	 * against it at the end, so a value that parses but breaks a facet fails with FORG0001.
	 */
	public void convert(OXMLSequenceType target) throws XQException {
		if (this.stype == target)
			return;
		if (this.stype.isOfType(target)) {
			setType(target);
			return;
		}
		int targetID = target.getPrimitiveId();
		// Primitive constant type with the same id. It is compared with target at the end to tell
		// whether a facet check is needed, and the inline cases retag to it.
		OXMLSequenceType targetType = OXMLSequenceType.getConstantType(1, targetID);
		int sourceID = this.stype.getPrimitiveId();
		int sourceBasicType;
		// Integer (22) has no row or column of its own in the 22-by-22 castTable, so it is looked
		// up as decimal (5); an integer target uses the decimal column the same way.
		if (sourceID == 22)
			sourceBasicType = 5;
		else
			sourceBasicType = sourceID;
		if (targetID == 22) {
			if (!castTable[sourceBasicType][5])
				throw new XQException("XPTY0004");
			convert2Integer();
		} else {
			if (!castTable[sourceBasicType][targetID])
				throw new XQException("XPTY0004");
			switch (targetID) {
			case 0:
				// Untyped and string targets take the current lexical form, which getLexicalValue
				// builds from the typed value if it is not cached.
				setUntypedLexical(getLexicalValue());
				break;
			case 1:
				setString(OXMLSequenceType.TSTRING, getLexicalValue());
				break;
			case 2:
				convert2Boolean();
				break;
			case 3:
				convert2Float();
				break;
			case 4:
				convert2Double();
				break;
			case 5:
				convert2Decimal();
				break;
			case 17:
				convert2URI();
				break;
			case 7:
				// From date (9) the stored calendar is kept as it is; the other allowed sources
				// are reparsed from their text.
				if (sourceBasicType == 9) {
					GregorianCalendar gc = (GregorianCalendar) this.objValue;

					// Clearing the cached lexical makes getLexicalValue rebuild it in the new
					// type's format on the next read.
					this.lexicalValue = null;
					this.nodeValue = null;
				} else {
					parseLexical(targetID);
				}
				setType(targetType);
				break;
			case 8:
				// dateTime to time: the date fields are set to year 2000, month 0 (Calendar months
				// are zero-based) and day 1 for every time value, so comparing two times with
				// GregorianCalendar.after depends only on the time of day.
				if (sourceBasicType == 7) {
					GregorianCalendar gc = (GregorianCalendar) this.objValue;

					gc.set(1, 2000);
					gc.set(2, 0);
					gc.set(5, 1);

					this.lexicalValue = null;
					this.nodeValue = null;
				} else {
					parseLexical(targetID);
				}
				setType(targetType);
				break;
			case 9:
				// Both hour fields and AM_PM are cleared, so the result is midnight of the same
				// day whichever hour field Calendar resolves from.
				if (sourceBasicType == 7) {
					GregorianCalendar gc = (GregorianCalendar) this.objValue;

					gc.set(11, 0);
					gc.set(9, 0);
					gc.set(10, 0);

					gc.set(12, 0);
					gc.set(13, 0);
					gc.set(14, 0);
					this.lexicalValue = null;
					this.nodeValue = null;
				} else {
					parseLexical(targetID);
				}
				setType(targetType);
				break;
			case 10:
				// Keeps year and month; the day goes to 1 and the time to midnight, which matches
				// what getDateTimeLexical prints for id 10 (year and month only).
				if ((sourceBasicType == 7) || (sourceBasicType == 9)) {
					GregorianCalendar gc = (GregorianCalendar) this.objValue;

					gc.set(5, 1);
					gc.set(11, 0);
					gc.set(9, 0);
					gc.set(10, 0);

					gc.set(12, 0);
					gc.set(13, 0);
					gc.set(14, 0);

					this.lexicalValue = null;
					this.nodeValue = null;
				} else {
					parseLexical(targetID);
				}
				setType(targetType);
				break;
			case 11:
				// Keeps only the year: month 0, day 1, midnight.
				if ((sourceBasicType == 7) || (sourceBasicType == 9)) {
					GregorianCalendar gc = (GregorianCalendar) this.objValue;

					gc.set(2, 0);
					gc.set(5, 1);
					gc.set(11, 0);
					gc.set(9, 0);
					gc.set(10, 0);

					gc.set(12, 0);
					gc.set(13, 0);
					gc.set(14, 0);

					this.lexicalValue = null;
					this.nodeValue = null;
				} else {
					parseLexical(targetID);
				}
				setType(targetType);
				break;
			case 12:
				// Keeps only the month, with year 2000 and day 1 fixed.
				if ((sourceBasicType == 7) || (sourceBasicType == 9)) {
					GregorianCalendar gc = (GregorianCalendar) this.objValue;

					gc.set(1, 2000);
					gc.set(5, 1);
					gc.set(11, 0);
					gc.set(9, 0);
					gc.set(10, 0);

					gc.set(12, 0);
					gc.set(13, 0);
					gc.set(14, 0);
					this.lexicalValue = null;
					this.nodeValue = null;
				} else {
					parseLexical(targetID);
				}
				setType(targetType);
				break;
			case 13:
				// Keeps month and day under year 2000. Because 2000 is a leap year, a source on
				// the 29th of February keeps its day instead of rolling into March.
				if ((sourceBasicType == 7) || (sourceBasicType == 9)) {
					GregorianCalendar gc = (GregorianCalendar) this.objValue;

					gc.set(1, 2000);

					gc.set(11, 0);
					gc.set(9, 0);
					gc.set(10, 0);

					gc.set(12, 0);
					gc.set(13, 0);
					gc.set(14, 0);
					this.lexicalValue = null;
					this.nodeValue = null;
				} else {
					parseLexical(targetID);
				}
				setType(targetType);
				break;
			case 14:
				// Keeps only the day of month, with year 2000 and month 0.
				if ((sourceBasicType == 7) || (sourceBasicType == 9)) {
					GregorianCalendar gc = (GregorianCalendar) this.objValue;

					gc.set(1, 2000);
					gc.set(2, 0);
					gc.set(11, 0);
					gc.set(9, 0);
					gc.set(10, 0);

					gc.set(12, 0);
					gc.set(13, 0);
					gc.set(14, 0);
					this.lexicalValue = null;
					this.nodeValue = null;
				} else {
					parseLexical(targetID);
				}
				setType(targetType);
				break;
			case 15:
				convert2HexBinary();
				break;
			case 16:
				convert2Base64Binary();
				break;
			case 18:
				convert2QName();
				break;
			case 20:
			case 21:
				// Durations hold months in intValue and seconds in doubleValue. From the general
				// duration (6) the part the target lacks is zeroed: a day-time target (21) drops
				// the months and a year-month target (20) drops the seconds.
				if (sourceBasicType == 6) {
					if (targetID == 21)
						this.intValue = 0;
					else
						this.doubleValue = 0.0D;
				} else if (((sourceBasicType == 20) && (targetID == 21))
						|| ((sourceBasicType == 21) && (targetID == 20))) {
					this.intValue = 0;
					this.doubleValue = 0.0D;
				} else {
					// Text sources are parsed as a general duration first, then the original text
					// must also pass the target type's own validation, or FORG0001 results.
					String lex = getLexicalValue();

					parseLexical(6);
					this.objValue = null;
					setType(targetType);
					try {
						targetType.getDataType().validateValue(lex);
					} catch (Exception e) {
						throw new XQException("FORG0001");
					} 
				}
				this.lexicalValue = null;
				this.nodeValue = null;
				this.objValue = null;
				setType(targetType);
				break;
			case 6:
				// Only text sources need parsing; year-month and day-time durations already hold
				// both parts and are only retagged.
				if ((sourceBasicType == 1) || (sourceBasicType == 0)) {
					parseLexical(6);
				}

				setType(targetType);
				break;
			case 19:
				setString(OXMLSequenceType.TNOTATION, getLexicalValue());
				break;
			default:
				break;
			}
		}
		// A derived target (anything not identical to the primitive constant) gets a final facet
		// check on the new lexical form, and the item is retagged to target only when that check
		// passes.
		if (!target.exactlyMatches(targetType))
			try {
				target.getDataType().validateValue(getLexicalValue());
				setType(target);
			} catch (Exception e) {
				throw new XQException("FORG0001");
			}
	}

	/**
	 * Supplies the function context used to create items and to get collation and implicit
	 * timezone. Here it always throws FONC0001. compareValue falls back to codepoint collation on
	 * that error, while isCastable, calendar comparison with one zoneless side and NOTATION
	 * comparison need a subclass that overrides it.
	 */
	protected OXMLFunctionContext getContext() throws XQException {
		throw new XQException("FONC0001");
	}

	/**
	 * getLexicalValue is called for its side effect: it fills lexicalValue (from the node text for
	 * a node) before the value is trimmed and handed to setValue. Any parse error becomes
	 * FORG0001. Node and lexical are dropped afterwards, so the item becomes a plain atomic value
	 * whose text is regenerated on demand.
	 */
	private void parseLexical(int targetType) {
		getLexicalValue();
		try {
			setValue(targetType, this.lexicalValue.trim());
		} catch (XSDException e) {
			throw new XQException("FORG0001");
		}
		this.nodeValue = null;
		this.lexicalValue = null;
	}

	/**
	 * Computes the new value in a double and stores it through setDouble with the float type; a
	 * float source returns unchanged.
	 */
	private void convert2Float() throws XQException {
		double doubleVal = -1.0D;
		int sourceBasicType = this.stype.getPrimitiveId();
		switch (sourceBasicType) {
		case 3:
			return;
		case 4:
			// Doubles outside float range become signed infinity and magnitudes below
			// Float.MIN_VALUE become zero, as setDouble also does: 1e39 becomes INF and 1e-50
			// becomes 0.
			if (this.doubleValue > 3.4028234663852886E+38D) {
				doubleVal = (1.0D / 0.0D);
			} else if (this.doubleValue < -3.4028234663852886E+38D)
				doubleVal = (-1.0D / 0.0D);
			else if (Math.abs(this.doubleValue) < 1.401298464324817E-45D)
				doubleVal = 0.0D;
			else
				doubleVal = this.doubleValue;
			break;
		case 0:
		case 1:
			String strDbl = getLexicalValue().trim();
			// XML Schema spells infinity INF and -INF. Java's Infinity spellings, which
			// Float.parseFloat would accept, are rejected explicitly with FORG0001.
			if (strDbl.equals("INF"))
				doubleVal = (1.0D / 0.0D);
			else if (strDbl.equals("-INF"))
				doubleVal = (-1.0D / 0.0D);
			else {
				if ((strDbl.equals("Infinity"))
						|| (strDbl.equals("-Infinity")))
					throw new XQException("FORG0001");
				try {
					doubleVal = Float.parseFloat(getLexicalValue().trim());
				} catch (NumberFormatException e) {
					throw new XQException("FORG0001");
				}
			}
			break;
		case 5:
		case 22:
			// booleanValue tells whether the decimal or integer lives in objValue as a BigDecimal
			// or in intValue as an int.
			doubleVal = this.booleanValue ? ((BigDecimal) this.objValue)
					.floatValue() : (float) this.intValue;
			break;
		case 2:
			// Boolean casts to 1 or 0.
			doubleVal = this.booleanValue ? 1.0D : 0.0D;
		}

		setDouble(OXMLSequenceType.TFLOAT, doubleVal);
	}

	protected void convert2Double() throws XQException {
		double doubleVal = -1.0D;
		int sourceBasicType = this.stype.getPrimitiveId();
		switch (sourceBasicType) {
		case 4:
			return;
		case 3:
			// A float source is kept in doubleValue; narrowing it to float first gives the double
			// the float's exact value.
			doubleVal = (float) this.doubleValue;

			break;
		case 0:
		case 1:
			String strDbl = getLexicalValue().trim();
			if (strDbl.equals("INF"))
				doubleVal = (1.0D / 0.0D);
			else if (strDbl.equals("-INF"))
				doubleVal = (-1.0D / 0.0D);
			else {
				if ((strDbl.equals("Infinity"))
						|| (strDbl.equals("-Infinity")))
					throw new XQException("FORG0001");
				try {
					doubleVal = Double.parseDouble(strDbl);
				} catch (NumberFormatException e) {
					throw new XQException("FORG0001");
				}
			}
			break;
		case 5:
		case 22:
			doubleVal = this.booleanValue ? ((BigDecimal) this.objValue)
					.doubleValue() : this.intValue;
			break;
		case 2:
			doubleVal = this.booleanValue ? 1.0D : 0.0D;
		}

		setDouble(OXMLSequenceType.TDOUBLE, doubleVal);
	}

	private void convert2Decimal() throws XQException {
		int sourceTypeID = this.stype.getPrimitiveId();
		switch (sourceTypeID) {
		case 5:
			return;
		// Float or double become an exact BigDecimal of the binary value, so 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625. Infinity and NaN fail with
		// FOCA0002.
		case 3:
		case 4:
			if ((Double.isInfinite(this.doubleValue))
					|| (Double.isNaN(this.doubleValue))) {
				throw new XQException("FOCA0002");
			}

			setDecimal(OXMLSequenceType.TDECIMAL, new BigDecimal(this.doubleValue));
			break;
		case 0:
		case 1:
			// Decimal text must be nonempty and have no exponent. A leading plus is dropped, and
			// an int parse is tried first so that small values stay in intValue.
			String strVal = getLexicalValue().trim();
			if (strVal.length() == 0)
				throw new XQException("FORG0001");
			if ((strVal.indexOf('e') >= 0) || (strVal.indexOf('E') >= 0))
				throw new XQException("FORG0001");

			if (strVal.charAt(0) == '+')
				strVal = strVal.substring(1);

			int lastIndex = strVal.length() - 1;
			try {
				int intVal = Integer.parseInt(this.lexicalValue);
				setInt(OXMLSequenceType.TDECIMAL, intVal);
			} catch (NumberFormatException e) {
				// A trailing dot is allowed: 12. is cut to 12 before BigDecimal parsing, which
				// gives the value 12.
				if (strVal.charAt(lastIndex) == '.')
					strVal = strVal.substring(0, lastIndex);
				try {
					BigDecimal bd = new BigDecimal(strVal);

					setDecimal(OXMLSequenceType.TDECIMAL, bd);
				} catch (NumberFormatException e1) {
					throw new XQException("FORG0001");
				}
			}
			break;
		case 22:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		default:
			// Boolean (2) is not listed and also lands here; it becomes 1 or 0. Every other id
			// stops at the break without a change.
			if (sourceTypeID != 2)
				break;
			int intVal = this.booleanValue ? 1 : 0;

			setInt(OXMLSequenceType.TDECIMAL, intVal);
		}
	}

	/**
	 * Used for casts to integer (22); an integer source returns unchanged.
	 */
	private void convert2Integer() throws XQException {
		int sourceTypeID = this.stype.getPrimitiveId();
		switch (sourceTypeID) {
		case 22:
			return;
		case 3:
		case 4:
			convertFloatDouble2Integer();

			break;
		case 0:
		case 1:
			String strVal = getLexicalValue().trim();
			if (strVal.length() == 0)
				throw new XQException("FORG0001");
			// Integer text must not contain a dot or an exponent, so 1.0 and 1e2 fail with
			// FORG0001.
			if ((strVal.indexOf('e') >= 0) || (strVal.indexOf('E') >= 0)
					|| (strVal.indexOf('.') >= 0))
				throw new XQException("FORG0001");

			if (strVal.length() - 1 >= 0 && strVal.charAt(0) == '+')
				strVal = strVal.substring(1);

			try {
				int intVal = Integer.parseInt(this.lexicalValue);
				setInt(OXMLSequenceType.TINTEGER, intVal);
			} catch (NumberFormatException e) {
				try {
					// Values beyond int range are kept as a BigDecimal tagged integer.
					BigDecimal bd = new BigDecimal(strVal);

					setDecimal(OXMLSequenceType.TINTEGER, bd);
				} catch (NumberFormatException e1) {
					throw new XQException("FORG0001");
				}
			}
			break;
		case 5:
			if (this.booleanValue) {
				// setScale with rounding mode 1 (ROUND_DOWN) truncates toward zero: 3.9 gives 3
				// and -3.9 gives -3. The result goes back to intValue when it fits the int range;
				// otherwise it stays a BigDecimal.
				BigDecimal bd = ((BigDecimal) this.objValue).setScale(0, 1);
				BigDecimal maxInt = new BigDecimal(Integer
						.toString(2147483647));
				BigDecimal minInt = new BigDecimal(Integer
						.toString(-2147483648));
				if ((bd.compareTo(maxInt) <= 0) && (bd.compareTo(minInt) >= 0)) {
					int intVal = bd.intValue();

					setInt(OXMLSequenceType.TINTEGER, intVal);
				} else {
					setDecimal(OXMLSequenceType.TINTEGER, bd);
				}
			} else {
				setInt(OXMLSequenceType.TINTEGER, this.intValue);
			}

			break;
		case 2:
			int intVal = this.booleanValue ? 1 : 0;

			setInt(OXMLSequenceType.TINTEGER, intVal);
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		}
	}

	/**
	 * Truncates doubleValue toward zero. Floor alone would give -3 for -2.7, so one is added back
	 * for a negative non-integral value, giving -2, while 2.7 floors to 2. NaN and infinity fail
	 * with FOCA0002, and results beyond the int range are stored as BigDecimal. arithmetic also
	 * calls it on the result item for integer division of floats and doubles.
	 */
	private void convertFloatDouble2Integer() throws XQException {
		if ((Double.isNaN(this.doubleValue))
				|| (Double.isInfinite(this.doubleValue))) {
			throw new XQException("FOCA0002");
		}
		double d = Math.floor(this.doubleValue);
		if ((d < 0.0D) && (d != this.doubleValue)) {
			d += 1.0D;
		}

		if ((d > 2147483647.0D) || (d < -2147483648.0D))
			setDecimal(OXMLSequenceType.TINTEGER, new BigDecimal(d));
		else
			setInt(OXMLSequenceType.TINTEGER, (int) d);
	}

	/**
	 * Text accepts only true, false, 1 and 0 after trimming. Numbers are false when zero or NaN
	 * and true otherwise, so -0.0 is false and 0.5 is true.
	 */
	protected void convert2Boolean() throws XQException {
		boolean boolVal = false;
		int sourceTypeID = this.stype.getPrimitiveId();
		switch (sourceTypeID) {
		case 2:
			return;
		case 1:
		case 0:
			String strVal = getLexicalValue().trim();
			if (strVal.equals("true") || strVal.equals("1"))
				boolVal = true;
			else if (strVal.equals("false") || strVal.equals("0"))
				boolVal = false;
			else
				throw new XQException("FORG0001");

			break;
		case 3:
		case 4:
			if ((Double.isNaN(this.doubleValue)) || (this.doubleValue == 0.0D))
				boolVal = false;
			else
				boolVal = true;

			break;
		case 22:
		case 5:
			if (this.booleanValue)
				boolVal = ((BigDecimal) this.objValue).signum() != 0;
			else
				boolVal = this.intValue != 0;

			break;
		default:
			break;
		}
		setBoolean(OXMLSequenceType.TBOOLEAN, boolVal);
	}

	/**
	 * Text is checked by building an OraURI from the trimmed value, and an OraURIException becomes
	 * FORG0001. The stored anyURI is lexicalValue as getLexicalValue filled it.
	 */
	private void convert2URI() throws XQException {
		String strVal = null;
		int sourceTypeID = this.stype.getPrimitiveId();
		switch (sourceTypeID) {
		case 17:
			return;
		case 1:
		case 0:
			try {
				new OraURI(getLexicalValue().trim());
			} catch (OraURIException e) {
				throw new XQException("FORG0001");
			}
			break;
		}

		setString(OXMLSequenceType.TANYURI, this.lexicalValue);
	}

	/**
	 * Text goes through setValue for validation, with FORG0001 on failure. A base64 source is
	 * decoded to bytes and re-encoded as hex. Either way the item ends as a hexBinary string item
	 * holding lexicalValue.
	 */
	private void convert2HexBinary() {
		int sourceTypeID = this.stype.getPrimitiveId();
		switch ( sourceTypeID) {
		case 15:
			return;
		case 1:
		case 0:
			try {
				setValue(15, getLexicalValue());
			} catch (XSDException e) {
				throw new XQException("FORG0001");
			}
			break;
		case 16:
			this.lexicalValue = FNUtil.encodeHex(FNUtil
					.decodeBase64(getLexicalValue()));
			break;
		}
		setString(OXMLSequenceType.THEXBINARY, this.lexicalValue);
	}

	/**
	 * Mirror of convert2HexBinary: text is validated through setValue, and a hex source is decoded
	 * and re-encoded as base64.
	 */
	private void convert2Base64Binary() {
		int sourceTypeID = this.stype.getPrimitiveId();
		switch ( sourceTypeID) {
		case 16:
			return;
		case 1:
		case 0:
			try {
				setValue(16, getLexicalValue());
			} catch (XSDException e) {
				throw new XQException("FORG0001");
			}
			break;
		case 15:
			this.lexicalValue = FNUtil.encodeBase64(FNUtil
					.decodeHex(getLexicalValue()));
			break;
		}
		setString(OXMLSequenceType.TBASE64BINARY, this.lexicalValue);
	}

	protected abstract void convert2QName() throws XQException;

	/**
	 * Occurrence indicators are ignored, so a single item matches the type whatever occurrence it
	 * allows. An item with no type at all, which is not a node, fails with XPTY0004.
	 */
	public boolean matchesType(OXMLSequenceType expected) throws XQException {
		if ((this.stype == null) && (this.nodeValue != null))
			this.stype = OXMLSequenceType.createNodeType(this.nodeValue);
		if (this.stype != null) {
			return this.stype.isOfTypeIgnoreOccurence(expected);
		}
		throw new XQException("XPTY0004");
	}

	/**
	 * Maps the caller's numeric type codes to matchesType checks. Code 99 asks only whether the
	 * item is a node, and codes without a case, such as 12 and 15, always answer false.
	 */
	public boolean instanceOfType(int typeCode) {
		boolean boolVal = false;
		switch (typeCode) {
		case 99:
			boolVal = isNode();
			break;
		case 11:
			boolVal = matchesType(OXMLSequenceType.TBOOLEAN);
			break;
		case 27:
			boolVal = matchesType(OXMLSequenceType.THEXBINARY);
			break;
		case 10:
			boolVal = matchesType(OXMLSequenceType.TBASE64BINARY);
			break;
		case 17:
			boolVal = matchesType(OXMLSequenceType.TDATETIME);
			break;
		case 18:
			boolVal = matchesType(OXMLSequenceType.TDECIMAL);
			break;
		case 20:
			boolVal = matchesType(OXMLSequenceType.TDURATION);
			break;
		case 21:
			boolVal = matchesType(OXMLSequenceType.TFLOAT);
			break;
		case 30:
			boolVal = matchesType(OXMLSequenceType.TSTRING);
			break;
		case 16:
			boolVal = matchesType(FNUtil.TLONG);
			break;
		case 19:
			boolVal = matchesType(OXMLSequenceType.TDOUBLE);
			break;
		case 14:
			boolVal = matchesType(OXMLSequenceType.TINTEGER);
			break;
		case 13:
			boolVal = matchesType(FNUtil.TINT);
			break;
		case 9:
			boolVal = matchesType(OXMLSequenceType.TANYURI);
			break;
		case 7:
			boolVal = matchesType(OXMLSequenceType.TDTDURATION);
			break;
		case 8:
			boolVal = matchesType(OXMLSequenceType.TYMDURATION);
		case 12:
		case 15:
		}

		return boolVal;
	}

	/**
	 * Tries the cast on a scratch item from the context that holds a copy made with copyItem; any
	 * exception from convert, whatever its code, means not castable. getContext is called outside
	 * the try, so its FONC0001 reaches the caller.
	 */
	public boolean isCastable(OXMLSequenceType type) throws XQException {
		boolean castable = true;
		OXMLItem tempItem = getContext().createItem();
		tempItem.copyItem(this);
		try {
			tempItem.convert(type);
		} catch (Exception exp) {
			castable = false;
		}
		return castable;
	}

	/**
	 * Chooses the collation for string comparison, either the context's default collation with its
	 * database character set, or the codepoint collation when there is no context or getContext
	 * throws, then delegates.
	 */
	public void compareValue(OXMLItem secondOperand, int operType,
			OXMLItem returnItem) throws XQException {
		OraCollator collator = null;
		OXMLFunctionContext context = null;
		try {
			context = getContext();
		} catch (XQException e) {
			compareValue(secondOperand, operType, returnItem, FNUtil
					.getCollator(
							"http://www.w3.org/2005/xpath-functions/collation/codepoint",
							null));

			return;
		}
		if (context == null)
			collator = FNUtil
					.getCollator(
							"http://www.w3.org/2005/xpath-functions/collation/codepoint",
							null);
		else {
			collator = FNUtil.getCollator(context.getDefaultCollation(),
					context.getDBCharSet());
		}
		compareValue(secondOperand, operType, returnItem, collator);
	}

	/**
	 * Writes the result of a value comparison into returnItem as a boolean. Codes 210 to 215 index
	 * compTable's columns. Read from the table, 210 is true only for an equal result, 211 for
	 * unequal, 212 for less, 213 for less or equal, 214 for greater and 215 for greater or equal.
	 */
	public void compareValue(OXMLItem secondOperand, int operType,
			OXMLItem returnItem, OraCollator collator) throws XQException {
		switch (operType) {
		case 212:
		case 213:
		case 214:
		case 215:
			// The ordering codes 212 to 215 reject calendar kinds 10 to 14, binary kinds 15 and
			// 16, QName and NOTATION outright. Durations must also have the same primitive id, and
			// the check below then rejects the general duration kind 6 as well, which leaves only
			// year-month or day-time pairs orderable.
			switch (this.basicType) {
			case 6:
				if (this.stype.getPrimitiveId() != secondOperand.stype
						.getPrimitiveId()) {
					throw new XQException("XPTY0004");
				}
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
				throw new XQException("XPTY0004");
			default:
				break;
			}

			if ((this.stype.getPrimitiveId() == 6)
					|| (secondOperand.stype.getPrimitiveId() == 6)) {
				throw new XQException("XPTY0004");
			}
		}

		int result = compareValue(secondOperand, collator);
		// compareValue returns -2 when a float or double operand is NaN. Then only 211 is true, so
		// NaN eq NaN is false and NaN ne NaN is true.
		if ((result == -2) && (isNumeric()))
			returnItem.setBoolean(OXMLSequenceType.TBOOLEAN, operType == 211);
		else if (this.basicType == 6 && (operType == 210 || operType == 211))
		{
			// Durations answer eq and ne from whether compareVal returned zero.
			if (operType == 210)
				returnItem.setBoolean(OXMLSequenceType.TBOOLEAN, result == 0);
			else
				returnItem.setBoolean(OXMLSequenceType.TBOOLEAN, result != 0);
		}
		else {
			// Example: result -1 with code 213 reads compTable[0][3], which is true.
			if ((result <= 1) && (result >= -1) && (operType >= 210)
					&& (operType <= 215))
				returnItem.setBoolean(OXMLSequenceType.TBOOLEAN, compTable[(result + 1)][(operType - 210)]);
			else
				throw new XQException("XPTY0004");
		}
	}

	private boolean isNumeric() {
		return (this.basicType == 3) || (this.basicType == 4)
				|| (this.basicType == 5);
	}

	/**
	 * Uses the same collation choice as the three-argument form and returns the raw -2 to 1
	 * result.
	 */
	public int compareValue(OXMLItem secondOperand) throws XQException {
		OraCollator collator = null;
		OXMLFunctionContext context = null;
		try {
			context = getContext();
		} catch (XQException e) {
			return compareValue(secondOperand, FNUtil
					.getCollator(
							"http://www.w3.org/2005/xpath-functions/collation/codepoint",
							null));
		}
		if (context == null) {
			collator = FNUtil
					.getCollator(
							"http://www.w3.org/2005/xpath-functions/collation/codepoint",
							null);
		}
		else collator = FNUtil.getCollator(context.getDefaultCollation(), context.getDBCharSet());
		return compareValue(secondOperand, collator);
	}

	/**
	 * Returns 1, 0 or -1 after getComp brings both operands to a common kind, or -2 when a float
	 * or double operand is NaN. Untyped (0) is compared as string, and kinds getComp cannot pair
	 * raise XPTY0004.
	 */
	public int compareValue(OXMLItem secondOperand, OraCollator collator)
			throws XQException {
		int firstType = this.stype.getPrimitiveId();

		if (firstType == 0) {
			firstType = 1;
		}

		int secondType = secondOperand.stype.getPrimitiveId();

		if (secondType == 0) {
			secondType = 1;
		}

		int cmpType = getComp(firstType, secondType);

		switch (cmpType) {
		// The collator's signed result, whatever its size, is folded to -1, 0 or 1.
		case 1:
			String sval = getString();
			String opSval = secondOperand.getString();
			int result = collator.compare(sval, opSval);
			if (result > 0)
				return 1;
			if (result < 0)
				return -1;
			return 0;
		case 2:
			// false sorts before true.
			if (this.booleanValue == secondOperand.booleanValue)
				return 0;
			if (this.booleanValue) {
				return 1;
			}

			return -1;

		case 3:
			if ((Double.isNaN(this.doubleValue))
					|| (Double.isNaN(secondOperand.doubleValue)))
				return -2;
			// Infinities are decided before any subtraction, since INF minus INF would be NaN. Two
			// same-signed infinities compare equal, and an infinity beats any finite value.
			if (Double.isInfinite(this.doubleValue)) {
				if (Double.isInfinite(secondOperand.doubleValue)) {
					if (this.doubleValue > 0.0D) {
						return secondOperand.doubleValue > 0.0D ? 0 : 1;
					}

					return secondOperand.doubleValue < 0.0D ? 0 : -1;
				}

				return this.doubleValue > 0.0D ? 1 : -1;
			}

			// Float comparison runs at float precision, so a decimal or integer operand promoted
			// here is rounded to float first.
			float h = floatValue() - secondOperand.floatValue();
			if (h > 0.0F)
				return 1;
			if (h < 0.0F)
				return -1;
			if (h == 0.0F)
				return 0;
			// an undecided float difference falls back to the double comparison
		case 4:
			if ((Double.isNaN(this.doubleValue))
					|| (Double.isNaN(secondOperand.doubleValue)))
				return -2;
			if (Double.isInfinite(this.doubleValue)) {
				if (Double.isInfinite(secondOperand.doubleValue)) {
					if (this.doubleValue > 0.0D) {
						return secondOperand.doubleValue > 0.0D ? 0 : 1;
					}

					return secondOperand.doubleValue < 0.0D ? 0 : -1;
				}

				return this.doubleValue > 0.0D ? 1 : -1;
			}

			double d = doubleValue() - secondOperand.doubleValue();
			if (d > 0.0D)
				return 1;
			if (d < 0.0D)
				return -1;
			if (d == 0.0D)
				return 0;
			// an undecided double difference falls back to the decimal comparison
		case 5:
		case 22:
			// Two int-held values compare directly; if either is a BigDecimal, both are compared
			// through getDecimal.
			if ((!this.booleanValue) && (!secondOperand.booleanValue)) {
				if (this.intValue > secondOperand.intValue)
					return 1;
				if (this.intValue < secondOperand.intValue) {
					return -1;
				}

				return 0;
			}
			return getDecimal().compareTo(secondOperand.getDecimal());

		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			GregorianCalendar gc0 = (GregorianCalendar) this.objValue;

			GregorianCalendar gc1 = (GregorianCalendar) secondOperand.objValue;
			GregorianCalendar tempGC;
			// When only one calendar has a timezone, a clone of that zoneless calendar is given
			// the context's implicit timezone, so both denote instants; the stored calendars are
			// left as they are.
			if (this.booleanValue != secondOperand.booleanValue) {
				if (!this.booleanValue) {
					tempGC = (GregorianCalendar) gc0.clone();
					tempGC.setTimeZone(getContext().getImplicitTimezone());
					gc0 = tempGC;
				} else {
					tempGC = (GregorianCalendar) gc1.clone();
					tempGC.setTimeZone(getContext().getImplicitTimezone());
					gc1 = tempGC;
				}
			}

			if (gc0.after(gc1))
				return 1;
			if (gc1.after(gc0)) {
				return -1;
			}
			return 0;

		// All duration kinds go to compareVal with kind 6.
		case 6:
		case 20:
		case 21:
			return compareVal(secondOperand, 6);

		case 15:
		case 16:
		case 17:
			// Binary and anyURI values compare with String.compareTo on their text, by UTF-16 code
			// units, and ignore the collator.
			int diff = getString().compareTo(secondOperand.getString());
			if (diff > 0)
				return 1;
			if (diff < 0)
				return -1;
			return 0;

		case 18: {
			// Names that QName.equals reports equal compare as 0. Others are ordered by their
			// QName.toString forms, which take the {namespace}local shape.
			QName v1 = getQName();
			QName v2 = secondOperand.getQName();
			diff = v1.equals(v2) ? 0 : -1;
			if (0 != diff)
				diff = v1.toString().compareTo(v2.toString());
			if (diff > 0)
				return 1;
			if (diff < 0)
				return -1;
			return 0;
		}
		case 19: {
			// NOTATION values are turned into QNames through fresh context items and
			// convert2QName, then compared the same way.
			OXMLItem o1 = getContext().createItem();
			o1.setString(OXMLSequenceType.TSTRING, getString());
			o1.convert2QName();
			OXMLItem o2 = getContext().createItem();
			o2.setString(OXMLSequenceType.TSTRING, secondOperand.getString());
			o2.convert2QName();

			QName v1 = o1.getQName();
			QName v2 = o2.getQName();
			diff = v1.equals(v2) ? 0 : -1;
			if (0 != diff) {
				diff = v1.toString().compareTo(v2.toString());
			}
			if (diff > 0)
				return 1;
			if (diff < 0) {
				return -1;
			}
			return 0;
		}
		}

		throw new XQException("XPTY0004");
	}

	/**
	 * Chooses the comparison kind for two primitive ids, and equal ids use themselves. If either
	 * id is not numeric (outside 3 to 5 and not 22), only string with anyURI (compared as string,
	 * 1) and any mix of duration kinds (as 6) are allowed; anything else is XPTY0004. Numbers
	 * promote: float with double gives double, float with decimal or integer gives float, decimal
	 * with integer gives decimal, and integer takes the other side's kind, so (22, 3) gives 3.
	 */
	private int getComp(int firstType, int secondType) throws XQException {
		if (firstType == secondType)
			return firstType;
		else if ((firstType > 5 || firstType < 3) && firstType != 22
				|| (secondType > 5 || secondType < 3) && secondType != 22) {

			if (((firstType != 1) || (secondType != 17))
					&& ((secondType != 1) || (firstType != 17)))
			{
				if (((firstType == 6) || (firstType == 21) || (firstType == 20))
						&& ((secondType == 6) || (secondType == 21) || (secondType == 20)))
					return 6;

				throw new XQException("XPTY0004");
			}

			return 1;
		}

		switch (firstType) {
		case 3:
			return secondType == 4 ? secondType : firstType;

		case 4:
			return firstType;

		case 5:
			return secondType == 22 ? firstType : secondType;

		case 22:
			return secondType;

		}

		return firstType;
	}

	/**
	 * Numeric value as a double for arithmetic and comparison, with float values narrowed to float
	 * first. Kinds that are not numeric throw XPTY0004.
	 */
	private double doubleValue() throws XQException {
		int firstType = this.stype.getPrimitiveId();
		if (firstType == 3)
			return (float) this.doubleValue;
		if (firstType == 4)
			return this.doubleValue;
		if ((firstType == 5) || (firstType == 22))
			return this.booleanValue ? ((BigDecimal) this.objValue)
					.doubleValue() : this.intValue;

		throw new XQException("XPTY0004");
	}

	/**
	 * Has no double case. The float paths of compareValue and arithmetic are entered only when
	 * neither operand is a double.
	 */
	private float floatValue() throws XQException {
		int firstType = this.stype.getPrimitiveId();
		if (firstType == 3)
			return (float) this.doubleValue;
		if ((firstType == 5) || (firstType == 22))
			return this.booleanValue ? ((BigDecimal) this.objValue)
					.floatValue() : this.intValue;

		throw new XQException("XPTY0004");
	}

	// for numeric items booleanValue marks a BigDecimal held in objValue
	private BigDecimal decimalValue() throws XQException {
		int firstType = this.stype.getPrimitiveId();
		if ((firstType == 5) || (firstType == 22))
			return this.booleanValue ? (BigDecimal) this.objValue : new BigDecimal(
					this.intValue);

		throw new XQException("XPTY0004");
	}

	/**
	 * Keeps the int form when the long fits: (int) lval == lval holds for 5 but not for
	 * 3000000000, which becomes a BigDecimal.
	 */
	public void setDecimal(OXMLSequenceType type, long lval)
			throws XQException {
		this.booleanValue = false;
		if ((int) lval == lval)
			setInt(type, (int) lval);
		else
			setDecimal(type, new BigDecimal(lval));
	}

	/**
	 * Writes a boolean into returnItem from the sign of FNUtil.compareNodeOrder. 208 is true for
	 * 0, 222 for a negative result and 223 for a positive one. 209 is true for a nonzero result
	 * only when XMLParser.getIs1010Compatible() holds and is false otherwise, and every other code
	 * yields false.
	 */
	public void compareNodes(OXMLItem secondOperand, int operType,
			OXMLItem returnItem) throws XQException {
		int comparison = FNUtil.compareNodeOrder(this.nodeValue,
				secondOperand.nodeValue);
		boolean outcome = false;
		switch (operType) {
		case 209:
			if (XMLParser.getIs1010Compatible()) {
				outcome = comparison != 0;
			} else
				outcome = false;
			break;
		case 208:
			outcome = comparison == 0;
			break;
		case 222:
			outcome = comparison < 0;
			break;
		case 223:
			outcome = comparison > 0;
			break;
		case 207:
		case 210:
		case 211:
		case 212:
		case 213:
		case 214:
		case 215:
		case 216:
		case 217:
		case 218:
		case 219:
		case 220:
		case 221:
		}

		returnItem.setBoolean(OXMLSequenceType.TBOOLEAN, outcome);
	}

	/**
	 * Negates in place. Integer.MIN_VALUE has no positive int, so negating it switches to a
	 * BigDecimal of 2147483648, and negating a BigDecimal that lands exactly on -2147483648
	 * switches back to the int form. Float and double flip doubleValue, and other kinds are
	 * unchanged. The cached lexical is dropped so it is rebuilt with the new sign.
	 */
	public void negate() throws XQException {
		int opType = this.stype.getPrimitiveId();
		switch ( opType ) {
		case 5:
		case 22:
			if (this.booleanValue) {
				this.objValue = ((BigDecimal) this.objValue).negate();
				BigDecimal minInt = new BigDecimal(Integer
						.toString(-2147483648));
				if (((BigDecimal) this.objValue).compareTo(minInt) == 0) {
					this.booleanValue = false;
					this.intValue = -2147483648;
				}

			} else if (this.intValue == -2147483648) {
				this.booleanValue = true;
				this.objValue = new BigDecimal(this.intValue);
				this.objValue = ((BigDecimal) this.objValue).negate();
			} else {
				this.intValue = (-this.intValue);
			}

			this.lexicalValue = null;
			break;
		case 4:
		case 3:
			this.doubleValue = (-this.doubleValue);
			this.lexicalValue = null;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		}
	}

	/**
	 * Computes this op secondOperand into returnItem. getCase turns the two basic types and the
	 * operator code into a case number; each case reads the operand values, checks its error
	 * conditions and stores the result with a typed setter. The operands' values are read only,
	 * and calendar cases work on clones.
	 */
	public void arithmetic(OXMLItem secondOperand, int operType,
			OXMLItem returnItem) throws XQException {
		if ((this.stype == null) || (secondOperand.stype == null)) {
			throw new XQException("FOTY0014");
		}

		int opType1 = this.stype.getPrimitiveId();
		int opType2 = secondOperand.stype.getPrimitiveId();

		// Example: a float times a duration gives opComb[0][3] = 16 and opTable[2][16] = 36, the
		// case that scales the right-hand duration.
		int comb = getCase(this.basicType, secondOperand.basicType, operType);

		long tmp0;
		BigDecimal bdVal;
		GregorianCalendar iGC;
		SimpleTimeZone tz;
		boolean timeZoneAdjusted;
		int dayOfMonth;

		switch ( comb) {
		case 1:
			returnItem.setDouble(OXMLSequenceType.TFLOAT, floatValue() + secondOperand.floatValue());
			break;
		case 2:
			returnItem.setDouble(OXMLSequenceType.TDOUBLE, doubleValue() + secondOperand.doubleValue());
			break;
		case 3:
			// If either side is a BigDecimal, the sum is exact in BigDecimal. Otherwise it is done
			// in long, which cannot overflow for two ints, and setDecimal(long) narrows back to
			// int when it fits, so 2147483647 + 1 becomes a BigDecimal. The result is typed
			// integer only when both operands are integer, otherwise decimal.
			if ((this.booleanValue) || (secondOperand.booleanValue)) {
				bdVal = decimalValue().add(
						secondOperand.decimalValue());

				if ((opType1 == 22) && (opType2 == 22))
					returnItem.setDecimal(OXMLSequenceType.TINTEGER, bdVal);
				else
					returnItem.setDecimal(OXMLSequenceType.TDECIMAL, bdVal);
			} else {
				tmp0 = (long) this.intValue + secondOperand.intValue;

				if ((opType1 == 22) && (opType2 == 22))
					returnItem.setDecimal(OXMLSequenceType.TINTEGER, tmp0);
				else
					returnItem.setDecimal(OXMLSequenceType.TDECIMAL, tmp0);
			}
			break;
		case 4:
			returnItem.setDouble(OXMLSequenceType.TFLOAT, floatValue() - secondOperand.floatValue());
			break;
		case 5:
			returnItem.setDouble(OXMLSequenceType.TDOUBLE, doubleValue() - secondOperand.doubleValue());
			break;
		case 6:
			if ((this.booleanValue) || (secondOperand.booleanValue)) {
				bdVal = decimalValue().subtract(
						secondOperand.decimalValue());

				if ((opType1 == 22) && (opType2 == 22))
					returnItem.setDecimal(OXMLSequenceType.TINTEGER, bdVal);
				else
					returnItem.setDecimal(OXMLSequenceType.TDECIMAL, bdVal);
			} else {
				tmp0 = (long) this.intValue - secondOperand.intValue;

				if ((opType1 == 22) && (opType2 == 22))
					returnItem.setDecimal(OXMLSequenceType.TINTEGER, tmp0);
				else
					returnItem.setDecimal(OXMLSequenceType.TDECIMAL, tmp0);
			}
			break;
		case 7:
			returnItem.setDouble(OXMLSequenceType.TFLOAT, floatValue() * secondOperand.floatValue());
			break;
		case 8:
			returnItem.setDouble(OXMLSequenceType.TDOUBLE, doubleValue() * secondOperand.doubleValue());
			break;
		case 9:
			if ((this.booleanValue) || (secondOperand.booleanValue)) {
				bdVal = decimalValue().multiply(
						secondOperand.decimalValue());

				if ((opType1 == 22) && (opType2 == 22))
					returnItem.setDecimal(OXMLSequenceType.TINTEGER, bdVal);
				else
					returnItem.setDecimal(OXMLSequenceType.TDECIMAL, bdVal);
			} else {
				tmp0 = (long) this.intValue * secondOperand.intValue;

				if ((opType1 == 22) && (opType2 == 22))
					returnItem.setDecimal(OXMLSequenceType.TINTEGER, tmp0);
				else
					returnItem.setDecimal(OXMLSequenceType.TDECIMAL, tmp0);
			}
			break;
		case 10:
			returnItem.setDouble(OXMLSequenceType.TFLOAT, floatValue() / secondOperand.floatValue());
			break;
		case 11:
			returnItem.setDouble(OXMLSequenceType.TDOUBLE, doubleValue() / secondOperand.doubleValue());
			break;
		case 12:
			// Division by zero is FOAR0001. An exactly divisible int pair stays integral (6 div 3
			// gives 2); otherwise BigDecimal division keeps 20 fraction digits, truncated by
			// rounding mode 1, so 1 div 3 gives 0.33333333333333333333. The result is always typed
			// decimal.
			if (secondOperand.isZero())
				throw new XQException("FOAR0001");
			if (isZero())
				returnItem.setDecimal(OXMLSequenceType.TDECIMAL, 0L);
			else if ((!this.booleanValue) && (!secondOperand.booleanValue)
					&& (this.intValue % secondOperand.intValue == 0)) {
				tmp0 = (long) this.intValue / secondOperand.intValue;

				returnItem.setDecimal(OXMLSequenceType.TDECIMAL, tmp0);
			} else {
				bdVal = decimalValue().divide(secondOperand.decimalValue(), 20,
						1);

				returnItem.setDecimal(OXMLSequenceType.TDECIMAL, bdVal);
			}

			break;
		case 13:
			// Integer division truncates toward zero through scale 0 with ROUND_DOWN, so -7 idiv 2
			// gives -3.
			if (secondOperand.isZero())
				throw new XQException("FOAR0001");
			if (isZero())
				returnItem.setDecimal(OXMLSequenceType.TINTEGER, 0L);
			else if ((!this.booleanValue) && (!secondOperand.booleanValue)
					&& (this.intValue % secondOperand.intValue == 0)) {
				tmp0 = (long) this.intValue / secondOperand.intValue;

				returnItem.setDecimal(OXMLSequenceType.TINTEGER, tmp0);
			} else {
				bdVal = decimalValue().divide(secondOperand.decimalValue(), 0,
						1);

				returnItem.setDecimal(OXMLSequenceType.TINTEGER, bdVal);
			}

			break;
		case 14:
			returnItem.setDouble(OXMLSequenceType.TFLOAT, floatValue() % secondOperand.floatValue());
			break;
		case 15:
			returnItem.setDouble(OXMLSequenceType.TDOUBLE, doubleValue() % secondOperand.doubleValue());
			break;
		case 16:
			// The remainder is a - trunc(a / b) * b, so its sign follows the dividend: -7 mod 2
			// gives -1, the same as Java's % on the int path.
			if (secondOperand.isZero())
				throw new XQException("FOAR0001");
			if ((this.booleanValue) || (secondOperand.booleanValue)) {
				bdVal = decimalValue().subtract(
						decimalValue().divide(secondOperand.decimalValue(), 0, 1)
								.multiply(secondOperand.decimalValue()));

				if ((opType1 == 22) && (opType2 == 22))
					returnItem.setDecimal(OXMLSequenceType.TINTEGER, bdVal);
				else
					returnItem.setDecimal(OXMLSequenceType.TDECIMAL, bdVal);
			} else {
				tmp0 = (long) this.intValue % secondOperand.intValue;

				if ((opType1 == 22) && (opType2 == 22))
					returnItem.setDecimal(OXMLSequenceType.TINTEGER, tmp0);
				else
					returnItem.setDecimal(OXMLSequenceType.TDECIMAL, tmp0);
			}
			break;
		case 17:
			// Durations add part by part (months and seconds), but only two of the same restricted
			// kind; the general duration kind 6 is rejected.
			if ((opType1 == opType2) && (opType1 != 6))
				returnItem.setDuration(OXMLSequenceType.getConstantType(1, opType1),
						this.intValue + secondOperand.intValue, this.doubleValue
								+ secondOperand.doubleValue);
			else
				throw new XQException("XPTY0004");
			break;
		case 18:
			if ((opType1 == opType2) && (opType1 != 6))
				returnItem.setDuration(OXMLSequenceType.getConstantType(1, opType1),
						this.intValue - secondOperand.intValue, this.doubleValue
								- secondOperand.doubleValue);
			else
				throw new XQException("XPTY0004");
			break;
		case 19:
			// Scaling a duration truncates the month part through the int cast, so 5 months times
			// 1.5 gives 7 months. A NaN factor is FOCA0005 and an infinite factor FODT0002.
			if (opType1 == 6) {
				throw new XQException("XPTY0004");
			}
			if (secondOperand.isNaN()) {
				throw new XQException("FOCA0005");
			}
			if (secondOperand.isINF()) {
				throw new XQException("FODT0002");
			}
			returnItem.setDuration(
					OXMLSequenceType.getConstantType(1, opType1),
					(int) (this.intValue * secondOperand.doubleValue()),
					this.doubleValue * secondOperand.doubleValue());
			break;
		case 20:
			if (opType1 == 6) {
				throw new XQException("XPTY0004");
			}
			if (secondOperand.isNaN()) {
				throw new XQException("FOCA0005");
			}
			if (secondOperand.isZero()) {
				throw new XQException("FODT0002");
			}
			returnItem.setDuration(
					OXMLSequenceType.getConstantType(1, opType1),
					(int) (this.intValue / secondOperand.doubleValue()),
					this.doubleValue / secondOperand.doubleValue());
			break;
		case 21:
		case 22:
		case 35:
			// The calendar difference in milliseconds becomes a day-time duration in seconds:
			// 90000 ms gives 90.0, printed as PT1M30S.
			long h = ((GregorianCalendar) this.objValue).getTimeInMillis()
					- ((GregorianCalendar) secondOperand.objValue)
							.getTimeInMillis();

			returnItem.setDuration(OXMLSequenceType.TDTDURATION, 0, h / 1000.0D);

			break;
		case 23:
			// When the raw offset is more than 12 hours either way, the arithmetic runs in UTC and
			// the zone is restored afterwards; getTime forces the calendar to recompute its fields
			// before the zone switch. A year-month duration adds months with Calendar.add, and a
			// day-time one adds seconds through addTime. The result keeps this item's timezone
			// flag.
			iGC = (GregorianCalendar) ((GregorianCalendar) this.objValue)
					.clone();
			tz = (SimpleTimeZone) iGC.getTimeZone();
			timeZoneAdjusted = isBigTimeZone(tz);
			dayOfMonth = iGC.get(5);
			if (timeZoneAdjusted) {
				iGC.setTimeZone(UTC);
			}
			if (opType2 == 20) {
				iGC.add(2, secondOperand.intValue);
			} else if (opType2 == 21) {
				addTime(iGC, secondOperand.doubleValue);
			} else
				throw new XQException("XPTY0004");
			iGC.getTime();
			if (timeZoneAdjusted) {
				iGC.setTimeZone(tz);
				// After a month shift in a big-offset zone, a start day above 28 that ended on day
				// 1 is moved by one day in adjustDay.
				if ((dayOfMonth > 28) && (opType2 == 20))
					adjustDay(iGC, dayOfMonth);
			}
			returnItem.setCalendar(OXMLSequenceType.TDATETIME, this.booleanValue, iGC);

			break;
		case 24:
			iGC = (GregorianCalendar) ((GregorianCalendar) this.objValue)
					.clone();
			dayOfMonth = iGC.get(5);
			tz = (SimpleTimeZone) iGC.getTimeZone();
			timeZoneAdjusted = isBigTimeZone(tz);
			if (timeZoneAdjusted) {
				iGC.setTimeZone(UTC);
			}
			if (opType2 == 20) {
				iGC.add(2, -secondOperand.intValue);
			} else if (opType2 == 21) {
				addTime(iGC, -secondOperand.doubleValue);
			} else
				throw new XQException("XPTY0004");
			iGC.getTime();
			if (timeZoneAdjusted) {
				iGC.setTimeZone(tz);
				if ((dayOfMonth > 28) && (opType2 == 20)) {
					adjustDay(iGC, dayOfMonth);
				}
			}
			returnItem.setCalendar(OXMLSequenceType.TDATETIME, this.booleanValue, iGC);

			break;
		case 25:
			iGC = (GregorianCalendar) ((GregorianCalendar) this.objValue)
					.clone();
			dayOfMonth = iGC.get(5);

			tz = (SimpleTimeZone) iGC.getTimeZone();

			timeZoneAdjusted = isBigTimeZone(tz);
			if (timeZoneAdjusted) {
				iGC.setTimeZone(UTC);
			}
			if (opType2 == 20) {
				iGC.add(2, secondOperand.intValue);
			} else if (opType2 == 21) {
				// Dates take only the whole days of a day-time duration; addDays drops the
				// remainder.
				addDays(iGC, secondOperand.doubleValue);
			} else
				throw new XQException("XPTY0004");
			iGC.getTime();
			if (timeZoneAdjusted) {
				iGC.setTimeZone(tz);
				if ((dayOfMonth > 28) && (opType2 == 20)) {
					adjustDay(iGC, dayOfMonth);
				}
			}
			returnItem.setCalendar(OXMLSequenceType.TDATE, this.booleanValue, iGC);

			break;
		case 26:
			iGC = (GregorianCalendar) ((GregorianCalendar) this.objValue)
					.clone();
			dayOfMonth = iGC.get(5);
			tz = (SimpleTimeZone) iGC.getTimeZone();
			timeZoneAdjusted = isBigTimeZone(tz);
			if (timeZoneAdjusted) {
				iGC.setTimeZone(UTC);
			}
			if (opType2 == 20) {
				iGC.add(2, -secondOperand.intValue);
			} else if (opType2 == 21) {
				addDays(iGC, -secondOperand.doubleValue);
			} else
				throw new XQException("XPTY0004");
			iGC.getTime();
			if (timeZoneAdjusted) {
				iGC.setTimeZone(tz);
				if ((dayOfMonth > 28) && (opType2 == 20)) {
					adjustDay(iGC, dayOfMonth);
				}
			}
			returnItem.setCalendar(OXMLSequenceType.TDATE, this.booleanValue, iGC);

			break;
		case 27:
			// Times accept only day-time durations (21).
			if (opType2 != 21) {
				throw new XQException("XPTY0004");
			}
			iGC = (GregorianCalendar) ((GregorianCalendar) this.objValue)
					.clone();
			tz = (SimpleTimeZone) iGC.getTimeZone();
			timeZoneAdjusted = isBigTimeZone(tz);
			if (timeZoneAdjusted) {
				iGC.setTimeZone(UTC);
			}
			addTime(iGC, secondOperand.doubleValue);
			iGC.getTime();
			if (timeZoneAdjusted) {
				iGC.setTimeZone(tz);
			}
			returnItem.setCalendar(OXMLSequenceType.TTIME, this.booleanValue, iGC);

			break;
		case 28:
			if (opType2 != 21) {
				throw new XQException("XPTY0004");
			}
			iGC = (GregorianCalendar) ((GregorianCalendar) this.objValue)
					.clone();
			tz = (SimpleTimeZone) iGC.getTimeZone();
			timeZoneAdjusted = isBigTimeZone(tz);
			if (timeZoneAdjusted) {
				iGC.setTimeZone(UTC);
			}
			addTime(iGC, -secondOperand.doubleValue);
			iGC.getTime();
			if (timeZoneAdjusted) {
				iGC.setTimeZone(tz);
			}
			returnItem.setCalendar(OXMLSequenceType.TTIME, this.booleanValue, iGC);

			break;
		case 29:
			// Mirror of the dateTime case with the duration on the left: the calendar and the
			// timezone flag come from the right operand.
			iGC = (GregorianCalendar) ((GregorianCalendar) secondOperand.objValue)
					.clone();
			dayOfMonth = iGC.get(5);
			tz = (SimpleTimeZone) iGC.getTimeZone();
			timeZoneAdjusted = isBigTimeZone(tz);
			if (timeZoneAdjusted) {
				iGC.setTimeZone(UTC);
			}
			if (opType1 == 20) {
				iGC.add(2, this.intValue);
			} else if (opType1 == 21) {
				addTime(iGC, this.doubleValue);
			} else
				throw new XQException("XPTY0004");
			iGC.getTime();
			if (timeZoneAdjusted) {
				iGC.setTimeZone(tz);
				if ((dayOfMonth > 28) && (opType1 == 20)) {
					adjustDay(iGC, dayOfMonth);
				}
			}
			returnItem.setCalendar(OXMLSequenceType.TDATETIME, secondOperand.booleanValue, iGC);

			break;
		case 30:
			iGC = (GregorianCalendar) ((GregorianCalendar) secondOperand.objValue)
					.clone();
			dayOfMonth = iGC.get(5);
			tz = (SimpleTimeZone) iGC.getTimeZone();
			timeZoneAdjusted = isBigTimeZone(tz);
			if (timeZoneAdjusted) {
				iGC.setTimeZone(UTC);
			}
			if (opType1 == 20) {
				iGC.add(2, this.intValue);
			} else if (opType1 == 21) {
				addDays(iGC, this.doubleValue);
			} else
				throw new XQException("XPTY0004");
			iGC.getTime();
			if (timeZoneAdjusted) {
				iGC.setTimeZone(tz);
				if ((dayOfMonth > 28) && (opType1 == 20)) {
					adjustDay(iGC, dayOfMonth);
				}
			}
			returnItem.setCalendar(OXMLSequenceType.TDATE, secondOperand.booleanValue, iGC);

			break;
		case 31:
			if (opType1 != 21) {
				throw new XQException("XPTY0004");
			}
			iGC = (GregorianCalendar) ((GregorianCalendar) secondOperand.objValue)
					.clone();
			tz = (SimpleTimeZone) iGC.getTimeZone();
			if (isBigTimeZone(tz)) {
				iGC.setTimeZone(UTC);
			}
			addTime(iGC, this.doubleValue);
			iGC.getTime();
			// Unlike the other calendar cases, the original zone is restored whether or not it was
			// switched.
			iGC.setTimeZone(tz);

			returnItem.setCalendar(OXMLSequenceType.TTIME, secondOperand.booleanValue, iGC);

			break;
		case 32:
			// A zero divisor is FOAR0001; an infinite or NaN dividend or a NaN divisor is
			// FOAR0002. The float quotient is written into returnItem, which then truncates itself
			// to an integer: 7.5 idiv 2 gives 3.75 and then 3.
			if (secondOperand.isZero())
				throw new XQException("FOAR0001");
			if (isINF() || isNaN() || (secondOperand.isNaN())) {
				throw new XQException("FOAR0002");
			}
			float fv2 = secondOperand.floatValue();
			returnItem.setDouble(OXMLSequenceType.TFLOAT, floatValue() / fv2);
			returnItem.convertFloatDouble2Integer();
			break;
		case 33:
			if (secondOperand.isZero())
				throw new XQException("FOAR0001");
			if (isINF() || isNaN() || secondOperand.isNaN()) {
				throw new XQException("FOAR0002");
			}
			double v2 = secondOperand.doubleValue();
			returnItem.setDouble(OXMLSequenceType.TDOUBLE, doubleValue() / v2);
			returnItem.convertFloatDouble2Integer();
			break;
		case 34:
			// Dividing two durations of the same restricted kind yields the decimal ratio of their
			// months or of their seconds, to 20 digits truncated: P1Y div P3M is 12 / 3 = 4,
			// printed as 4. A zero divisor is FODT0002, and a zero dividend returns 0 at once.
			if ((opType1 != opType2) || (opType1 == 6)) {
				throw new XQException("XPTY0004");
			}
			if (opType1 == 20) {
				if (secondOperand.intValue == 0)
					throw new XQException("FODT0002");
				if (this.intValue == 0) {
					returnItem.setDecimal(OXMLSequenceType.TDECIMAL, 0L);
					return;
				}
				bdVal = new BigDecimal(this.intValue).divide(new BigDecimal(
						secondOperand.intValue), 20, 1);
			} else {
				if (secondOperand.doubleValue == 0.0D)
					throw new XQException("FODT0002");
				if (this.doubleValue == 0.0D) {
					returnItem.setDecimal(OXMLSequenceType.TDECIMAL, 0L);
					return;
				}
				bdVal = new BigDecimal(this.doubleValue).divide(new BigDecimal(
						secondOperand.doubleValue), 20, 1);
			}

			returnItem.setDecimal(OXMLSequenceType.TDECIMAL,
					this.booleanValue != secondOperand.booleanValue ? bdVal
							.negate() : bdVal);

			break;
		case 36:
			// Number times duration with the number on the left, with the same errors as the
			// duration-times-number case.
			if (opType2 == 6) {
				throw new XQException("XPTY0004");
			}
			if (isNaN()) {
				throw new XQException("FOCA0005");
			}
			if (isINF()) {
				throw new XQException("FODT0002");
			}
			returnItem.setDuration(
					OXMLSequenceType.getConstantType(1, opType2),
					(int) (secondOperand.intValue * doubleValue()),
					secondOperand.doubleValue * doubleValue());
			break;
		case 37:
			if (opType1 == 6) {
				throw new XQException("XPTY0004");
			}
			// A decimal factor is used as its int when it is held as an int and through
			// doubleValue otherwise.
			returnItem.setDuration(OXMLSequenceType.getConstantType(1, opType1),
					(int) (this.intValue * (secondOperand.intFormat() ? secondOperand.intValue
							: secondOperand.doubleValue())), this.doubleValue
							* (secondOperand.intFormat() ? secondOperand.intValue
									: secondOperand.doubleValue()));

			break;
		case 38:
			if (opType2 == 6) {
				throw new XQException("XPTY0004");
			}
			returnItem
					.setDuration(OXMLSequenceType.getConstantType(1, opType2),
							(int) (secondOperand.intValue * (intFormat() ? this.intValue
									: doubleValue())),
							secondOperand.doubleValue
									* (intFormat() ? this.intValue : doubleValue()));

			break;
		default:
			throw new XQException("XPTY0004");
		}
	}

	/**
	 * Kinds that are not numeric, and nodes, answer false. A BigDecimal zero of any scale, such as
	 * 0.00, counts as zero because compareTo ignores scale.
	 */
	public boolean isZero() {
		boolean boolVal = false;
		switch (getPrimitiveType()) {
		case 3:
			boolVal = floatValue() == 0.0D;
			break;
		case 4:
			boolVal = doubleValue() == 0.0D;
			break;
		case 5:
		case 22:
			if (this.booleanValue == true)
				boolVal = ((BigDecimal) this.objValue)
						.compareTo(new BigDecimal(0)) == 0;
			else
				boolVal = this.intValue == 0;
		}

		return boolVal;
	}

	/**
	 * True only for a float or double holding NaN.
	 */
	public boolean isNaN() {
		boolean boolVal = false;
		switch (getPrimitiveType()) {
		case 4:
		case 3:
			boolVal = Double.isNaN(this.doubleValue);
		}
		return boolVal;
	}

	private boolean isINF() {
		boolean boolVal = false;
		switch (getPrimitiveType()) {
		case 4:
		case 3:
			boolVal = Double.isInfinite(this.doubleValue);
		}
		return boolVal;
	}

	/**
	 * If the shifted calendar ended on day 1, it is moved one day: backwards in era 1 (AD) and
	 * forwards otherwise. originalDay is not read here; callers call it only when that day was
	 * above 28.
	 */
	private void adjustDay(GregorianCalendar iGC, int originalDay) {
		int dayOfMonth = iGC.get(5);
		int offset = 1;
		if (iGC.get(0) == 1)
			offset = -1;
		if (dayOfMonth == 1)
			iGC.add(5, offset);
	}

	/**
	 * 43200000 ms is 12 hours; raw offsets beyond plus or minus 12 hours count as big.
	 */
	private boolean isBigTimeZone(SimpleTimeZone tz) {
		int offset = tz.getRawOffset();
		return (offset < -43200000) || (offset > 43200000);
	}

	/**
	 * Adds dVal seconds as whole days, whole seconds and rounded milliseconds. The int cast binds
	 * before the division, so 90061.5 gives 1 day, then 3661 seconds and 500 ms; a negative amount
	 * splits the same way with every part negative.
	 */
	private void addTime(GregorianCalendar iGC, double dVal) {
		if (dVal == 0.0D)
			return;
		int days = (int) dVal / 86400;
		iGC.add(5, days);
		double seconds = dVal - days * 86400;
		int secondsInt = (int) seconds;
		double fraction = seconds - secondsInt;
		iGC.add(13, secondsInt);
		secondsInt = (int) Math.round(fraction * 1000);
		iGC.add(14, secondsInt);
	}

	/**
	 * Adds only the whole days in dVal seconds: 129600 (36 hours) adds 1 day.
	 */
	private void addDays(GregorianCalendar iGC, double dVal) {
		if (dVal == 0.0D)
			return;
		int days = (int) dVal / 86400;
		iGC.add(5, days);
	}

	/**
	 * Copies the inherited data-value slots through copyDataValue, then the node and sequence type
	 * that OXMLItem adds.
	 */
	public void copyItem(OXMLItem srcItem) {
		super.copyDataValue(srcItem);
		this.nodeValue = srcItem.nodeValue;
		this.stype = srcItem.stype;
	}

	public XMLNode getNode() {
		return this.nodeValue;
	}

	public void setNode(XMLNode nodeValue) throws XQException {
		setNode(null, nodeValue);
	}

	/**
	 * Turns the item into a node. A null type is filled in later from the node by getItemType or
	 * matchesType.
	 */
	public void setNode(OXMLSequenceType type, XMLNode nodeValue)
			throws XQException {
		this.nodeValue = nodeValue;
		this.lexicalValue = null;
		this.objValue = null;
		this.stype = type;
	}

	/**
	 * Builds the lexical form once and caches it in lexicalValue. Every typed setter replaces or
	 * clears that cache, so the string stays in step with the value. Nodes use their text, and
	 * results are interned, so equal lexical strings share one instance.
	 */
	@Override
	public String getLexicalValue() {
		if (this.lexicalValue != null)
			return this.lexicalValue;

		if (isNode()) {
			this.lexicalValue = this.nodeValue.getText();
			return this.lexicalValue;
		} else {
			int typeID = this.stype.getPrimitiveId();
			switch ((this.stype.getPrimitiveId())) {
			case 3:
			case 4:
				if (Double.isNaN(this.doubleValue)) {
					this.lexicalValue = "NaN";
				} else if (Double.isInfinite(this.doubleValue)) {
					if (this.doubleValue > 0.0D)
						this.lexicalValue = "INF";
					else
						this.lexicalValue = "-INF";
				} else {
					// A float is first printed with Float.toString and reparsed, so 0.1f prints as
					// 0.1 and not as the double 0.10000000149011612.
					double dTmp = typeID == 4 ? this.doubleValue
							: Double.parseDouble(Float
									.toString((float) this.doubleValue));
					double absTmp = Math.abs(dTmp);
					// Zero and magnitudes from 1.0E-6 up to below 1000000 print in plain notation;
					// the rest use the exponent pattern, so 10000000 prints as 1.0E7 and
					// 0.00000012 as 1.2E-7.
					if ((absTmp == 0.0D)
							|| ((absTmp < 1000000.0D) && (absTmp >= 1.0E-06D))) {
						this.lexicalValue = getDecimalFormat().format(dTmp);
					} else {
						DecimalFormat expoFormat = new DecimalFormat(
								"0.0################E0##", DecimalFormatSymbols.getInstance(Locale.US));
						this.lexicalValue = expoFormat.format(dTmp);
					}
				}
				break;
			case 2:
				this.lexicalValue = (this.booleanValue ? "true" : "false");
				break;
			case 5:
			case 22:
				if (this.booleanValue) {
					this.lexicalValue = getBigDecimalLexical((BigDecimal) this.objValue);
				} else {
					this.lexicalValue = getDecimalFormat().format(this.intValue);
				}
				break;
			case 18:
				// A QName prints as prefix:local, or as the local part alone when there is no
				// prefix.
				QName qname = (QName) this.objValue;
				String prefix = qname.getPrefix();
				String localName = qname.getLocalPart();
				if ((prefix == null) || (prefix.length() == 0))
					this.lexicalValue = localName;
				else
					this.lexicalValue = (prefix + ':' + localName);
				break;
			case 6:
			case 20:
			case 21:
				this.lexicalValue = getDurationLexical(typeID);
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				this.lexicalValue = getDateTimeLexical(typeID);
			}
		}
		this.lexicalValue = this.lexicalValue.intern();
		return this.lexicalValue;
	}

	/**
	 * A fresh US-locale format on each call, so the decimal separator is always a dot, grouping is
	 * off (1234567 stays 1234567) and up to 100 fraction digits are kept.
	 */
	private DecimalFormat getDecimalFormat() {
		DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(100);
		return format;
	}

	/**
	 * Rewrites BigDecimal.toString without a leading plus, leading zeros in the integer part or
	 * trailing fraction zeros: 12.500 gives 12.5 and 3.000 gives 3. At least one integer digit is
	 * kept, so 0.50 gives 0.5. A string with no dot, exponent forms included, is copied whole.
	 */
	public String getBigDecimalLexical(BigDecimal decimal) {
		String strDec = decimal.toString();
		int strLen = strDec.length();
		StringBuffer result = new StringBuffer(strLen);
		int dot = strDec.indexOf('.');
		if (dot < 0)
			dot = strLen;
		int j = strDec.charAt(0) == '+' ? 1 : 0;
		while ((j < dot - 1) && (strDec.charAt(j) == '0'))
			j++;
		result.append(strDec.substring(j, dot));
		if (dot != strLen) {
			for (j = strLen - 1; (j > dot) && (strDec.charAt(j) == '0'); j--)
				continue;
			if (j > dot) {
				result.append(strDec.substring(dot, j + 1));
			}
		}
		return result.toString();
	}

	/**
	 * Builds the duration string from the months in intValue and the seconds in doubleValue. A
	 * minus is written when either part is negative, and both parts are then printed as
	 * magnitudes. 14 months gives P1Y2M and 90061.5 seconds gives P1DT1H1M1.5S; zero prints as P0M
	 * for the year-month kind and PT0S otherwise.
	 */
	String getDurationLexical(int typeID) {
		StringBuffer result = new StringBuffer();
		if ((this.intValue < 0) || (this.doubleValue < 0.0D))
			result.append('-');
		result.append('P');
		if (typeID != 21) {
			long tmpL = this.intValue >= 0 ? this.intValue : -this.intValue;

			long years = tmpL / 12L;
			if (years > 0L) {
				result.append(years);
				result.append('Y');
			}
			long months = tmpL % 12L;
			if (months > 0L) {
				result.append(months);
				result.append('M');
			}
			if ((typeID == 20) && (result.length() <= 2))
				return "P0M";
		}
		if (typeID != 20) {
			long millis = 0L;
			double tmpD = this.doubleValue;
			tmpD = tmpD >= 0.0D ? tmpD * 1000.0D : -tmpD * 1000.0D;
			millis = (long) tmpD;
			long days = millis / 86400000L;
			millis %= 86400000L;
			if (days > 0L) {
				result.append(days);
				result.append('D');
			}
			result.append('T');
			long hours = millis / 3600000L;
			millis %= 3600000L;
			if (hours > 0L) {
				result.append(hours);
				result.append('H');
			}
			long minutes = millis / 60000L;
			millis %= 60000L;
			if (minutes > 0L) {
				result.append(minutes);
				result.append('M');
			}
			if (millis > 0L) {
				long seconds = millis / 1000L;
				long mls = millis % 1000L;
				result.append(seconds);
				if (mls > 0L) {
					result.append('.');
					// Milliseconds are padded to three digits and then stripped of trailing zeros,
					// so 50 ms prints as .05.
					if (mls < 100L)
						result.append('0');
					if (mls < 10L)
						result.append('0');
					String strMls = String.valueOf(mls);
					int end = strMls.length() - 1;
					while ((end >= 0) && (strMls.charAt(end) == '0'))
						end--;
					result.append(strMls.substring(0, end + 1));
				}
				result.append('S');
			}

			// A trailing T with no time parts is dropped, giving P1D rather than P1DT.
			int len = result.length() - 1;
			if (result.charAt(len) == 'T') {
				if (result.charAt(len - 1) == 'P')
					return "PT0S";
				result.deleteCharAt(len);
			}
		}
		return result.toString();
	}

	/**
	 * Prints the calendar fields each kind carries, as the id tests decide: 7 year-month-day T
	 * time, 8 time only, 9 year-month-day, 10 year-month, 11 year, 12 --month, 13 --month-day and
	 * 14 ---day. A timezone suffix is added only when booleanValue marks one.
	 */
	String getDateTimeLexical(int typeID) {
		StringBuffer result = new StringBuffer();
		int neg = 0;
		GregorianCalendar iGC = (GregorianCalendar) this.objValue;
		if ((typeID == 7) || (typeID == 9) || (typeID == 10)
				|| (typeID == 11)) {
			// Era 0 (BC) gets a leading minus, and the year is zero-padded to four digits after
			// any sign, so year 7 prints as 0007.
			if (iGC.get(0) == 0) {
				result.append('-');
				neg++;
			}
			result.append(iGC.get(1));
			int len = result.length() - neg;
			while (len < 4) {
				result.insert(neg, '0');
				len++;
			}

		}

		if ((typeID != 11) && (typeID != 8)) {
			// Kinds without a year start with an extra dash, giving --MM, --MM-DD and ---DD.
			if (result.length() == 0) {
				result.append('-');
			}
			result.append('-');
			if (typeID != 14) {
				long month = iGC.get(2) + 1;
				if (month < 10L)
					result.append('0');
				result.append(month);
			} else {
				result.append('-');
			}
			if ((typeID != 12) && (typeID != 10)) {
				if (typeID != 14) {
					result.append('-');
				}
				int val = iGC.get(5);
				if (val < 10)
					result.append('0');
				result.append(val);
			}
		}

		if ((typeID == 7) || (typeID == 8)) {
			if (typeID == 7)
				result.append('T');
			int val = iGC.get(11);
			if (val < 10)
				result.append('0');
			result.append(val);

			result.append(':');
			val = iGC.get(12);
			if (val < 10)
				result.append('0');
			result.append(val);

			result.append(':');
			val = iGC.get(13);
			if (val < 10)
				result.append('0');
			result.append(val);

			val = iGC.get(14);
			if (val > 0) {
				result.append('.');
				if (val < 100)
					result.append('0');
				if (val < 10)
					result.append('0');

				String strMillis = String.valueOf(val);
				int end = strMillis.length() - 1;
				while ((end >= 0) && (strMillis.charAt(end) == '0'))
					end--;
				result.append(strMillis.substring(0, end + 1));
			}
		}
		if (!this.booleanValue)
			return result.toString();
		// The raw offset in minutes becomes Z when zero, or a signed hh:mm otherwise: -19800000 ms
		// is -330 minutes, printed -05:30.
		int tzOffset = ((SimpleTimeZone) iGC.getTimeZone()).getRawOffset();
		tzOffset /= 60000;
		if (tzOffset == 0) {
			result.append('Z');
		} else {
			if (tzOffset > 0)
				result.append('+');
			else {
				result.append('-');
				tzOffset = -tzOffset;
			}
			int tmpInt = tzOffset / 60;
			if (tmpInt < 10)
				result.append('0');
			result.append(tmpInt);
			tmpInt = tzOffset % 60;
			result.append(':');
			if (tmpInt < 10)
				result.append('0');
			result.append(tmpInt);
		}
		return result.toString();
	}

	public Object getExternalObject() {
		return this.objValue;
	}

	/**
	 * Stores an arbitrary object with no type: stype is null and basicType -1, so the type-driven
	 * methods have nothing to dispatch on until a setter assigns a type.
	 */
	public void setExternalObject(Object objValue) throws XQException {
		this.stype = null;
		this.basicType = -1;
		this.objValue = objValue;
		this.lexicalValue = null;
		this.nodeValue = null;
	}

	/**
	 * The only setter that tags an item untyped; the text is kept exactly as given, and the typed
	 * slots are left alone.
	 */
	public void setUntypedLexical(String lexicalValue) throws XQException {
		this.lexicalValue = lexicalValue;
		this.basicType = 0;
		this.nodeValue = null;
		this.objValue = null;
		this.stype = OXMLSequenceType.TUNTYPED;
	}

	/**
	 * Returns the lexical field directly without rebuilding it, so for values built by non-string
	 * setters it stays null until getLexicalValue has run.
	 */
	public String getString() {
		return this.lexicalValue;
	}

	/**
	 * The type is assigned first; the item is then accepted only for the string, anyURI, NOTATION,
	 * base64Binary or hexBinary basic types (1, 17, 19, 16, 15), else FOTY0001.
	 */
	public void setString(OXMLSequenceType type, String sval) throws XQException {
		setType(type);
		this.lexicalValue = sval;
		this.nodeValue = null;
		this.objValue = null;
		if ((this.basicType != 1) && (this.basicType != 17)
				&& (this.basicType != 19) && (this.basicType != 16)
				&& (this.basicType != 15))
			throw new XQException("FOTY0001");
	}

	public boolean getBoolean() {
		return this.booleanValue;
	}

	public void setBoolean(OXMLSequenceType type, boolean bv)
			throws XQException {
		setType(type);
		this.booleanValue = bv;
		this.lexicalValue = null;
		this.nodeValue = null;
		this.objValue = null;
		if (this.basicType != 2)
			throw new XQException("FOTY0001");
	}

	public GregorianCalendar getCalendar() {
		return (GregorianCalendar) this.objValue;
	}

	public boolean hasTimeZone() {
		return this.booleanValue;
	}

	/**
	 * booleanValue records whether the value has a timezone. A calendar flagged as zoneless must
	 * have a zero ZONE_OFFSET (field 15), and the type must be a calendar kind from 7 to 14, else
	 * FOTY0001.
	 */
	public void setCalendar(OXMLSequenceType type, boolean hasTimeZone,
			GregorianCalendar calValue) throws XQException {
		setType(type);
		this.objValue = calValue;
		this.lexicalValue = null;
		this.nodeValue = null;
		this.booleanValue = hasTimeZone;
		if ((this.basicType < 7) || (this.basicType > 14)
				|| ((!hasTimeZone) && (calValue.get(15) != 0)))
			throw new XQException("FOTY0001");
	}

	public int getYearMonthDuration() {
		return this.intValue;
	}

	public double getDayTimeDuration() {
		return this.doubleValue;
	}

	/**
	 * intValue takes months and doubleValue seconds; the type must map to basic type 6, else
	 * FOTY0001.
	 */
	public void setDuration(OXMLSequenceType type, int intValue,
			double doubleValue) throws XQException {
		setType(type);
		this.intValue = intValue;
		this.doubleValue = doubleValue;
		this.lexicalValue = null;
		this.nodeValue = null;
		this.objValue = null;
		if (this.basicType != 6)
			throw new XQException("FOTY0001");
	}

	/**
	 * For numeric items a false booleanValue means the value is held as an int, so this is true
	 * exactly for int-held values; intFormat uses the same test.
	 */
	public boolean withinRange() throws XQException {
		return !this.booleanValue;
	}

	public boolean intFormat() {
		return withinRange();
	}

	public int getInt() {
		return this.intValue;
	}

	public void setInt(OXMLSequenceType type, int intValue) throws XQException {
		setType(type);
		this.intValue = intValue;
		this.booleanValue = false;
		this.lexicalValue = null;
		this.nodeValue = null;
		this.objValue = null;
		if (this.basicType != 5)
			throw new XQException("FOTY0001");
	}

	public double getDouble() {
		return this.doubleValue;
	}

	public float getFloat() {
		return (float) this.doubleValue;
	}

	/**
	 * For float (basic type 3) the double is clamped as in convert2Float: beyond Float.MAX_VALUE
	 * to signed infinity, and below Float.MIN_VALUE in magnitude to 0.
	 */
	public void setDouble(OXMLSequenceType type, double dval) throws XQException {
		setType(type);
		this.doubleValue = dval;
		if (this.basicType == 3)
			if (dval > 3.4028234663852886E+38D) {
				this.doubleValue = (1.0D / 0.0D);
			} else if (dval < -3.4028234663852886E+38D)
				this.doubleValue = (-1.0D / 0.0D);
			else if (Math.abs(dval) < 1.401298464324817E-45D)
				this.doubleValue = 0.0D;
		this.lexicalValue = null;
		this.nodeValue = null;
		this.objValue = null;
		if ((this.basicType != 4) && (this.basicType != 3))
			throw new XQException("FOTY0001");
	}

	/**
	 * Wraps an int-held value in a new BigDecimal, so callers get a BigDecimal whichever form is
	 * stored.
	 */
	public BigDecimal getDecimal() {
		return this.booleanValue ? (BigDecimal) this.objValue : new BigDecimal(
				this.intValue);
	}

	public void setDecimal(OXMLSequenceType type, BigDecimal decimal)
			throws XQException {
		setType(type);
		this.objValue = decimal;
		this.booleanValue = true;
		this.lexicalValue = null;
		this.nodeValue = null;
		if (this.basicType != 5)
			throw new XQException("FOTY0001");
	}

	public QName getQName() {
		return (QName) this.objValue;
	}

	public void setQName(OXMLSequenceType type, QName qnameValue)
			throws XQException {
		setType(type);
		this.objValue = qnameValue;
		this.lexicalValue = null;
		this.nodeValue = null;
		if (this.basicType != 18)
			throw new XQException("FOTY0001");
	}

	/**
	 * Sets stype and derives basicType from its primitive id: year-month and day-time durations
	 * (20, 21) map to 6 and integer (22) to 5, so setters and getCase see them as plain duration
	 * and decimal. A null type throws FOTY0001.
	 */
	private void setType(OXMLSequenceType type) throws XQException {
		int _type;
		if (type == null)
			throw new XQException("FOTY0001");
		this.stype = type;
		switch (_type = type.getPrimitiveId()) {
		case 21:
		case 20:
			this.basicType = 6;
			break;
		case 22:
			this.basicType = 5;
			break;
		default:
			this.basicType = _type;
		}
	}

	/**
	 * opType minus 200 selects the opTable row. Read from the case numbers, rows 0 to 5 are
	 * addition, subtraction, multiplication, division, integer division and modulus. opComb,
	 * indexed by basic types 3 to 9 minus 3, gives the column. A zero entry reaches arithmetic's
	 * default and raises XPTY0004, and basic types outside 3 to 9 fail here.
	 */
	static int getCase(int op1, int op2, int opType) throws XQException {
		if ((opType > 2005) || (op1 < 3) || (op2 < 3) || (op1 > 9)
				|| (op2 > 9))
			throw new XQException("XPTY0004");

		return opTable[(opType - 200)][opComb[(op1 - 3)][(op2 - 3)]];
	}

	/**
	 * Cast legality indexed by [source][target] primitive id 0 to 21; convert looks up integer
	 * (22) as decimal.
	 */
	static boolean[][] castTable = new boolean[22][22];
	/**
	 * Rows and columns are basic types 3 to 9 (float, double, decimal, duration, dateTime, time,
	 * date), and entries are opTable columns. Same-kind numbers give 1 to 3, float with decimal
	 * gives 1 (float), a duration with a calendar kind gives 10 to 14, and calendar with the same
	 * calendar kind gives 7, 8 or 15.
	 */
	static final int[][] opComb = {
			{ 1, 2, 1, 16, 0, 0, 0 },
			{ 2, 2, 2, 17, 0, 0, 0 },
			{ 1, 2, 3, 4, 0, 0, 0 },
			{ 18, 19, 5, 6, 10, 14, 13 },
			{ 0, 0, 0, 9, 15, 0, 0 },
			{ 0, 0, 0, 11, 0, 8, 0 },
			{ 0, 0, 0, 12, 0, 0, 7 } };

	static final int[][] opTable = {
			{ 0, 1, 2, 3, 0, 0, 17, 0, 0, 23, 29, 27, 25, 30, 31, 0, 0, 0,
					0, 0 },
			{ 0, 4, 5, 6, 0, 0, 18, 21, 22, 24, 0, 28, 26, 0, 0, 35, 0, 0,
					0, 0 },
			{ 0, 7, 8, 9, 38, 37, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 36, 36, 19,
					19 },
			{ 0, 10, 11, 12, 0, 20, 34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					20, 20 },
			{ 0, 32, 33, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0 },
			{ 0, 14, 15, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0 } };

	static {
		// Every id casts to itself, to and from string, and from untyped, except that untyped
		// cannot become NOTATION (19).
		for (int i = 0; i < 22; i++) {
			for (int j = 0; j < 22; j++) {
				castTable[i][j] = false;
			}
		}

		for (int i = 0; i < 22; i++) {
			castTable[i][i] = true;
			castTable[0][i] = true;
			castTable[i][0] = true;
			castTable[i][1] = true;
			castTable[1][i] = true;
		}
		castTable[0][19] = false;

		castTable[6][20] = true;
		castTable[6][21] = true;
		castTable[20][6] = true;
		castTable[21][6] = true;
		castTable[20][21] = true;
		castTable[21][20] = true;

		// dateTime casts to every other calendar kind; date casts to each of them except time (8).
		castTable[7][8] = true;
		castTable[7][9] = true;
		castTable[7][10] = true;
		castTable[7][11] = true;
		castTable[7][13] = true;
		castTable[7][12] = true;
		castTable[7][14] = true;

		castTable[9][7] = true;
		castTable[9][10] = true;
		castTable[9][11] = true;
		castTable[9][13] = true;
		castTable[9][12] = true;
		castTable[9][14] = true;

		// Float, double, decimal and boolean all cast into one another.
		castTable[3][4] = true;
		castTable[3][5] = true;
		castTable[3][2] = true;

		castTable[4][3] = true;
		castTable[4][5] = true;
		castTable[4][2] = true;

		castTable[5][3] = true;
		castTable[5][4] = true;
		castTable[5][2] = true;

		castTable[2][3] = true;
		castTable[2][4] = true;
		castTable[2][5] = true;

		castTable[16][15] = true;
		castTable[15][16] = true;
	}

	/**
	 * Rows are the comparison results -1, 0 and 1 (index result + 1); columns are the operator
	 * codes 210 to 215.
	 */
	static final boolean[][] compTable = { { false, true, true, true, false,
			false }, { true, false, false, true, false, true },
			{ false, true, false, false, true, true } };

	/**
	 * Shared US-locale format that the static block below gives the same settings as
	 * getDecimalFormat.
	 */
	public static final DecimalFormat numberFormat = (DecimalFormat) DecimalFormat
			.getInstance(Locale.US);

	static {
		numberFormat.setGroupingUsed(false);
		numberFormat.setMaximumFractionDigits(100);
	}
}
