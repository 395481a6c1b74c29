/*
 * Describes one binary-XML opcode: its name, whether it starts or ends a frame, flags, whether
 * fixed or variable data follows, and the lengths of its operand entries. The constructor is
 * private, so each instance comes from a static factory. Each factory fixes one combination of
 * frame markers, flags and data kind and zeroes the remaining fields. skiplen is derived once from
 * the entry lengths and the variable-data flag.
 */
package oracle.xdo11g.binxml;

final class BinXMLOpcode 
{
  public String name;                        /* opcode name */
  public boolean startframe;                 /* TRUE => start the frame */
  public boolean endframe;                   /* TRUE => end the frame */
  public int flags;                          /* flags to use for these tokens */
  public boolean hasfixeddata;               /* TRUE => fixed data part exists */
  public boolean hasvardata;                 /* TRUE => variable data part exists */
  public int opnum;                          /* Number of 32-bit op entries expected */
  /**
   * Always four slots. The fourth slot is nonzero only through CrOpEntry4.
   */
  public int[] oplen;                        /* Length of instructions part */
  public int skiplen;                        /* Total length of instr, virt tok & base tok entries */
  public int fixeddatalen;                  /* Length of fixeddata */
  
  private BinXMLOpcode(String name, boolean startframe, boolean endframe,
    int flags, boolean hasfixeddata, boolean hasvardata, 
    int opnum, 
    int len0, int len1, int len2, int len3, int fixeddatalen)
  {
    this.name = name;
    this.startframe = startframe;
    this.endframe = endframe;
    this.flags = flags;
    this.hasfixeddata = hasfixeddata;
    this.hasvardata = hasvardata;
    this.opnum = opnum;
    this.oplen = new int[4];
    this.oplen[0] = len0;
    this.oplen[1] = len1;
    this.oplen[2] = len2;
    this.oplen[3] = len3;
    // With variable data, len0 is left out of the skip length. For example, len0=1, len1=2 and
    // len2=4 give 6 when hasvardata is true and 7 when it is false. len3 is never counted.
    this.skiplen = (hasvardata ? len1 + len2 : len0 + len1 + len2);
    this.fixeddatalen = fixeddatalen;
  }
  
  /**
   * Fixed-data opcode: opnum and all entry lengths are zero, so skiplen is 0 and only fixeddatalen
   * describes the payload.
   */
  public static BinXMLOpcode CrOpFixedData (
    String name, 
    int fixeddatalen)
  {
    return new BinXMLOpcode (name, 
      false,
      false,
      0,
      true,
      false,
      0, 
      0, 0, 0, 0, fixeddatalen);
  }
  
  public static BinXMLOpcode CrOpEntry (
    String name, 
    boolean hasvardata, 
    int opnum, 
    int len0, 
    int len1, 
    int len2)
  {
    return new BinXMLOpcode (name, 
      false,
      false,
      0,
      false,
      hasvardata,
      opnum, 
      len0, len1, len2, 0, 0); 
  }
  
  /**
   * opnum is fixed at 4 and len3 is the only extra input. Since skiplen ignores len3, it only
   * reaches oplen[3].
   */
  public static BinXMLOpcode CrOpEntry4 (
    String name, 
    boolean hasvardata, 
    int len0, 
    int len1, 
    int len2, 
    int len3)
  {
    return new BinXMLOpcode (name, 
      false,
      false,
      0,
      false,
      hasvardata,
      4, 
      len0, len1, len2, len3, 0);
  }
  
  /**
   * Same as CrOpEntry, but with caller-supplied flags.
   */
  public static BinXMLOpcode CrOpEntryF (
    String name, 
    int flags, 
    boolean hasvardata, 
    int opnum, 
    int len0, 
    int len1, 
    int len2)
  {
    return new BinXMLOpcode (name, 
      false,
      false,
      flags,
      false,
      hasvardata,
      opnum, 
      len0, len1, len2, 0, 0);
  }
  
  /**
   * Like CrOpEntryF, but marks the opcode as starting a frame.
   */
  public static BinXMLOpcode CrOpEntrySF(
    String name,
    int flags,
    boolean has_vardata,
    int opnum,
    int len0,
    int len1,
    int len2)
  {
    return new BinXMLOpcode (
      name, 
      true,
      false,
      flags,
      false, 
      has_vardata,
      opnum,
      len0,len1,len2,
      0, 0);
  }

  /**
   * Marks the opcode as ending a frame. Flags are always 0 here.
   */
  public static BinXMLOpcode CrOpEntryEF(
    String name,
    boolean has_vardata,
    int opnum,
    int len0,
    int len1,
    int len2)
  {
    return new BinXMLOpcode (
      name,
      false,
      true,
      0,
      false,
      has_vardata,
      opnum,
      len0,len1,len2,
      0, 0);
  }  
}
