/*
 * Defines three groups of int and String constants: the cardinality of a sequence (0, 1 or more
 * than one item), numeric codes for XQuery operators, and error code strings. Extending
 * XMLItemConstants lets an implementing class reach the item constants and these through one
 * interface. The constants are only declared here and carry no behaviour.
 */
package oracle.xdo11g.xqxp.datamodel;

/**
 * Implementation level constants.
 */
public interface OXMLConstants extends XMLItemConstants {
  /* Cardinality */
  
  /** No item in the sequence. */
  public static final int EMPTY        = 0;
  /** Only 1 item in the sequence. */
  public static final int EXACTLY_ONE  = 1;
  /** More than 1 item in the sequence. */
  public static final int MORE_THAN_ONE= 2;
  
  /* Operator */
  public static final int OP_PLUS                    = 200; // +
  /**
   * The arithmetic codes start at OP_PLUS (200) and run through OP_MOD (205), with the set
   * operators following at 206 and 207. Starting at 200 keeps every operator code well clear of
   * the cardinality values 0 to 2 declared above.
   */
  public static final int OP_MINUS                   = 201; // -
  public static final int OP_MULT                    = 202; // *
  public static final int OP_DIV                     = 203; //div
  public static final int OP_IDIV                    = 204; //idiv
  public static final int OP_MOD                     = 205; // mod
  public static final int OP_INTERSECT               = 206; // intersect
  public static final int OP_EXCEPT                  = 207; // except

  /**
   * The identity tests take 208 and 209, and the value comparisons take 210 through 215.
   */
  public static final int OP_IS                      = 208; // is
  public static final int OP_ISNOT                   = 209; // isnot
  public static final int OP_EQ                      = 210; // eq
  public static final int OP_NE                      = 211; // ne
  public static final int OP_LT                      = 212; // lt
  public static final int OP_LE                      = 213; // le
  public static final int OP_GT                      = 214; // gt
  public static final int OP_GE                      = 215; // ge

  /**
   * Each general comparison sits exactly 6 above its value comparison counterpart. For example,
   * OP_EQ 210 + 6 = 216 is OP_EQUAL, and OP_GE 215 + 6 = 221 is OP_GREATERTHANEQUAL. Code that
   * maps one group onto the other by that offset depends on keeping both blocks in the same order.
   */
  public static final int OP_EQUAL                   = 216; //  =
  public static final int OP_NOTEQUAL                = 217; //  !=
  public static final int OP_LESSTHAN                = 218; //  <
  public static final int OP_LESSTHANEQUAL           = 219; //  <=
  public static final int OP_GREATERTHAN             = 220; //  >
  public static final int OP_GREATERTHANEQUAL        = 221; //  >=
  
  /**
   * The node order operators close the range at 223, so every operator code is unique from 200 to
   * 223. A new operator would keep that property by taking 224.
   */
  public static final int OP_NODEBEFORE              = 222; //  <<
  public static final int OP_NODEAFTER               = 223; //  >>

  
  /* Errors */
  public static final String FOER0000 = "FOER0000";
  /**
   * Each error constant's value equals its own name. When one is passed as the message to
   * XQException(String), getErrorCode returns that same string.
   */
  public static final String FOAR0001 = "FOAR0001";
  public static final String FOAR0002 = "FOAR0002";
  public static final String FOCA0001 = "FOCA0001";
  public static final String FOCA0002 = "FOCA0002";
  public static final String FOCA0003 = "FOCA0003";
  public static final String FOCA0005 = "FOCA0005";
  public static final String FOCH0001 = "FOCH0001";
  public static final String FOCH0002 = "FOCH0002";
  public static final String FOCH0003 = "FOCH0003";
  public static final String FOCH0004 = "FOCH0004";
  public static final String FODC0001 = "FODC0001";
  public static final String FODC0002 = "FODC0002";
  public static final String FODC0004 = "FODC0004";
  public static final String FODC0005 = "FODC0005";
  public static final String FODT0001 = "FODT0001";
  public static final String FODT0002 = "FODT0002";
  public static final String FODT0003 = "FODT0003";
  public static final String FONC0001 = "FONC0001";
  public static final String FONS0003 = "FONS0003";
  public static final String FONS0004 = "FONS0004";
  public static final String FONS0005 = "FONS0005";
  public static final String FORG0001 = "FORG0001";
  public static final String FORG0002 = "FORG0002";
  public static final String FORG0003 = "FORG0003";
  public static final String FORG0004 = "FORG0004";
  public static final String FORG0005 = "FORG0005";
  public static final String FORG0006 = "FORG0006";
  public static final String FORG0007 = "FORG0007";
  public static final String FORG0008 = "FORG0008";
  public static final String FORG0009 = "FORG0009";
  public static final String FORX0001 = "FORX0001";
  public static final String FORX0002 = "FORX0002";
  public static final String FORX0003 = "FORX0003";
  public static final String FORX0004 = "FORX0004";
  public static final String FOTY0001 = "FOTY0001";
  public static final String FOTY0011 = "FOTY0011";
  public static final String FOTY0012 = "FOTY0012";
  public static final String FOTY0014 = "FOTY0014";
  public static final String XPTY0004 = "XPTY0004";
  public static final String XPST0051 = "XPST0051";
  public static final String FORT0001 = "FORT0001";
  public static final String FOTY0002 = "FOTY0002";
  public static final String FOTY0021 = "FOTY0021";
}
