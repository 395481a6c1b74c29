/*
 * Holds an XMLNode weakly, so the garbage collector may reclaim it, alongside an offset into an
 * infoset stream.
 */
package oracle.xdo11g.parser.v2;

import java.lang.ref.WeakReference;

import oracle.xdo11g.scalable.InfosetReader;

public class NodeReference extends WeakReference
{
  InfosetReader.Offset offset;

  public NodeReference(XMLNode node, InfosetReader.Offset offset)
  {
    super(node);
    this.offset = offset;
  }

  /**
   * Always returns null.
   */
  public XMLNode getNode(InfosetReader reader)
  {
    return null;
  }
}
