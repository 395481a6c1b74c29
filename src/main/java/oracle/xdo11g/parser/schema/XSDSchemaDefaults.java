package oracle.xdo11g.parser.schema;

import java.util.BitSet;
import java.util.Hashtable;

/**
 * Contains default values for the global attributes of XMLSchema.
 */
class XSDSchemaDefaults{         
 
    String attrFormDefault="";
    String elemFormDefault=""; // by default unqualified
    /**
     * null means no default properties.
     */
    BitSet defaultProperties=null;       // by default nothing   
    String targetNSDefault="";
    
    //modificationDefault tells whether "modification" is allowed in local components of the
    //schema or not
    boolean modificationDefault;    // by default "modifications false"
    Hashtable idTable = null; 
    
    /**
     * Leaves targetNSDefault and idTable unchanged.
     */
    void setDefaults(String attrForm,String elemForm,BitSet defProp,boolean modDefault){
        attrFormDefault=attrForm; 
        elemFormDefault=elemForm; 
        defaultProperties=defProp; 
        modificationDefault=modDefault;}
      
      /**
       * returns if this id is unique in the schema document being parsed.
       *        
       *@return true if it is a new Id, false otherwise.
       */
    boolean isNewId( String id ){
            // The table is created on the first call. Each id maps to itself, so a second call
            // with the same id returns false. A null id throws NullPointerException from
            // Hashtable.
            if( idTable == null )
                idTable = new Hashtable();
            if ( idTable.get(id) != null )
                return false;
            idTable.put(id, id );
            return true;            
    }
    
    void setTargetNSDefault(String ns){targetNSDefault=ns;}
    String getTargetNSDefault(){return targetNSDefault;}
    String getAttrFormDefault(){return attrFormDefault;}
    String getElemFormDefault(){return elemFormDefault;}
    BitSet getDefaults(){return defaultProperties;}
    boolean getModificationDefault(){return modificationDefault;}
}
