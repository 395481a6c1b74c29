package oracle.xdo11g.xqxp.datamodel;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import oracle.xdo11g.parser.v2.XMLNode;

/**
 * An item of an XML sequence, with its item type constants.
 */
public interface XMLItem {
  /** node item */
  public static final int XMLITEM_NODE = 99;

  /* types for all atomic items */
  public static final int XMLITEM_XDT_DAYTIMEDURATION = 7;
  /**
   * The item type codes are not contiguous, so some numbers in the range are unused.
   */
  public static final int XMLITEM_XDT_YEARMONTHDURATION = 8;
  public static final int XMLITEM_ANYURI = 9;
  public static final int XMLITEM_BASE64BINARY = 10;
  public static final int XMLITEM_BOOLEAN = 11;
  public static final int XMLITEM_INT = 13;
  public static final int XMLITEM_INTEGER = 14;
  public static final int XMLITEM_LONG = 16;
  public static final int XMLITEM_DATETIME = 17;
  public static final int XMLITEM_DECIMAL = 18;
  public static final int XMLITEM_DOUBLE = 19;
  public static final int XMLITEM_DURATION = 20;
  public static final int XMLITEM_FLOAT = 21;
  public static final int XMLITEM_HEXBINARY = 27;
  /**
   * XMLITEM_STRING is 30, the highest atomic code, and XMLITEM_NODE sits apart at 99.
   */
  public static final int XMLITEM_STRING = 30;

  /**
   * Checks if this <code>OXMLItem</code> instance is of item type
   * <code>type</code>
   * 
   * @param type
   * @return if it is instance of <code>type</code>
   */
  boolean instanceOfType(int type);

  /**
   * Returns a <code>String</code> value of the leaf/attribute/text node.
   * throws <code>ClassCastException</code> if item type is not one of
   * {<code>XMLItem.XMLITEM_STRING</code>, <code>NODEVALUE</code>,
   * <code>EXTENSIONVALUE</code>,
   * <code>XMLItem.XMLITEM_ANYURI</code>}
   * 
   * @see XMLItemConstants
   * @see #instanceOfType(int)
   * @return a value of type string
   */
  String getLexicalValue();

  /**
   * Converts the current <code>XMLItem</code> instance to a
   * <code>String</code>.
   * 
   * @return <code>String</code>
   */
  String getString();

  /**
   * Throws <code>ClassCastException</code> if item type is not
   * XMLITEM_BOOLEAN
   */
  boolean getBoolean();

  /**
   * @return calendar value of a date/time item
   */
  GregorianCalendar getCalendar();

  /**
   * @return year-month duration months value if it is year-month duration.
   */
  int getYearMonthDuration();
    
  /**
   * @return day-time duration seconds value if it is day-time duration.
   */
  double getDayTimeDuration();

  /**
   * Throws <code>ClassCastException</code> if item type is not one of
   * XMLITEMS_INTS
   * 
   * @return int
   */
  int getInt();

  /**
   * Get <code>double</code> value of a XMLItem
   * 
   * @return <code>double</code>
   * @throws <code>ClassCastException</code> if it is not one of {
   *         <code>XMLItemConstants.XMLITEM_DECIMAL</code> and
   *         <code>XMLItemConstants.XMLITEM_DOUBLE</code> }
   */
  double getDouble();

  /**
   * Get <code>float</code> value of a XMLItem
   * 
   * @return <code>float</code>
   * @throws <code>ClassCastException</code> if it is not one of { 
   *  <code>XMLItemConstants.XMLITEM_INT</code>
   *  <code>XMLItemConstants.XMLITEM_INTEGER</code> 
   *  <code>XMLItemConstants.XMLITEM_LONG</code> 
   *  <code>XMLItemConstants.XMLITEM_DECIMAL</code> 
   *  <code>XMLItemConstants.XMLITEM_FLOAT</code>
   *  <code>XMLItemConstants.XMLITEM_DOUBLE</code> }
   */
  float getFloat();

  /**
   * Get <code>BigDecimal</code> value of a XMLItem
   * 
   * @return <code>BigDecimal</code>
   * @throws <code>ClassCastException</code> if it is not one of { 
   *   <code>XMLItemConstants.XMLITEM_INT</code>
   *   <code>XMLItemConstants.XMLITEM_LONG</code> 
   *   <code>XMLItemConstants.XMLITEM_INTEGER</code> 
   *   <code>XMLItemConstants.XMLITEM_DECIMAL</code>
   *   <code>XMLItemConstants.XMLITEM_FLOAT</code> 
   *   <code>XMLItemConstants.XMLITEM_DOUBLE</code> }
   */
  BigDecimal getDecimal();

  /**
   * Get <code>XMLNode</code> value of a XMLItem
   * 
   * @return <code>XMLNode</code> if this is a node value
   * @throws <code>ClassCastException</code> if it is not an XMLNode value
   */
  XMLNode getNode();

  /**
   * Get if integer typed item comes from integer type or decimal type without
   * fraction
   * 
   * @return <code>boolean</code>
   */
  boolean intFormat();
}
