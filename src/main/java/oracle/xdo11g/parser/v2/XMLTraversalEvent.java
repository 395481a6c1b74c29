/*
 * A DOM mutation event that also carries a replacing node: initTraversalEvent fills the mutation
 * fields through initMutationEvent and then stores that node, which getReplacingNode returns and
 * which is null until then.
 */
package oracle.xdo11g.parser.v2;

import org.w3c.dom.Node;

class XMLTraversalEvent extends XMLDOMMutationEvent
{
    Node replacingNode;
    
    XMLTraversalEvent(final String type) {
        super(type);
        this.replacingNode = null;
    }
    
    void initTraversalEvent(final String typeArg, final boolean canBubbleArg, final boolean cancelableArg, final Node target, final Node replacingNodeArg, final String prevValueArg, final String newValueArg, final String attrNameArg) {
        this.initMutationEvent(typeArg, canBubbleArg, cancelableArg, target, prevValueArg, newValueArg, attrNameArg);
        this.replacingNode = replacingNodeArg;
    }
    
    Node getReplacingNode() {
        return this.replacingNode;
    }
}
