package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/**
 * Content-model node for a particle that occurs one or more times.
 */
class CMPlus extends CMNode {
  CMNode node;

  CMPlus(CMNode n){
    tag = 1006;
    name = "PLUS";
    node = n;
  }

  CMNode getChild(int i){
    if (i == 0)
      return node;
    return null;
  }

  CMNode clone(ContentModel cm){
    return new CMPlus(clone(node, cm));
  }

  boolean nullable(){
    // One-or-more matches the empty sequence only when its child does.
    return nullable(node);
  }

  BitSet firstpos(int size){
    // Repetition does not change where the particle starts or ends, so these are the child's sets.
    return (first == null)? first = firstpos(node, size): first;
  }

  BitSet lastpos(int size){
    return (last == null)? last = lastpos(node, size): last;
  }

  /**
   * As for a star, each last position of the child may be followed again by its first positions.
   */
  void calcfollowpos(BitSet[] followpos){
    calcfollowpos(node, followpos);
    int size = followpos.length;
    // The node's own sets equal the child's; for example, (a,b)+ lets a follow b.
    follow(followpos, lastpos(size), firstpos(size));
  }

  void print(XMLOutputStream out, int prior_char) throws IOException{
    // After another repetition operator the child is wrapped so the two suffixes do not run
    // together.
    if ((prior_char == '*') || (prior_char == '?') || (prior_char == '+')) {
      // For example, a plus under a star prints as (a+)* rather than a+*.
      out.write('(');
      print(node, out, '+');
      out.writeChars("+)");
    }
    else {
      print(node, out, '+');
      out.write('+');
    }
  }
}
