/*
 * Holds packets in first-in, first-out order. Every method locks the queue object, so threads can
 * share it. Calling get on an empty queue throws NoSuchElementException, so callers check size
 * first.
 */
package oracle.xdo11g.jdwp;

import java.util.LinkedList;

public class XSLJDWPOutQueue {
  LinkedList queue = new LinkedList();

  XSLJDWPOutQueue(){
  }
  synchronized void add( XSLJDWPPacket pkt ){
    queue.addLast( pkt );
  }

  synchronized XSLJDWPPacket get(){
    XSLJDWPPacket pkt = (XSLJDWPPacket)queue.removeFirst();
    return (XSLJDWPPacket)pkt;
  }

  synchronized int size(){
    return queue.size();
  }
}
