package oracle.xdo11g.parser.schema;

/**
 * Interface for schema components which appear in the particle part of a complexType e.g group, sequence, choice, particle, element, any
 */
public interface XSDParticleNode extends XSDComponent{
    /**
     * This method returns the maxOccurs value of the schema component
     */
    public int getMaxOccurs();
    
    /**
     * This method returns the minOccurs value of the schema component
     */
    public int getMinOccurs();
    
    /**
     * Used to set the minOccurs value
     */
    
     public void setMinOccurs(int val);
    
    /**
     * Used to set the maxOccurs value
     */
     public void setMaxOccurs(int val);
    
    /**
     * Returns a boolean indicating if this particle is emptiable or not
     */

    public boolean isEmptiable();
}
