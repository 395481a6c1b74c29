package oracle.xdo11g.parser.schema;

/**
 * Lets a caller test a node's category without knowing its concrete class.
 */
interface XSDComponent   
{
  /**
     * Checks if the current node belongs to the category corresponding to the input type.
     * @param nodeType   the node category to test
     * @return boolean
     */    
    boolean isNodeType(int nodeType);
}
