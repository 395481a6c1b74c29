package oracle.xdo11g.jdwp;

import java.io.IOException;
import java.util.LinkedList;

import oracle.xdo11g.xslt.XSLStylesheet;

/**
 * Collects events to be sent together as one composite packet. suspendPolicy starts at 2.
 */
public class XSLJDWPEvents  implements XSLJDWPConstants {
    byte suspendPolicy=2;
    int  events;
    LinkedList group; //of XSLJDWPEvent
    XSLStylesheet xss;
    boolean done= false; //set by setCompositeDone.

    XSLJDWPEvents(XSLStylesheet xss) {
       this.xss= xss;
       init();
    }

    private void init() {
       this.events=0;
       group= new LinkedList();   
    }

    void add() {
      addToOutQueue();
    }

    /**
     * events mirrors group.size(); reset() clears both together.
     */
    void add(XSLJDWPEvent event) {
      group.add(event);
      events++;
    }

    void setSuspendPolicy (byte sp) {
       this.suspendPolicy= sp;
    }
 
    byte getSuspendPolicy() {
       return suspendPolicy;
    }

    int getEvents() {
      return events;
    }    

    XSLJDWPEvent getEvent(int i) {
      // Out of range returns null; a negative index still reaches group.get and throws.
      if(i>=events) return null; //error condition
      return (XSLJDWPEvent)group.get(i);
    }

    //This marks the completion of adding events to this EventGroup.
    void setCompositeDone() {
       this.done= true;
    }

    void reset() {
      this.done= false;
      this.events= 0;
      group.clear();
    }

    //the group can be sent once setCompositeDone was called.
    private boolean canPickupEventGroup() {
      if(done) return true;
      else return false;
    }

    //Events of kind 90, 99, 6 and 7 are sent alone and the group is reset;
    //kind 90 goes straight to the socket. Kind 8 is sent as a single
    //packet. Otherwise, once the group is complete, all events are
    //combined into one packet.
    private void addToOutQueue() {
      XSLJDWPOutQueue q = xss.getJDWPOutQueue();
      XSLJDWPEvent event;
      XSLJDWPPacketStream pktstrm;
      // Without an output queue or with an empty group, nothing is sent and the group is kept.
      if(q == null) return;

      if(group.size()==0) return; //nothing to send.

      // Only the last event's kind picks the path, and its packet stream carries the header.
      byte eventKind= ((XSLJDWPEvent)group.getLast()).getEventKind();

      if(eventKind == 90 || eventKind == 99
	  || eventKind == 6 || eventKind == 7) {
         pktstrm= ((XSLJDWPEvent)group.getLast()).getPacketStream();
         pktstrm.writeByte(getSuspendPolicy());
         pktstrm.writeInt(1);
         XSLJDWPEvent evt=(XSLJDWPEvent)group.removeLast();
         XSLJDWPPacket pkt= evt.generatePacket();
         if(evt.getEventKind()== 90) {
           XSLJDWPDebugger dbg= xss.getJDWPDebugger();
           try {
             // Flushed straight to the socket; an IOException is dropped and the group is still
             // reset.
             dbg.sockconn.sendPacket(pkt, true/*flush*/);
           }catch(IOException ioexp) {
           }
         } 
         else {
           q.add(pkt);
	 }
         reset();                  
      } else
      if(eventKind==8) {
        // Unlike the case above, the group is not reset, so the event stays in group.
        pktstrm= ((XSLJDWPEvent)group.getLast()).getPacketStream();

        pktstrm.writeByte(getSuspendPolicy());
        pktstrm.writeInt(1);

        //add to output queue directly..
        q.add(((XSLJDWPEvent)group.getLast()).generatePacket());
      } else
      if(canPickupEventGroup()) {
         pktstrm= 
            ((XSLJDWPEvent)group.getLast()).getPacketStream();
         pktstrm.writeByte(getSuspendPolicy());
         // The count written is group.size(), which equals events while only add(event) fills
         // group.
         pktstrm.writeInt(group.size());

         for (int i = 0; i < group.size(); i++) {
            event= ((XSLJDWPEvent)group.get(i));
            event.appendPacketStream(pktstrm);
         }
         pktstrm.close();
         q.add(pktstrm.packet());
      }
    }    

}
