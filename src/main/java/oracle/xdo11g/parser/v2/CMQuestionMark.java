package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/**
 * Content-model node for an optional particle; it always matches the empty sequence.
 */
class CMQuestionMark extends CMNode {
  CMNode node;

  CMQuestionMark(CMNode n){
    tag = 1004;
    name = "QMARK";
    node = n;
  }

  CMNode getChild(int i){
    if (i == 0)
      return node;
    return null;
  }

  CMNode clone(ContentModel cm){
    return new CMQuestionMark(clone(node, cm));
  }

  boolean nullable(){
    // Always true, whatever the child, because the particle can be left out.
    return true;
  }

  BitSet firstpos(int size){
    // Skipping the particle adds no positions, so first and last are the child's.
    return (first == null)? first = firstpos(node, size): first;
  }

  BitSet lastpos(int size){
    return (last == null)? last = lastpos(node, size): last;
  }

  void calcfollowpos(BitSet[] followpos){
    // Adds no follow pairs, because the particle is not repeated.
    calcfollowpos(node, followpos);
  }

  void print(XMLOutputStream out, int prior_char) throws IOException{
    // After another repetition operator the child is wrapped so the two suffixes do not run
    // together.
    if ((prior_char == '*') || (prior_char == '?') || (prior_char == '+')) {
      // For example, an optional particle under a plus prints as (a?)+.
      out.write('(');
      print(node, out, '?');
      out.writeChars("?)");
    }
    else {
      print(node, out, '?');
      out.write('?');
    }
  }
}
