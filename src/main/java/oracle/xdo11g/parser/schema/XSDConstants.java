package oracle.xdo11g.parser.schema;

/**
 * All the constants used in the Xmlpc XML Schema implementation.
 */

public class XSDConstants implements XSDConstantValues 
{
  
}
