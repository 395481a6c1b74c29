/*
 * Models zero-or-more repetition of one child content-model node: it is always nullable, caches
 * the child's first and last position sets on first request, and adds the loop back to the start
 * into followpos.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.util.BitSet;

class CMStar extends CMNode implements XMLConstants {
  CMNode        node;

  CMStar(CMNode n){
    tag = 1005;
    name = "ASTERISK";
    node = n;
  }

  CMStar(){
    tag = 1005;
    name = "ASTERISK";
  }

  CMNode getChild(int i)
  {
    if (i == 0)
      return node;
    return null;
  }

  CMNode clone(ContentModel cm){
    return new CMStar(node.clone(cm));
  }

  boolean nullable(){
    return true;
  }

  BitSet firstpos(int size){
    return (first == null)? first = node.firstpos(size): first;
  }

  BitSet lastpos(int size){
    return (last == null)? last = node.lastpos(size): last;
  }

  /**
   * After the child's own followpos is filled, each lastpos position gains all of firstpos, so
   * matching can restart; e.g. first {2} and last {3} add 2 to followpos[3].
   */
  void calcfollowpos(BitSet[] followpos){
    node.calcfollowpos(followpos);
    int index;
    int size = followpos.length;
    lastpos(size);
    firstpos(size);
    for(index = followpos.length - 1; index >= 0; index--){
      if(last.get(index)){
        followpos[index].or(first);
      }
    }
  }

  void print(XMLOutputStream out, int prior_char) throws IOException{
    // After another '*', '?' or '+', the child is wrapped in parentheses so that two operators
    // never print side by side.
    if ((prior_char == '*') || (prior_char == '?') ||
     (prior_char == '+'))
    {
       out.write('(');
       node.print(out, '*');
       out.writeChars("*)");
     }
     else
     {
       node.print(out, '*');
       if (node.isStarPresent)
         out.write('*');
     }
   }
}
