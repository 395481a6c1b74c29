package oracle.xdo11g.jdwp;

import java.util.Vector;

/**
 * The live event requests of one debugger. The reader thread adds and
 * removes request groups while the XSL thread walks them by index.
 *
 * @see XSLJDWPEventRequestGroup
 */
public class XSLJDWPEventRequestManager
{
    /**
     * Holds XSLJDWPEventRequestGroup instances in the order they were set.
     */
    Vector requests = new Vector();
    int lastRequestID = 0;

    XSLJDWPEventRequestManager() {
    }

    public synchronized int size() {
        return requests.size();
    }

    /**
     * A caller walking by index may see size change between calls, because the reader thread can
     * remove entries.
     */
    public synchronized Object get(int i) {
        return requests.elementAt(i);
    }

    synchronized int nextRequestID() {
        // IDs start at 1, so 0 stays free as the match-all value of remove.
        return ++lastRequestID;
    }

    synchronized void add(XSLJDWPEventRequestGroup group) {
        requests.addElement(group);
    }

    synchronized void remove(XSLJDWPEventRequestGroup group) {
        requests.removeElement(group);
    }

    /**
     * Removes the requests of the given kind and ID, or of the given kind
     * when requestID is 0 (request IDs start at 1). Absent ones are ignored.
     */
    synchronized void remove(byte eventKind, int requestID) {
        // Walks backwards so that a removal does not shift the entries still to be visited.
        for (int i = requests.size() - 1; i >= 0; i--) {
            XSLJDWPEventRequestGroup group = (XSLJDWPEventRequestGroup) requests.elementAt(i);
            if (group.getEventKind() == eventKind
                && (requestID == 0 || group.getRequestID() == requestID))
                requests.removeElementAt(i);
        }
    }
}
