/*
 * Holds a settable integer type code and a name.
 */
package oracle.xdo11g.parser.v2;

class ContentModelType 
{
  int type;
  String name;
  
  void setType(int t) 
  {
    type = t;
  }
  void setName(String n) 
  {
    name = n;
  }
}
