package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/**
 * Content-model node for a choice between two particles; longer choices nest to the left.
 */
class CMChoice extends CMNode {
  CMNode left;
  CMNode right;

  CMChoice(CMNode l, CMNode r){
    tag = 1002;
    name = "OR";
    left = l;
    right = r;
  }

  CMNode getChild(int i){
    if (i == 0)
      return left;
    if (i == 1)
      return right;
    return null;
  }

  CMNode clone(ContentModel cm){
    return new CMChoice(clone(left, cm), clone(right, cm));
  }

  boolean nullable(){
    // A choice matches the empty sequence if either branch does.
    return nullable(left) || nullable(right);
  }

  BitSet firstpos(int size){
    // Either branch can start the choice, so its first positions are the union. The set is cached
    // and shared.
    return (first == null)? first = union(firstpos(left, size), firstpos(right, size)): first;
  }

  BitSet lastpos(int size){
    return (last == null)? last = union(lastpos(left, size), lastpos(right, size)): last;
  }

  /**
   * A choice adds no follow pairs of its own; only its branches do.
   */
  void calcfollowpos(BitSet[] followpos){
    calcfollowpos(left, followpos);
    calcfollowpos(right, followpos);
  }

  /**
   * Parentheses are left out inside another choice, so a left-nested chain prints as one group.
   */
  void print(XMLOutputStream out, int prior_char) throws IOException{
    if (prior_char != '|')
      out.write('(');
    // For example, (a|b)|c prints as (a|b|c).
    print(left, out, '|');
    out.write('|');
    print(right, out, '|');
    if (prior_char != '|')
      out.write(')');
  }
}
