package oracle.xdo11g.jdwp;

/**
 * One modifier of an event request (JDWP EventRequest Set). Modifiers that
 * the event manager reads have their own subclass; the others are kept as
 * plain instances that only carry their kind.
 *
 * @see XSLJDWPEventRequestGroup
 */
public class XSLJDWPEventRequest
{
    /**
     * The JDWP modifier kind as read from the packet; readModifier keeps any value it does not
     * recognise unchanged.
     */
    byte modKind;

    /**
     * modKind stays 0 until setModKind is called.
     */
    XSLJDWPEventRequest() {
    }

    XSLJDWPEventRequest(byte modKind) {
        this.modKind = modKind;
    }

    void setModKind(byte modKind) {
        this.modKind = modKind;
    }

    byte getModKind() {
        return modKind;
    }
}
