package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/**
 * Content-model leaf: one element name, "PCDATA", or (with a null name) the end marker that
 * ContentModel appends to the whole model. Each leaf is one position of the automaton.
 */
class CMLeaf extends CMNode {
  int pos;

  /**
   * Registers the leaf as the next position of cm, and its name as a symbol of cm. The leaf keeps
   * the String object held in cm.symbols, because the automaton matches leaves to symbols by
   * reference.
   */
  CMLeaf(ContentModel cm, String n){
    tag = 1001;
    // Positions are numbered in creation order, so pos is this leaf's index in cm.leafnodes and
    // its bit in every position set.
    pos = cm.leafnodes.size();
    cm.leafnodes.addElement(this);
    // The end marker has no name, so it registers no symbol.
    if (n != null) {
      Integer index = (Integer)cm.symboltable.get(n);
      if (index == null) {
        index = new Integer(cm.symbols.size());
        cm.symboltable.put(n, index);
        cm.symbols.addElement(n);
      }
      // Take the first String registered for this name, even when n is an equal but distinct
      // object.
      n = (String)cm.symbols.elementAt(index.intValue());
    }
    name = n;
  }

  CMNode getChild(int i){
    return null;
  }

  CMNode clone(ContentModel cm){
    // A clone registers as a new position in cm, with its own pos.
    CMLeaf leaf = new CMLeaf(cm, name);
    leaf.isStarPresent = isStarPresent;
    return leaf;
  }

  boolean nullable(){
    // A leaf always consumes one element, so it never matches the empty sequence.
    return false;
  }

  BitSet firstpos(int size){
    if (first == null) {
      first = new BitSet(size);
      first.set(pos);
    }
    return first;
  }

  BitSet lastpos(int size){
    // A single position is both first and last, so the same cached set serves both.
    return firstpos(size);
  }

  void calcfollowpos(BitSet[] followpos){
  }

  /**
   * Inside a sequence or choice the name is written bare. Alone, or under an occurrence
   * operator, it is wrapped in parentheses so the printed model stays a valid group.
   */
  void print(XMLOutputStream out, int prior_char) throws IOException{
    boolean group = (prior_char != ',') && (prior_char != '|');
    if (group)
      out.write('(');
    // For example, a lone PCDATA leaf prints as (#PCDATA).
    if (name.equals("PCDATA"))
      out.write('#');
    out.writeChars(name);
    if (group)
      out.write(')');
  }
}
