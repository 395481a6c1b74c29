package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/**
 * Node of the content-model tree that ContentModel builds from a DTD element declaration. The
 * first, last and follow positions of its leaves are the input of the automaton construction.
 * Position sets returned or cached by a node are shared and must never be changed in place.
 */
abstract class CMNode {
  /**
   * The node kind set by each subclass: 1001 leaf, 1002 choice, 1003 sequence, 1004 optional, 1006
   * plus.
   */
  int     tag;
  String  name;
  // cleared only for a "(#PCDATA)" model written without its '*'
  boolean isStarPresent = true;
  /**
   * Computed on the first firstpos or lastpos call and cached; the size argument of later calls is
   * then ignored.
   */
  BitSet  first;
  BitSet  last;

  abstract CMNode getChild(int i);

  abstract CMNode clone(ContentModel cm);

  abstract boolean nullable();

  abstract BitSet firstpos(int size);

  abstract BitSet lastpos(int size);

  abstract void calcfollowpos(BitSet[] followpos);

  /**
   * prior_char is the operator of the enclosing node, and it decides whether this node adds
   * parentheses.
   */
  abstract void print(XMLOutputStream out, int prior_char) throws IOException;

  /**
   * A child is null only after a reported syntax error in the model; it then matches nothing.
   */
  static boolean nullable(CMNode n){
    return (n != null) && n.nullable();
  }

  static BitSet firstpos(CMNode n, int size){
    // A missing child gets a fresh empty set of the requested size, so callers can treat it like
    // any other position set.
    return (n == null)? new BitSet(size): n.firstpos(size);
  }

  static BitSet lastpos(CMNode n, int size){
    return (n == null)? new BitSet(size): n.lastpos(size);
  }

  static void calcfollowpos(CMNode n, BitSet[] followpos){
    if (n != null)
      n.calcfollowpos(followpos);
  }

  static CMNode clone(CMNode n, ContentModel cm){
    return (n == null)? null: n.clone(cm);
  }

  static void print(CMNode n, XMLOutputStream out, int prior_char) throws IOException{
    if (n != null)
      n.print(out, prior_char);
  }

  /**
   * Returns a new set holding both sets, leaving the arguments untouched.
   */
  static BitSet union(BitSet a, BitSet b){
    // Cloned so that the sets cached by the children stay unchanged.
    BitSet u = (BitSet)a.clone();
    u.or(b);
    return u;
  }

  /**
   * Adds the set to the follow positions of every position in positions.
   */
  static void follow(BitSet[] followpos, BitSet positions, BitSet set){
    // followpos must have an entry for every bit set in positions.
    for (int i = positions.nextSetBit(0); i >= 0; i = positions.nextSetBit(i + 1))
      followpos[i].or(set);
  }
}
