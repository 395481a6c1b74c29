package oracle.xdo11g.parser.v2;

import org.w3c.dom.ranges.RangeException;

/**
 *  <p> An exception encountered when using methods of the Range interface. 
 *
 */
public class XMLRangeException extends RangeException 
{
    /**
     * Creates an exception for the given Range error code.
     *
     * @param code  Range error code.       
     */
    public  XMLRangeException(short     code) 
    {
        // Code 21999 gives a generic message that has only the numeric Range error code in it.
        super(code, 
              new XMLError().getMessage1(21999, 
                                        Integer.toString(code) ));
    }

    public XMLRangeException(short code, int exceptionId, XMLError error)
    {
       // The other constructors build the message from the given XMLError and message id, taking
       // up to two parameters.
       super(code, error.getMessage0(exceptionId));
    }

    public XMLRangeException(short code, int exceptionId, XMLError error, String firstParameter)
    {
       super(code, error.getMessage1(exceptionId, firstParameter));
    }

    public XMLRangeException(short code, int exceptionId, XMLError error, String firstParameter, String secondParameter)
    {
       super(code, error.getMessage2(exceptionId, firstParameter, secondParameter));
    }

}
