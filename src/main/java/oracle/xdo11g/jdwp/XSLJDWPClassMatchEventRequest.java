/*
 * Event request modifier of kind 5 that holds a class pattern string for matching classes.
 */
package oracle.xdo11g.jdwp;

public class XSLJDWPClassMatchEventRequest extends XSLJDWPEventRequest
{
    String classPattern = null;

    XSLJDWPClassMatchEventRequest(String classPattern)
    {
        setModKind((byte) 5); // class match
        this.classPattern = classPattern;
    }

    String getClassPattern()
    {
        return classPattern;
    }
}
