/*
 * Carries an XPath error either as a plain message, when errId is 0, or as a numeric error id with
 * nparam string parameters that getMessage formats through an XMLError. Each constructor first
 * sets errId to 0 and creates a default XMLError, then records the id and parameters.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLError;
import oracle.xdo11g.xslt.XSLException;

public class XPathException extends XSLException
{

    XPathException()
    {
        super("");
        errId = 0;
        defaultErr = new XMLError();
    }

    XPathException(String message)
    {
        super(message);
        errId = 0;
        defaultErr = new XMLError();
    }

    public XPathException(int errorId)
    {
        super("");
        errId = 0;
        defaultErr = new XMLError();
        errId = errorId;
    }

    public XPathException(int errorId, String param)
    {
        super("");
        errId = 0;
        defaultErr = new XMLError();
        errId = errorId;
        // The array has room for two parameters though only one is set; nparam, not the array
        // length, decides how many are passed on.
        errParams = new String[2];
        errParams[0] = param;
        nparam = 1;
    }

    XPathException(int errorId, String param, String param2)
    {
        super("");
        errId = 0;
        defaultErr = new XMLError();
        errId = errorId;
        errParams = new String[2];
        errParams[0] = param;
        errParams[1] = param2;
        nparam = 2;
    }

    XPathException(int errorId, String params[], int count)
    {
        super("");
        errId = 0;
        defaultErr = new XMLError();
        errId = errorId;
        // With count 0 no array is created and errParams stays null; nparam 0 then selects the
        // no-parameter message.
        if (count != 0)
        {
            errParams = new String[count];
            for (int index = 0; index < count; index++)
                errParams[index] = params[index];

        }
        nparam = count;
    }

    public int getErrorID()
    {
        return errId;
    }

    public String getMessage()
    {
        if (errId == 0)
            return super.getMessage();
        else
            return getMessage(defaultErr);
    }

    public String getMessage(XMLError xmlerror)
    {
        if (errId == 0)
            return super.getMessage();
        // For example, errId 1019 with parameters ")" and a token gives nparam 2 and uses
        // getMessage2; counts above 3 pass the whole array.
        switch (nparam)
        {
        case 0:
            return xmlerror.getMessage0(errId);

        case 1:
            return xmlerror.getMessage1(errId, errParams[0]);

        case 2:
            return xmlerror.getMessage2(errId, errParams[0], errParams[1]);

        case 3:
            return xmlerror.getMessage3(errId, errParams[0], errParams[1], errParams[2]);

        default:
            return xmlerror.getMessage(errId, errParams);
        }
    }

    public int errId;
    public String errParams[];
    int nparam;
    private XMLError defaultErr;
}
