package oracle.xdo11g.parser.v2;

/**
 * The XSL class runs the XSL transformation command-line tool.
 */

public class oraxsl
{
    public static void main(String[] argv)
    {
        oraxslDriver driver = new oraxslDriver();

        try
        {
            driver.processArgs(argv);
            driver.compile();

            // wait until the driver has finished its work
            while (driver.stillActive()) {
                // main returns only after stillActive() reports false, polling every 100 ms. Any
                // exception is printed and main returns normally.
                Thread.sleep (100);
            }

        } catch (Exception e) {
          e.printStackTrace();
        }
      
    } // public static void main ...
} // end class oraxsl
