/*
 * Evaluates a chain of XPath steps lazily over one shared seekable reader, producing one match of
 * the last step per call to next. Slot 0 of result holds the reader's position at construction and
 * slot i holds the current match of step i, searched inside its parent's current match. When a
 * step runs out, getNext backtracks to advance the parent and restarts the child.
 */
package oracle.xdo11g.scalable;

import java.util.ArrayList;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.xdo11g.xpath.XPathStep;

public class StreamingXPath {
    ArrayList stepList;
    StepNode result[];
    int length;
    InfosetReader reader;

    private StreamingXPath(ArrayList steps, InfosetReader reader) {
        this.stepList = steps;
        this.length = stepList.size();
        this.result = new StepNode[length + 1];
        this.reader = reader;
        for (int i = 0; i < this.length; i++)
            this.result[i + 1] = new StepNode((XPathStep)stepList.get(i));
        result[0] = new StepNode(null);
        result[0].setOffset(this.reader.getOffset());
    }

    public static StreamingXPath evaluate(InfosetReader reader, ArrayList steps) {
        return new StreamingXPath(steps, reader);
    }

    /**
     * Returns false for good once slot 0 has been cleared; otherwise true when getOffset() now
     * names a new match.
     */
    public boolean next() {
        if (result[0].getOffset() == null) {
            return false;
        }
        getNext(length);
        if (result[length].getOffset() != null) {
            return true;
        } else {
            return false;
        }
    }

    // Advances the step at the given depth, backtracking to the previous steps when it has no more matches.
    private void getNext(int offset) {
        // Depth 0 has a single position, so asking it for another clears it, which ends every
        // deeper search.
        if (offset == 0) {
            result[0].reset();
            return;
        }
        // The parent step is searched first when it has no match yet.
        if (getOffset(offset - 1) == null)
            getNext(offset - 1);
        // Example for steps a/b: find an a under the start, then a b under it; when no b remains,
        // move a to its next match and reset b so it starts again at that a's first child.
        while (getOffset(offset - 1) != null) {
            StepNode node;
            node = result[offset];
            if (node.getNext(reader, getOffset(offset - 1)))
                return;
            else {
                getNext(offset - 1);
                node.reset();
            }
        }
    }

    public int getDepth() {
        return length;
    }

    public InfosetReader.Offset getOffset(int depth) {
        return result[depth].getOffset();
    }

    public InfosetReader.Offset getOffset() {
        return result[length].getOffset();
    }

    /**
     * Per-step search state: offset of the current match, null before the first or after the last;
     * count of name matches for positional filters; and, for descendant steps, a stack of
     * start-tag offsets still open.
     */
    class StepNode {
        XPathStep step;
        InfosetReader.Offset offset;
        Stack ancestors;
        int count;
        boolean desc;

        StepNode(XPathStep step) {
            this.step = step;
            this.offset = null;
            this.count = 0;
            if (this.step != null)
                this.desc = this.step.isDescendantStep();
            if (desc)
                this.ancestors = new Stack();
        }

        void setOffset(InfosetReader.Offset offset) {
            this.offset = offset;
        }

        InfosetReader.Offset getOffset() {
            return this.offset;
        }

        void reset() {
            offset = null;
            count = 0;
            if (desc)
                ancestors.clear();
        }

        boolean getNext(InfosetReader reader, InfosetReader.Offset prev) {
            if (desc)
                return getDescNext(reader, prev);
            // First search under this parent: seek to the parent's start tag and step to its first
            // child.
            if (this.offset == null) {
                count = 0;
                reader.seek(prev);
                reader.next();
            } else {
                // Resumes after the previous match. skip passes over its whole subtree to its end
                // event, so only later siblings are searched.
                reader.seek(this.offset);
                reader.skip();
                reader.next();
            }
            this.offset = null;
            // Non-matching elements are skipped whole, so the END_ELEMENT that stops the loop is
            // the parent's own.
            for (int event = reader.getEventType(); event != InfosetReader.END_ELEMENT;
                 event = reader.getEventType()) {
                if (event == InfosetReader.START_ELEMENT) {
                    if (matchNode()) {
                        this.offset = reader.getOffset();
                        return true;
                    } else {
                        reader.skip();
                        reader.next();
                    }
                } else {
                    reader.skip();
                }
            }
            return false;
        }

        /**
         * The depth-first walk is kept on ancestors between calls, so a later call resumes inside
         * the last match. Example, parent P with children x(y) and z, looking for y: push P, push
         * x, match y. Next call pushes y, pops it at y's end, pops x at x's end, pushes and pops
         * z, and at P's end pops the bottom entry, leaving the stack empty, so it returns false.
         */
        boolean getDescNext(InfosetReader reader, InfosetReader.Offset prev) {
            int event;
            InfosetReader.Offset tmp = null;
            if (this.offset == null)
                tmp = prev;
            else
                tmp = this.offset;
            ancestors.push(tmp);
            this.offset = null;
            reader.seek(tmp);
            reader.next();
            while (tmp != null) {
                event = reader.getEventType();
                while (event != InfosetReader.END_ELEMENT) {
                    if (event == InfosetReader.START_ELEMENT) {
                        if (matchNode()) {
                            this.offset = reader.getOffset();
                            return true;
                        }
                        InfosetReader.Offset child = reader.getOffset();
                        ancestors.push(child);
                        reader.next();
                    } else {
                        reader.skip();
                    }
                    event = reader.getEventType();
                }
                if (ancestors.isEmpty()) {
                    tmp = null;
                } else {
                    tmp = (InfosetReader.Offset)ancestors.pop();
                    if (ancestors.isEmpty())
                        tmp = null;
                    else
                        reader.next();
                }
            }
            return false;
        }

        boolean matchNode() {
            QName nodeName = reader.getQName();
            
            if (step.matchQName(nodeName.getNamespaceURI(), nodeName.getLocalPart()))
            {
                // Count rises only on a name match, so the filter sees a 1-based position among
                // matching names since the last reset; the third matching b gets 3.
                count++;
                if (step.filter(count, reader.getAttributes())) {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

    }}
