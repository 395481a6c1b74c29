package oracle.xdo11g.binxml;

/**
 * A prefix binding read by the decoder: a DEFPFX definition (depth 0), or its declaration by
 * NMSPC on the element at the given element-stack depth, which is dropped when that element ends.
 */
class PrefixInfo
{
  String prefix;
  long   nsid;
  short  pfxid;
  /**
   * Element-stack depth of the declaring element. A DEFPFX definition has depth 0.
   */
  int    depth;

  PrefixInfo( String prefix, long nsid, short pfxid, int depth )
  {
    this.prefix = prefix;
    this.nsid   = nsid;
    this.pfxid  = pfxid;
    this.depth  = depth;
  }
}
