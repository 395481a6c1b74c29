package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/**
 * Content-model node for a sequence of two particles; longer sequences nest to the left.
 */
class CMNodeSeq extends CMNode {
  CMNode left;
  CMNode right;

  CMNodeSeq(CMNode l, CMNode r){
    tag = 1003;
    name = "COMMA";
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
    return new CMNodeSeq(clone(left, cm), clone(right, cm));
  }

  boolean nullable(){
    // A sequence matches the empty sequence only if both parts do.
    return nullable(left) && nullable(right);
  }

  BitSet firstpos(int size){
    // When the left part can be empty, the sequence can also start in the right part; for example,
    // a?,b can start with a or b.
    if (first == null)
      first = nullable(left)? union(firstpos(left, size), firstpos(right, size))
                            : firstpos(left, size);
    return first;
  }

  BitSet lastpos(int size){
    // When the right part can be empty, the left part's last positions also end the sequence.
    if (last == null)
      last = nullable(right)? union(lastpos(left, size), lastpos(right, size))
                            : lastpos(right, size);
    return last;
  }

  /**
   * Each last position of the left part may be followed by any first position of the right part.
   */
  void calcfollowpos(BitSet[] followpos){
    calcfollowpos(left, followpos);
    calcfollowpos(right, followpos);
    // followpos has one entry per position, so its length is the size of every set.
    int size = followpos.length;
    // For example, in (a,b) position a gets b as a follow position.
    follow(followpos, lastpos(left, size), firstpos(right, size));
  }

  /**
   * Parentheses are left out inside another sequence, so a left-nested chain prints as one group.
   */
  void print(XMLOutputStream out, int prior_char) throws IOException{
    if (prior_char != ',')
      out.write('(');
    print(left, out, ',');
    out.write(',');
    print(right, out, ',');
    if (prior_char != ',')
      out.write(')');
  }
}
