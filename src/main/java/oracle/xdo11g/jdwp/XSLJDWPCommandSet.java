package oracle.xdo11g.jdwp;

/**
 * The abstract class all command sets are derived from
 */
abstract class XSLJDWPCommandSet
{
    protected XSLJDWPPacket cmd;
    protected XSLJDWPPacketStream cmdStrm;
    protected XSLJDWPDebugger jdwpvm;

    abstract XSLJDWPPacket execute(XSLJDWPPacket c);

    /**
     * Valid only after execute has stored the incoming packet in cmd.
     */
    short getCommand()
    {
        return cmd.cmd;
    }

    /**
     * Reference to the Virtual Machine.
     */
    public void setVM(XSLJDWPDebugger vm) {
        // Must be set before execute so commands can reach the debugger through jdwpvm.
        jdwpvm = vm;
    }
}
