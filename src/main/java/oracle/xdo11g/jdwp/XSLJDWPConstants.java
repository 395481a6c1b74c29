package oracle.xdo11g.jdwp;

/**
 * Marks the classes that speak the Java Debug Wire Protocol. The JDWP values
 * (command sets, commands, error codes, event and modifier kinds, tags) are
 * written as literals where they are used, with the JDWP name in a comment.
 */
public interface XSLJDWPConstants
{
}
