package oracle.xdo11g.jdwp;

/**
 * A StepEventRequest instance represents a desired step Event in the
 * target VirtualMachine.
 *
 *
 * @see	      XSLJDWPEventRequest
 */
public class XSLJDWPStepEventRequest extends XSLJDWPEventRequest {

    int size;
    int depth;

    /**
     * Setup the Step Event Request Modifiers. These modifiers
     * are the size, which gives the granularity of the step.
     * Depth, which specifies the stack depth of the step.
     */
    XSLJDWPStepEventRequest(int threadID, int size, int depth) {
        // Modifier kind 10 is the JDWP Step modifier, which carries the step size and depth kept
        // here.
        setModKind((byte) 10);
        this.size = size;
        this.depth = depth;
    }

    /**
     * Return the size Modifier which provides the granularity
     * of the step.
     *
     */
    int getSize() {
        return size;
    }

    /**
     * Return the depth Modifier which gives the stack depth of the step.
     *
     */
    int getDepth() {
        return depth;
    }
}
