/*
 * Builds one fixed, position-ordered table of 237 BinXMLOpcode descriptors through BinXMLOpcode's
 * factory methods, plus bit constants for prolog flags, a version byte, element-start flags and
 * length-word masks. A second array, dataType, is filled in the static initializer with one small
 * code per table position, so index i of opcodes and index i of dataType describe the same entry.
 * The only link between the two arrays is their position, which makes the table order a contract:
 * the initializer's index ranges assume the DATSTR, DATBIN, DATNM and remaining fixed-width rows
 * come first, in the order listed. There is no instance state; everything is static and is built
 * once when the class is initialized.
 */
package oracle.xdo11g.binxml;

/**
 * Package-private and final, holding only static members, so it serves as a shared lookup holder
 * rather than something to instantiate or extend.
 */
final class BinXMLFormat implements BinXMLConstants
{
  /**
   * KIDNUM, TOKENID, TYPDATA and DTDLEN are the single bits 1, 2, 4 and 8, so they combine with OR
   * without overlap; for example KIDNUM | TYPDATA is 5 and TOKENID | TYPDATA is 6, which are among
   * the first numeric arguments passed to CrOpEntryF rows in the table.
   */
  static final int KIDNUM  = 1;
  static final int TOKENID = 2;
  static final int TYPDATA = 4;
  /**
   * The value 8 equals the first numeric argument of every DTD-named CrOpEntryF row (DTDSTR
   * through DTDNOT).
   */
  static final int DTDLEN  = 8;

  /**
   * Row order fixes each entry's index: 0-63 are DATSTR1..64, 64-95 are DATBIN1..32, 96-116 are
   * DATNM1..21, 117-137 run from DATINT1 to DATENM2, and rows 138-236 follow as listed, ending
   * with SPACE8 at 236. Inserting, removing or reordering a row shifts every later index and
   * silently misaligns dataType, whose ranges are hard-coded against these positions. In each
   * CrOpFixedData row with a numeric suffix, the number passed matches that suffix; for example,
   * DATINT8 passes 8.
   */
  static BinXMLOpcode[] opcodes =
  {
	BinXMLOpcode.CrOpFixedData("DATSTR1", 1), 
	BinXMLOpcode.CrOpFixedData("DATSTR2", 2), 
	BinXMLOpcode.CrOpFixedData("DATSTR3", 3), 
	BinXMLOpcode.CrOpFixedData("DATSTR4", 4), 
	BinXMLOpcode.CrOpFixedData("DATSTR5", 5), 
	BinXMLOpcode.CrOpFixedData("DATSTR6", 6), 
	BinXMLOpcode.CrOpFixedData("DATSTR7", 7), 
	BinXMLOpcode.CrOpFixedData("DATSTR8", 8), 
	BinXMLOpcode.CrOpFixedData("DATSTR9", 9), 
	BinXMLOpcode.CrOpFixedData("DATSTR10", 10), 
	BinXMLOpcode.CrOpFixedData("DATSTR11", 11), 
	BinXMLOpcode.CrOpFixedData("DATSTR12", 12), 
	BinXMLOpcode.CrOpFixedData("DATSTR13", 13), 
	BinXMLOpcode.CrOpFixedData("DATSTR14", 14), 
	BinXMLOpcode.CrOpFixedData("DATSTR15", 15), 
	BinXMLOpcode.CrOpFixedData("DATSTR16", 16), 
	BinXMLOpcode.CrOpFixedData("DATSTR17", 17), 
	BinXMLOpcode.CrOpFixedData("DATSTR18", 18), 
	BinXMLOpcode.CrOpFixedData("DATSTR19", 19), 
	BinXMLOpcode.CrOpFixedData("DATSTR20", 20), 
	BinXMLOpcode.CrOpFixedData("DATSTR21", 21), 
	BinXMLOpcode.CrOpFixedData("DATSTR22", 22), 
	BinXMLOpcode.CrOpFixedData("DATSTR23", 23), 
	BinXMLOpcode.CrOpFixedData("DATSTR24", 24), 
	BinXMLOpcode.CrOpFixedData("DATSTR25", 25), 
	BinXMLOpcode.CrOpFixedData("DATSTR26", 26), 
	BinXMLOpcode.CrOpFixedData("DATSTR27", 27), 
	BinXMLOpcode.CrOpFixedData("DATSTR28", 28), 
	BinXMLOpcode.CrOpFixedData("DATSTR29", 29), 
	BinXMLOpcode.CrOpFixedData("DATSTR30", 30), 
	BinXMLOpcode.CrOpFixedData("DATSTR31", 31), 
	BinXMLOpcode.CrOpFixedData("DATSTR32", 32), 
	BinXMLOpcode.CrOpFixedData("DATSTR33", 33), 
	BinXMLOpcode.CrOpFixedData("DATSTR34", 34), 
	BinXMLOpcode.CrOpFixedData("DATSTR35", 35), 
	BinXMLOpcode.CrOpFixedData("DATSTR36", 36), 
	BinXMLOpcode.CrOpFixedData("DATSTR37", 37), 
	BinXMLOpcode.CrOpFixedData("DATSTR38", 38), 
	BinXMLOpcode.CrOpFixedData("DATSTR39", 39), 
	BinXMLOpcode.CrOpFixedData("DATSTR40", 40), 
	BinXMLOpcode.CrOpFixedData("DATSTR41", 41), 
	BinXMLOpcode.CrOpFixedData("DATSTR42", 42), 
	BinXMLOpcode.CrOpFixedData("DATSTR43", 43), 
	BinXMLOpcode.CrOpFixedData("DATSTR44", 44), 
	BinXMLOpcode.CrOpFixedData("DATSTR45", 45), 
	BinXMLOpcode.CrOpFixedData("DATSTR46", 46), 
	BinXMLOpcode.CrOpFixedData("DATSTR47", 47), 
	BinXMLOpcode.CrOpFixedData("DATSTR48", 48), 
	BinXMLOpcode.CrOpFixedData("DATSTR49", 49), 
	BinXMLOpcode.CrOpFixedData("DATSTR50", 50), 
	BinXMLOpcode.CrOpFixedData("DATSTR51", 51), 
	BinXMLOpcode.CrOpFixedData("DATSTR52", 52), 
	BinXMLOpcode.CrOpFixedData("DATSTR53", 53), 
	BinXMLOpcode.CrOpFixedData("DATSTR54", 54), 
	BinXMLOpcode.CrOpFixedData("DATSTR55", 55), 
	BinXMLOpcode.CrOpFixedData("DATSTR56", 56), 
	BinXMLOpcode.CrOpFixedData("DATSTR57", 57), 
	BinXMLOpcode.CrOpFixedData("DATSTR58", 58), 
	BinXMLOpcode.CrOpFixedData("DATSTR59", 59), 
	BinXMLOpcode.CrOpFixedData("DATSTR60", 60), 
	BinXMLOpcode.CrOpFixedData("DATSTR61", 61), 
	BinXMLOpcode.CrOpFixedData("DATSTR62", 62), 
	BinXMLOpcode.CrOpFixedData("DATSTR63", 63), 
	BinXMLOpcode.CrOpFixedData("DATSTR64", 64), 
	BinXMLOpcode.CrOpFixedData("DATBIN1", 1), 
	BinXMLOpcode.CrOpFixedData("DATBIN2", 2), 
	BinXMLOpcode.CrOpFixedData("DATBIN3", 3), 
	BinXMLOpcode.CrOpFixedData("DATBIN4", 4), 
	BinXMLOpcode.CrOpFixedData("DATBIN5", 5), 
	BinXMLOpcode.CrOpFixedData("DATBIN6", 6), 
	BinXMLOpcode.CrOpFixedData("DATBIN7", 7), 
	BinXMLOpcode.CrOpFixedData("DATBIN8", 8), 
	BinXMLOpcode.CrOpFixedData("DATBIN9", 9), 
	BinXMLOpcode.CrOpFixedData("DATBIN10", 10), 
	BinXMLOpcode.CrOpFixedData("DATBIN11", 11), 
	BinXMLOpcode.CrOpFixedData("DATBIN12", 12), 
	BinXMLOpcode.CrOpFixedData("DATBIN13", 13), 
	BinXMLOpcode.CrOpFixedData("DATBIN14", 14), 
	BinXMLOpcode.CrOpFixedData("DATBIN15", 15), 
	BinXMLOpcode.CrOpFixedData("DATBIN16", 16), 
	BinXMLOpcode.CrOpFixedData("DATBIN17", 17), 
	BinXMLOpcode.CrOpFixedData("DATBIN18", 18), 
	BinXMLOpcode.CrOpFixedData("DATBIN19", 19), 
	BinXMLOpcode.CrOpFixedData("DATBIN20", 20), 
	BinXMLOpcode.CrOpFixedData("DATBIN21", 21), 
	BinXMLOpcode.CrOpFixedData("DATBIN22", 22), 
	BinXMLOpcode.CrOpFixedData("DATBIN23", 23), 
	BinXMLOpcode.CrOpFixedData("DATBIN24", 24), 
	BinXMLOpcode.CrOpFixedData("DATBIN25", 25), 
	BinXMLOpcode.CrOpFixedData("DATBIN26", 26), 
	BinXMLOpcode.CrOpFixedData("DATBIN27", 27), 
	BinXMLOpcode.CrOpFixedData("DATBIN28", 28), 
	BinXMLOpcode.CrOpFixedData("DATBIN29", 29), 
	BinXMLOpcode.CrOpFixedData("DATBIN30", 30), 
	BinXMLOpcode.CrOpFixedData("DATBIN31", 31), 
	BinXMLOpcode.CrOpFixedData("DATBIN32", 32), 
	BinXMLOpcode.CrOpFixedData("DATNM1", 1), 
	BinXMLOpcode.CrOpFixedData("DATNM2", 2), 
	BinXMLOpcode.CrOpFixedData("DATNM3", 3), 
	BinXMLOpcode.CrOpFixedData("DATNM4", 4), 
	BinXMLOpcode.CrOpFixedData("DATNM5", 5), 
	BinXMLOpcode.CrOpFixedData("DATNM6", 6), 
	BinXMLOpcode.CrOpFixedData("DATNM7", 7), 
	BinXMLOpcode.CrOpFixedData("DATNM8", 8), 
	BinXMLOpcode.CrOpFixedData("DATNM9", 9), 
	BinXMLOpcode.CrOpFixedData("DATNM10", 10), 
	BinXMLOpcode.CrOpFixedData("DATNM11", 11), 
	BinXMLOpcode.CrOpFixedData("DATNM12", 12), 
	BinXMLOpcode.CrOpFixedData("DATNM13", 13), 
	BinXMLOpcode.CrOpFixedData("DATNM14", 14), 
	BinXMLOpcode.CrOpFixedData("DATNM15", 15), 
	BinXMLOpcode.CrOpFixedData("DATNM16", 16), 
	BinXMLOpcode.CrOpFixedData("DATNM17", 17), 
	BinXMLOpcode.CrOpFixedData("DATNM18", 18), 
	BinXMLOpcode.CrOpFixedData("DATNM19", 19), 
	BinXMLOpcode.CrOpFixedData("DATNM20", 20), 
	BinXMLOpcode.CrOpFixedData("DATNM21", 21), 
	BinXMLOpcode.CrOpFixedData("DATINT1", 1), 
	BinXMLOpcode.CrOpFixedData("DATINT2", 2), 
	BinXMLOpcode.CrOpFixedData("DATINT4", 4), 
	BinXMLOpcode.CrOpFixedData("DATINT8", 8), 
	BinXMLOpcode.CrOpFixedData("DATUINT1", 1), 
	BinXMLOpcode.CrOpFixedData("DATUINT2", 2), 
	BinXMLOpcode.CrOpFixedData("DATUINT4", 4), 
	BinXMLOpcode.CrOpFixedData("DATUINT8", 8), 
	BinXMLOpcode.CrOpFixedData("DATFLT4", 4), 
	BinXMLOpcode.CrOpFixedData("DATFLT8", 8), 
	BinXMLOpcode.CrOpFixedData("DATEPH4", 4), 
	BinXMLOpcode.CrOpFixedData("DATEPH8", 8), 
	BinXMLOpcode.CrOpFixedData("DATEPZ6", 6), 
	BinXMLOpcode.CrOpFixedData("DATEPZ10", 10), 
	BinXMLOpcode.CrOpFixedData("DATODT", 7), 
	BinXMLOpcode.CrOpFixedData("DATOTS", 11), 
	BinXMLOpcode.CrOpFixedData("DATOTSZ", 13), 
	BinXMLOpcode.CrOpFixedData("DATBOL", 1), 
	BinXMLOpcode.CrOpFixedData("DATQNM", 7), 
	BinXMLOpcode.CrOpFixedData("DATENM1", 1), 
	BinXMLOpcode.CrOpFixedData("DATENM2", 2), 
	BinXMLOpcode.CrOpEntryF("DATAL2", 4,    true,       1,          2,      0,      0), 
	BinXMLOpcode.CrOpEntryF("DATAL8", 4,    true,       1,          8,      0,      0), 
	BinXMLOpcode.CrOpEntryF("DATATL1", 4,   true,       2,          1,      4,      0), 
	BinXMLOpcode.CrOpEntryF("DATATL2", 4,   true,       2,          2,      4,      0), 
	BinXMLOpcode.CrOpEntryF("DATATL8", 4,   true,       2,          8,      4,      0), 
	BinXMLOpcode.CrOpFixedData("DATEMPT", 0), 
	BinXMLOpcode.CrOpEntry("DATNULL", false, 0, 0, 0, 0), 
	BinXMLOpcode.CrOpEntrySF("SCHSST1", 0, true,  2,    1,  1,     0),     // Short string opcodes for schemas
	BinXMLOpcode.CrOpEntrySF("SCHSST4", 0, true,  2,    1,  4,     0),  
	BinXMLOpcode.CrOpEntrySF("SCHSST4V", 0, true, 2,    1,  4,     0),  
	BinXMLOpcode.CrOpEntryEF("SCHSEND", false,    0,    0,  0,     0), 
	BinXMLOpcode.CrOpEntryF("DTDSTR", 8, true,    1,    2,  0,     0), 
	BinXMLOpcode.CrOpEntryF("DTDELEM", 8, true,   1,    2,  0,     0), 
	BinXMLOpcode.CrOpEntryF("DTDALIST", 8, true,  1,    2,  0,     0), 
	BinXMLOpcode.CrOpEntryF("DTDENT", 8, true,    1,    2,  0,     0), 
	BinXMLOpcode.CrOpEntryF("DTDPENT", 8, true,   1,    2,  0,     0), 
	BinXMLOpcode.CrOpEntryF("DTDNOT", 8, true,    1,    2,  0,     0), 
	BinXMLOpcode.CrOpEntry("DTDEND", false,       0,    0,  0,     0), 
	BinXMLOpcode.CrOpEntry("ENTREF", false,       0,    0,  0,     0), 
	BinXMLOpcode.CrOpEntry("CHARREF", false,      0,    0,  0,     0), 
	BinXMLOpcode.CrOpEntry("DOC", true,           2,    1,  2,     0), 
	BinXMLOpcode.CrOpEntry("STRTSEC", false,      0,    0,  0,     0), 
	BinXMLOpcode.CrOpEntry("ENDSEC", false,       0,    0,  0,     0), 
	BinXMLOpcode.CrOpEntry("CHUNK", false,        2,    1,  4,     0),        
	BinXMLOpcode.CrOpEntry("REF", true,    1,    1,      0,    0),             
	BinXMLOpcode.CrOpEntry("TEXT1", true,  1,    1,      0,    0),             
	BinXMLOpcode.CrOpEntry("TEXT2", true,  1,    2,      0,    0), 
	BinXMLOpcode.CrOpEntry("TEXT8", true,  1,    8,      0,    0), 
	BinXMLOpcode.CrOpEntry("CDATA1", true, 1,    1,      0,    0), 
	BinXMLOpcode.CrOpEntry("CDATA2", true, 1,    2,      0,    0), 
	BinXMLOpcode.CrOpEntry("CDATA8", true, 1,    8,      0,    0), 
	BinXMLOpcode.CrOpEntry("PI1L1", true,  2,    1,      1,    0), 
	BinXMLOpcode.CrOpEntry("PI2L4", true,  2,    4,      2,    0), 
	BinXMLOpcode.CrOpEntry("CMT1", true,   1,    1,      0,    0), 
	BinXMLOpcode.CrOpEntry("CMT2", true,   1,    2,      0,    0), 
	BinXMLOpcode.CrOpEntry("CMT8", true,   1,    8,      0,    0), 
	BinXMLOpcode.CrOpEntry("DEFNM4L1", true, 2,   1,      4,    0), 
	BinXMLOpcode.CrOpEntry("DEFNM4L2", true, 2,   2,      4,    0), 
	BinXMLOpcode.CrOpEntry("DEFNM8L1", true, 2,   1,      8,    0), 
	BinXMLOpcode.CrOpEntry("DEFNM8L2", true, 2,   2,      8,    0), 
	BinXMLOpcode.CrOpEntry("DEFPFX4", true, 3,    1,      4,    2), 
	BinXMLOpcode.CrOpEntry("DEFPFX8", true, 3,    1,      8,    2), 
	BinXMLOpcode.CrOpEntry4("DEFQ4N4L1", true, 1, 1,      4,    4),             
	BinXMLOpcode.CrOpEntry4("DEFQ4N4L2", true, 2, 1,      4,    4),             
	BinXMLOpcode.CrOpEntry4("DEFQ4N8L1", true, 1, 1,      4,    8),             
	BinXMLOpcode.CrOpEntry4("DEFQ4N8L2", true, 2, 1,      4,    8),             
	BinXMLOpcode.CrOpEntry4("DEFQ8N4L1", true, 1, 1,      8,    4),             
	BinXMLOpcode.CrOpEntry4("DEFQ8N4L2", true, 2, 1,      8,    4),             
	BinXMLOpcode.CrOpEntry4("DEFQ8N8L1", true, 1, 1,      8,    8),             
	BinXMLOpcode.CrOpEntry4("DEFQ8N8L2", true, 2, 1,      8,    8),             
	BinXMLOpcode.CrOpEntryF("PRPK1L1", 5, true, 2,    1,     1,      0), 
	BinXMLOpcode.CrOpEntryF("PRPK1L2", 5, true, 2,    2,     1,      0), 
	BinXMLOpcode.CrOpEntryF("PRPK2L1", 5, true, 2,    1,     2,      0), 
	BinXMLOpcode.CrOpEntryF("PRPK2L2", 5, true, 2,    2,     2,      0), 
	BinXMLOpcode.CrOpEntryF("PRPT2L1", 6, true, 2,    1,     2,      0), 
	BinXMLOpcode.CrOpEntryF("PRPT2L2", 6, true, 2,    2,     2,      0), 
	BinXMLOpcode.CrOpEntryF("PRPT4L1", 6, true, 2,    1,     4,      0), 
	BinXMLOpcode.CrOpEntryF("PRPT4L2", 6, true, 2,    2,     4,      0), 
	BinXMLOpcode.CrOpEntryF("PRPT8L1", 6, true, 2,    1,     8,      0), 
	BinXMLOpcode.CrOpEntryF("PRPT8L2", 6, true, 2,    2,     8,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTK1", 1, false, 1,    1,     0,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTK2", 1, false, 1,    2,     0,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTT2", 2, false, 1,    2,     0,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTT4", 2, false, 1,    4,     0,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTT8", 2, false, 1,    8,     0,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTK1F", 1, false, 2,   1,     1,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTK2F", 1, false, 2,   2,     1,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTT2F", 2, false, 2,   2,     1,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTT4F", 2, false, 2,   4,     1,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTT8F", 2, false, 2,   8,     1,      0), 
	BinXMLOpcode.CrOpEntrySF("PRPSTK1V", 1, true, 3,    1,     1,      1), 
	BinXMLOpcode.CrOpEntrySF("PRPSTK2V", 1, true, 3,    1,     2,      1), 
	BinXMLOpcode.CrOpEntrySF("PRPSTT2V", 2, true, 3,    1,     2,      1), 
	BinXMLOpcode.CrOpEntrySF("PRPSTT4V", 2, true, 3,    1,     4,      1), 
	BinXMLOpcode.CrOpEntrySF("PRPSTT8V", 2, true, 3,    1,     8,      1), 
	BinXMLOpcode.CrOpEntrySF("ELMSTART", 0, false, 0,   0,     0,      0), 
	BinXMLOpcode.CrOpEntrySF("ELMSTSSEQ", 0, false, 0,  0,     0,      0), 
	BinXMLOpcode.CrOpEntry("ARRBEG", false,        0,   0,     0,      0), 
	BinXMLOpcode.CrOpEntry("ARREND", false,        0,   0,     0,      0), 
	BinXMLOpcode.CrOpEntryEF("ENDPRP", false,      0,   0,     0,      0), 
	BinXMLOpcode.CrOpEntry("NOSEQ", false,          0,  0,     0,      0), 
	BinXMLOpcode.CrOpEntry("NOP", false,            0,  0,     0,      0), 
	BinXMLOpcode.CrOpEntry("NOPARR", true,          1,  4,     0,      0), 
	BinXMLOpcode.CrOpEntry("NMSPC", false,          1,  2,     0,      0), 
	BinXMLOpcode.CrOpEntry("NSP4", true,            2,  1,     4,      0), 
	BinXMLOpcode.CrOpEntry("NSP8", true,            2,  1,     8,      0), 
	BinXMLOpcode.CrOpEntrySF("ARRSTK1V", 1,  true,  3,  1,     1,      1), 
	BinXMLOpcode.CrOpEntrySF("ARRSTK2V", 1,  true,  3,  1,     2,      1), 
	BinXMLOpcode.CrOpEntrySF("ARRSTK4V", 2,  true,  3,  1,     4,      1), 
	BinXMLOpcode.CrOpEntrySF("ARRSTK8V", 2,  true,  3,  1,     8,      1), 
	BinXMLOpcode.CrOpEntryF("PRTDATA", 4,   true,   1,     4,     0,      0), 
	BinXMLOpcode.CrOpEntryF("PRTDATAT", 4,  true,   2,     4,     4,      0), 
	BinXMLOpcode.CrOpEntry("PRTTEXT", true,         1,     4,     0,      0), 
	BinXMLOpcode.CrOpEntry("PRTCDATA", true,        1,     4,     0,      0), 
	BinXMLOpcode.CrOpEntry("PRTPI", true,           2,     4,     2,      0), 
	BinXMLOpcode.CrOpEntry("PRTCMT", true,          1,     4,     0,      0), 
	BinXMLOpcode.CrOpEntry("SPACE1", false,         1,     1,     0,      0), 
	BinXMLOpcode.CrOpEntry("SPACE2", false,         1,     2,     0,      0), 
	BinXMLOpcode.CrOpEntry("SPACE8", false,         1,     8,     0,      0)  
  };

  /**
   * The five prolog constants are distinct bits that all fit in the low byte (0x01 to 0x10), so
   * they never collide with VERSION_MASK's high byte and can share one 16-bit word with it.
   */
  final static int    STANDALONE_SPECIFIED  = 0x01; 
  final static int    PROLOG_SPECIFIED      = 0x02; 
  final static int    ENCODING_SPECIFIED    = 0x04; 
  /**
   * Combining flags is plain OR; for example, VERSION_SPECIFIED | ENCODING_SPECIFIED is 0x0C.
   */
  final static int    VERSION_SPECIFIED     = 0x08; 
  /**
   * Kept apart from STANDALONE_SPECIFIED, so whether a standalone value was given (0x01) and
   * whether it is true (0x10) are separate bits; both set make 0x11.
   */
  final static int    STANDALONE_TRUE       = 0x10;

  /**
   * Masking with 0xFF00 keeps only the high byte, so any value from 0x1100 to 0x11FF compares
   * equal to VERSION_ELEVEN after masking, while the low byte is ignored.
   */
  final static int    VERSION_MASK     = 0xFF00;
  final static int    VERSION_ELEVEN   = 0x1100;

  // Event Start Flags
  final static int    ELSTF_SSEQ        = 1;
  /**
   * The element-start flags are 1, 2, 4 and 8, so any subset fits in the low four bits; all four
   * together make 15.
   */
  final static int    ELSTF_NOTDECTYP   = 2;
  final static int    ELSTF_IMPTYP      = 4;
  final static int    ELSTF_PFXID       = 8;

  // Special Cases and Limits

  // Length limit for DATL2
  final static int    DATL2MAXLEN = 0x3fff; 

  // Length limit for DATL8
  final static long    DATL8MAXLEN = 0x3FFFFFFFFFFFFFFFL; 

  // String and binary masks for DATL2 lengths
  final static int DATL2STRMSK = 0x0000; 
  /**
   * The binary mask is bit 14 (0x4000), just above the 14-bit limit DATL2MAXLEN (0x3fff = 16383),
   * so OR-ing it into any allowed length cannot overlap the length bits; for example, 100 | 0x4000
   * = 0x4064, and masking with DATL2MAXLEN recovers 100. The string mask is 0, so a string length
   * is stored unchanged.
   */
  final static int DATL2BINMSK = 0x4000; 
  // String and binary masks for DATL8 lengths
  final static long   DATL8STRMSK = 0x0000000000000000L; 
  /**
   * Same layout as the two-byte case, widened to a long: lengths use bits 0-61 (limit 2^62 - 1),
   * the binary marker is bit 62, and bit 63, the sign bit of a long, is set by neither mask, so a
   * masked length never becomes negative.
   */
  final static long   DATL8BINMSK = 0x4000000000000000L; 

  // Data type per entry, indexed like opcodes
  static byte dataType[] = new byte[237];

  /**
   * Runs once at class initialization. It first sets every slot to the default code and then
   * overwrites specific ranges, so the default loop must stay first; the later ranges are
   * disjoint, so their relative order does not matter.
   */
  static
  {
    int i;

    // The literal 237 must match both the array size and the number of opcode rows; adding a row
    // to opcodes without raising both leaves the new index out of bounds here. Indices 0-63
    // (DATSTR) and 138-236 keep the default 1.
    for (i = 0; i < 237; i++)
      dataType[i] = 1;

    // Covers DATNM1..21, the 21 rows at 96-116.
    for (i = 96; i <= 116; i++)
      dataType[i] = 7;

    // Covers the 32 DATBIN rows at 64-95.
    for (i = 64; i <= 95; i++)
      dataType[i] = 2;

    // 117-120 are DATINT1, 2, 4 and 8, and 121-124 are DATUINT1, 2, 4 and 8, so the signed and
    // unsigned rows get different codes.
    for (i = 117; i <= 120; i++)
      dataType[i] = 4;
    for (i = 121; i <= 124; i++)
      dataType[i] = 5;
    // 125 and 126 are DATFLT4 and DATFLT8.
    dataType[125] = 6;
    dataType[126] = 6;
    // 136 and 137 are DATENM1 and DATENM2.
    dataType[136] = 12;
    dataType[137] = 12;
    // 132 is DATOTS and 133 is DATOTSZ, while DATODT at 131 gets a different code on the next
    // assignment.
    dataType[132] = 9;
    dataType[133] = 9;
    dataType[131] = 8;
    // 127-128 are DATEPH4 and DATEPH8, and 129-130 are DATEPZ6 and DATEPZ10; each pair shares a
    // code, and the two pairs differ.
    dataType[127] = 10;
    dataType[128] = 10;
    dataType[129] = 11;
    dataType[130] = 11;
    // 135 is DATQNM.
    dataType[135] = 13;
    // 134 is DATBOL, the last single assignment; with it, every index from 64 to 137 has been
    // given a non-default code.
    dataType[134] = 3;
  }

}
