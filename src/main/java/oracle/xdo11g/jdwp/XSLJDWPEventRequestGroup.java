package oracle.xdo11g.jdwp;

/**
 * The EventRequest command set. Each EventRequest packet gets a new
 * instance; after a Set the instance itself is the stored request: its
 * event kind, suspend policy, request ID and modifiers.
 *
 * @see XSLJDWPEventRequestManager
 */
public class XSLJDWPEventRequestGroup extends XSLJDWPCommandSet
        implements XSLJDWPConstants
{
    /**
     * The manager's remove matches on eventKind and requestID, for both Clear and
     * ClearAllBreakpoints.
     */
    byte eventKind;
    byte suspendPolicy;
    int requestID;
    int modifiers;
    /**
     * Empty until a Set reads its modifiers, so getXSLJDWPEventRequests never returns null.
     */
    XSLJDWPEventRequest[] requests = new XSLJDWPEventRequest[0];

    public XSLJDWPEventRequestGroup() {
    }

    /**
     * Executes Set (1), Clear (2) or ClearAllBreakpoints (3).
     *
     * @return XSLJDWPPacket Reply data packet
     */
    @Override
    XSLJDWPPacket execute(XSLJDWPPacket c) {
        this.cmd = c;
        cmdStrm = new XSLJDWPPacketStream(this.cmd);
        XSLJDWPPacket retval = null;
        switch (getCommand()) {
        case 1:
            retval = setCmd();
            break;

        case 2:
            retval = clearCmd();
            break;

        case 3:
            // remove every breakpoint request
            jdwpvm.getEventRequestManager().remove((byte) 2, 0);
            retval = cmd.createReply();
            break;

        default:
            // Unknown commands in this set get an error reply rather than an exception.
            retval = this.cmd.createErrorReply((short) 99);
            break;
        }

        return retval;
    }

    /**
     * XSLJDWPCommand: Set. Reads the kind, suspend policy and modifiers,
     * registers this request and replies with its new request ID.
     *
     * @return XSLJDWPPacket Reply data packet
     */
    XSLJDWPPacket setCmd() {
        eventKind = cmdStrm.readByte();
        suspendPolicy = cmdStrm.readByte();
        modifiers = cmdStrm.readInt();
        // Modifiers must be read in packet order, because each one's layout depends on its own
        // kind byte.
        requests = new XSLJDWPEventRequest[modifiers];
        try {
            for (int i = 0; i < modifiers; i++)
                requests[i] = readModifier();
        } catch (XSLJDWPException e) {
            // On a bad modifier the request is not registered and no request ID is used up.
            return cmd.createErrorReply(e.errorCode());
        }

        XSLJDWPEventRequestManager erm = jdwpvm.getEventRequestManager();
        // The ID is set before add, so the XSL thread never sees a registered group without its
        // ID.
        requestID = erm.nextRequestID();
        erm.add(this);

        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        replyStrm.writeInt(requestID);
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * Reads one modifier in its JDWP layout. Only class match, location only,
     * field only and step are kept with their data; the others keep their
     * kind only.
     */
    XSLJDWPEventRequest readModifier() throws XSLJDWPException {
        // Every field of a known modifier is consumed, even when unused, so the next modifier
        // starts at the right offset.
        byte modKind = cmdStrm.readByte();
        switch (modKind) {
        case 1:  // Count
        case 2:  // Conditional
            cmdStrm.readInt();
            break;
        case 3:  // ThreadOnly
            cmdStrm.readThreadID();
            break;
        case 4:  // ClassOnly
            cmdStrm.readReferenceType();
            break;
        case 5:  // ClassMatch: the manager compares the bare class name
            String pattern = cmdStrm.readString();
            // For example, "java.lang.String" is kept as "String"; a pattern without a dot is kept
            // whole, since lastIndexOf returns -1.
            return new XSLJDWPClassMatchEventRequest(pattern.substring(pattern.lastIndexOf('.') + 1));
        case 6:  // ClassExclude
        case 12: // SourceNameMatch
            cmdStrm.readString();
            break;
        case 7:  // LocationOnly
            return new XSLJDWPLocationOnlyEventRequest(cmdStrm.readLocation());
        case 8:  // ExceptionOnly
            cmdStrm.readReferenceType();
            cmdStrm.readBoolean();
            cmdStrm.readBoolean();
            break;
        case 9:  // FieldOnly
            int declaring = cmdStrm.readReferenceType();
            return new XSLJDWPFieldOnlyEventRequest(declaring, cmdStrm.readFieldID());
        case 10: // Step
            int thread = cmdStrm.readThreadID();
            int size = cmdStrm.readInt();
            return new XSLJDWPStepEventRequest(thread, size, cmdStrm.readInt());
        case 11: // InstanceOnly
            cmdStrm.readObjectID();
            break;
        }
        // The kinds that only consume their data end up here with their kind alone.
        return new XSLJDWPEventRequest(modKind);
    }

    /**
     * XSLJDWPCommand: Clear. A request that is already gone is no error,
     * since the event manager drops fired step and class prepare requests.
     *
     * @return XSLJDWPPacket Reply data packet
     */
    XSLJDWPPacket clearCmd() {
        byte kind = cmdStrm.readByte();
        // Only requests matching both the kind and the ID are removed; an ID of 0 would clear the
        // whole kind.
        jdwpvm.getEventRequestManager().remove(kind, cmdStrm.readInt());
        return cmd.createReply();
    }

    public byte getEventKind() {
        return eventKind;
    }

    byte getSuspendPolicy() {
        return suspendPolicy;
    }

    public int getRequestID() {
        return requestID;
    }

    public int getModifiers() {
        return modifiers;
    }

    XSLJDWPEventRequest[] getXSLJDWPEventRequests() {
        return requests;
    }
}
