/*
 * Runs a command-line XML checker: process() reads the arguments into flags and fields, then main
 * runs parse(), compress() and decompress() as those flags ask, and ends with printOutput(). Only
 * the last argument is tested as the input file; every other argument must be an option. The
 * static flags and the instance fields are shared state, so process() must run before any other
 * step. Failures go through exitWithError(), which writes to the error stream (System.err, or the
 * -log file) and exits with status 1. Usage errors go through printUsage(), which exits with
 * status 0.
 */
package oracle.xdo11g.parser.v2;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The XML class implements the XML Command Line Tool.
 * The parser can run in validating or non-validating mode, examine
 * documents for well-formedness, as well as serialize a parsed document
 * to xml.ser and print it back.
 */

public class oraxml
{
    public static void main(String argv[])
    {
        oraxml xml = new oraxml();

        // Must run first, because it sets the flags and fields that the steps below read.
        xml.process(argv);

        // parsingFlag starts true; -version, -comp and -decomp clear it, and a later -novalidate,
        // -dtd, -schema or -enc sets it again, so argument order matters. For example, "-dtd -comp
        // a.xml" only compresses, while "-comp -dtd a.xml" parses and then compresses.
        if (parsingFlag)
            xml.parse();

        if (compFlag)
            xml.compress();

        if (decompFlag)
            xml.decompress();

        // Reached only when no earlier step called System.exit.
        xml.printOutput();
    }

    private void process(String args[])
    {
        int numArgs = args.length,
            argLength = args.length;
        String curArg;
        
        // printUsage exits, so the file check below runs only when there is at least one argument.
        if (numArgs == 0)
        {
            this.printUsage("\nError: Atleast one arguement (file name) is required.  \n");
        }
        else
        {
           try
            {
              // If the last argument names an existing file, it is taken as the input and dropped
              // from the option loop by shrinking argLength. Otherwise it stays in the loop as an
              // option, so "a.xml" alone with no such file ends in the unknown-option branch.
              File f =  new File(args[numArgs-1]);
              if (f.exists())
              {
                fileName = args[numArgs-1];
                isFile = true;
                argLength = argLength-1;
                
              }
              else  isFile = false;
            }

            catch (Exception e)
            {
                this.exitWithError("Error opening input file: "
                                    + e.getMessage());
            }
        }
        for (int i = 0; i < argLength; i++)
        {
            curArg = args[i];
            if (curArg.equals("-help"))
            {
                printUsage("");
                // Exits at once, so any options after -help are never examined.
                System.exit(0);
            }
            else if (curArg.equals("-version"))
            {
                parsingFlag = false;
                versionFlag = true;
				// This parser only makes the release version available; parse() later builds a new
				// parser of its own.
				parser = new DOMParser();
                parser.setAttribute("oracle.xdkjava.security.resolveEntityDefault",Boolean.TRUE);
                releaseVersion = DOMParser.getReleaseVersion();
            }
            else if (curArg.equals("-novalidate"))
            {
                if(isFile)
                {
                    parsingFlag = true;
                    // -1 means no validation option yet, so a second -novalidate, -dtd or -schema
                    // (even a repeat of the same one) ends in the usage message.
                    if (setOption == -1)
                        setOption = NOVALIDATE;
                    else
                     printUsage("\nError: Can have only one of the options:  -novalidate or -dtd or -schema\n");
                }
                else
                 printUsage("\nError: Input XML file is required\n");
            }
            else if (curArg.equals("-dtd"))
            {
                if(isFile)
                {
                    parsingFlag = true;
                    if (setOption == -1)
                        setOption = DTD;
                    else
                     printUsage("\nError: Can have only one of the options:  -novalidate or -dtd or -schema\n");
                }
                else
                 printUsage("\nError: Input XML file is required\n");

            }
            else if (curArg.equals("-schema"))
            {
                if(isFile)
                {
                    parsingFlag = true;
                    if (setOption == -1)
                        setOption = SCHEMA;
                    else
                      printUsage("\nError: Can have only one of the options:  -novalidate or -dtd or -schema\n");
                }
                else
                 printUsage("\nError: Input XML file is required\n");
            }
            else if (curArg.equals("-log"))
            {
                // Consumes the next argument as the log name. The bound uses argLength, which
                // excludes the input file, so in "-log a.xml" the input file cannot be taken as
                // the log name and the usage message is shown.
                i++;
                // the log name must come before the input file name
                if ( i > argLength-1 )
                    printUsage("\nError: Missing <error log> after -log\n");
                try
                {
                    logFlag = true;
					// Replaces System.err for exitWithError() and for the parser's error stream in
					// parse(), so -log must come before an error is reported.
					errors = new FileOutputStream(args[i]);
                }
                catch (IOException e)
                {
                    printUsage("The specified error log " + args[i] +
                          " could not be opened for writing: " + e.getMessage());
                }
            }
            else if (curArg.equals("-comp"))
            {
                parsingFlag = false;
                if(isFile)
                {
                    compFlag = true;
                }
                else
                 printUsage("\nError: Input XML file is required\n");

            }
            else if(curArg.equals("-decomp"))
            {
                parsingFlag = false;
                if(isFile)
                {
                    decompFlag = true;
                }
                else
                    printUsage("\nError: Input XML file is required\n");
            }
            else if(curArg.equals("-enc"))
            {
                if(isFile)
                {
                    // Also turns parsing on, because the encoding is read from the parsed
                    // document.
                    encFlag = true;
                    parsingFlag = true;
                }
                else
                    printUsage("\nError: Input XML File is required\n");
            }
            else if (curArg.equals("-warning"))
            {
                // Unlike the validation options, this leaves parsingFlag unchanged; the warnings
                // take effect only when parse() runs.
                if(isFile)
                    warningFlag = true;
                else
                    printUsage("\nError: Input XML File is required\n");
            }
            else
            {
                // printUsage exits the process itself.
                printUsage("\nError: Unknown option\n");
                System.exit(1);
            }
        } // end for
    } // end process    

    /**
     * Turns the input name into a URL, sets up a fresh DOMParser and parses in the validation mode
     * that process() chose, storing the document in doc. Any failure ends the run through
     * exitWithError().
     */
    private void parse()
    {
        try
        {
            input = this.createURL(fileName);
        }
        catch (Exception e)
        {
            this.exitWithError("Error opening input source" + fileName +
                         "(" + e.getMessage() + ")");
        }

        // Built anew here, so a parser left from -version does not carry its state into this
        // parse.
        parser = new DOMParser();
        parser.setAttribute("oracle.xdkjava.security.resolveEntityDefault",Boolean.TRUE);

        if (warningFlag)
        {
            parser.showWarnings(true);
        }
        if (versionFlag)
        {
            releaseVersion = DOMParser.getReleaseVersion();
        }

        try
        {
            // Must come before parse() so that parser messages reach a -log file.
            parser.setErrorStream(errors);
        }
        catch (IOException e)
        {
            this.exitWithError("Error while parsing input file: " + fileName + "(" + e.getMessage() +
                         ")");
        }

        // Each branch differs only in the validation mode. The final else handles setOption still
        // at -1, for example "-enc a.xml" or "-warning -dtd"-free runs such as "-enc a.xml", which
        // parse in partial mode.
        if (setOption == NOVALIDATE)
        {
            try
            {
                parser.setValidationMode(0); // non-validating
                parser.parse(input);
                doc = parser.getDocument();
                // The encoding is read only for -enc, and printOutput() prints it.
                if (encFlag)
                    encoding = doc.getEncoding();
            }
            catch (Exception e)
            {
                this.exitWithError("Error while parsing input file: " + fileName + "(" + e.getMessage() +
                         ")");
            }
        }
        else if (setOption == DTD)
        {
            try
            {
                parser.setValidationMode(2); // DTD validation
                parser.parse(input);
                doc = parser.getDocument();
                if (encFlag)
                    encoding = doc.getEncoding();
            }
            catch (Exception e)
            {
                this.exitWithError("Error while parsing input file: " + fileName + "(" + e.getMessage() +
                         ")");
            }
        }
        else if (setOption == SCHEMA)
        {
            try
            {
                parser.setValidationMode(3); // schema validation
                parser.parse(input);
                doc = parser.getDocument();
                if (encFlag)
                    encoding = doc.getEncoding();
            }
            catch (XMLParseException e)
            {
                this.exitWithError("Error while parsing input file: " + fileName + "(" + e.getMessage() +
                         ")");
            }
            catch(Exception e)
            {
                this.exitWithError("Error while parsing input file: " + fileName + "(" + e.getMessage() +
                         ")");
            }

        }
         else
         {
            try
            {
                parser.setValidationMode(1); // partial validation
                parser.parse(input);
                doc = parser.getDocument();
                if (encFlag)
                    encoding = doc.getEncoding();
            }
            catch (Exception e)
            {
                this.exitWithError("Error while parsing input file: " + fileName + "(" + e.getMessage() +
                         ")");
            }
        }
    } // end parse

    /**
     * Parses with partial validation, drops ignorable whitespace and keeps CDATA sections, then
     * writes the XMLDocument through Java object serialization to xml.ser in the working
     * directory, replacing any earlier xml.ser.
     */
    private void  compress()
    {
        try
        {
            input = this.createURL(fileName);
        }
        catch (Exception e)
        {
            this.exitWithError("Error opening input source" + fileName +
                         "(" + e.getMessage() + ")");
        }
        try
        {
            parser = new DOMParser();
            parser.setAttribute("oracle.xdkjava.security.resolveEntityDefault",Boolean.TRUE);
            parser.setValidationMode(1); // partial validation
            parser.setPreserveWhitespace(false);
            parser.retainCDATASection(true);
            parser.parse(input);
            doc = parser.getDocument();
             //Write to an output file
             FileOutputStream fileOut =
                  new FileOutputStream("xml.ser");
             // Closing objOut below also closes fileOut, which it wraps.
             ObjectOutputStream objOut = new ObjectOutputStream(fileOut);
             objOut.writeObject(doc);
             objOut.close();
        }
        catch (XMLParseException e)
        {
            this.exitWithError("Error while compressing the file: " + fileName + "(" + e.getMessage() +
                         ")");
        }
        catch(Exception e)
        {
            this.exitWithError("Error while compressing the file: " + fileName + "(" + e.getMessage() +
                         ")");
        }
    } // end compress


    /**
     * Reads xml.ser from the working directory and prints the document to standard output. The
     * input file name is used only in error messages, although process() still requires that the
     * file exist.
     */
    private void decompress()
    {
       XMLDocument serializedDoc = null;

       try
       {
           //Read from the serialized file
         FileInputStream fileIn =
              new FileInputStream("xml.ser");
         ObjectInputStream objIn = new ObjectInputStream(fileIn);
         // If the stored object is not an XMLDocument, the cast throws ClassCastException, which
         // the general catch below reports.
         serializedDoc = (XMLDocument) objIn.readObject();

         if (serializedDoc != null)
             serializedDoc.print(System.out);
         else
            System.out.println("The serializedDoc is null");

         objIn.close();
       }
       catch (EOFException e)
       {
           this.exitWithError("Error while de-compressing the file: " + fileName + "(" + e.getMessage() +
                         ")");
       }
       catch(Exception e)
       {
           this.exitWithError("Error while de-compressing the file: " + fileName + "(" + e.getMessage() +
                         ")");
       }
    }

    /**
     * Runs after every step that did not exit. The validation message depends only on setOption
     * (-1 gives the partial-mode line), and compFlag is checked before decompFlag.
     */
    private void printOutput()
    {
        if(versionFlag)
            System.out.println("Parser version: " + releaseVersion);

        if(encFlag)
        {
            System.out.println("\nThe encoding of the input file: " + encoding);
            System.out.println();
        }
        if(isFile)
        {
         if (setOption == NOVALIDATE)
            System.out.println(
               "The input XML file is parsed without errors using non-validating mode");
         else if (setOption == DTD)
            System.out.println(
              "The input XML file is parsed without errors using DTD validation mode.");

           else if (setOption ==  SCHEMA)
           System.out.println(
              "The input XML file is parsed without errors using Schema validation mode");
          else
            System.out.println(
              "The input XML file is parsed without errors using partial validation mode");
         }
          if(compFlag)
            System.out.println("The compressed file xml.ser is generated.");
         else if(decompFlag)
            System.out.println("The input file id decompressed successfully");
    }

    /**
     * PrintWriter buffers its output, so the flush is needed before System.exit; without it the
     * message could be lost. The stream itself is left open.
     */
    private void exitWithError(String msg)
    {
        PrintWriter w = new PrintWriter(errors);
        w.println(msg);
        w.flush();
        System.exit(1);
    }

     // Given a filename or URL, creates an instance of java.net.URL
    private URL createURL(String fileName) throws Exception
    {
       URL url = null;

       // fileName could be a well formed URL. In this case, we do not
       // need to do anything.
       try{ url = new URL(fileName); }
       catch(MalformedURLException ex) {
          // create a file URL from the absolute path

          File f = new File(fileName);
          try { String absPath = f.getAbsolutePath();
                String separator = System.getProperty("file.separator");
                if(separator.length() == 1)
                {
                  char separatorChar = separator.charAt(0);
                  if(separatorChar != '/')
                    absPath = absPath.replace(separatorChar,'/');

                  if(absPath.charAt(0) != '/')
                       absPath = '/' + absPath;
                }
                String myurlStr = "file://" + absPath;
               url = new URL(myurlStr);
             }
          catch(MalformedURLException e) { this.exitWithError("Cannot create url for: " + fileName + "(" + e.getMessage() +
                         ")"); }
        }
        return url;
    }
     
        
        /**
         * Prints the message and the usage text to standard output and exits with status 0, even
         * when it reports an error.
         */
        private void printUsage(String error)
        {
        System.out.println(error + newline + usageMessage);
        System.exit(0);
        }
    /**
     * By default errors go to System.err; -log replaces this stream.
     */
    private OutputStream             errors = System.err;
    // system dependent line separator
    private static final String newline = System.getProperty("line.separator");
    /**
     * The padding spaces align the option descriptions into one column.
     */
    private static final String usageMessage =
        "usage: oraxml options* <filename>" + newline +
        "where the options are: " + newline +
        "    -help"                    +
                                        "                    Prints the help message" +
                                        newline +
        "    -version"                 +
                                        "                 Prints the release version" +
                                        newline +
        "    -novalidate"              +
                                        "              Checks whether the input file is well-formed" +
                                        newline +
        "    -dtd"                     +
                                        "                     Validates the input file with DTD Validation" +
                                        newline +
        "    -schema"                  +
                                        "                  Validates the input file with Schema Validation" +
                                        newline +
        "    -log <logfile>"           +
                                        "           Writes the errors/logs to the output file" +
                                        newline +
        "    -comp"                    +
                                        "                    Compresses the input xml file" +
                                        newline +
        "    -decomp"                  +
                                        "                  Decompresses the input compressed file" +
                                        newline +
        "    -enc"                     +
                                        "                     Prints the encoding of the input file" +
                                        newline +
        "    -warning"                 +
                                        "                 Show warnings" +
                                        newline;

    /**
     * Holds -1, DTD, SCHEMA or NOVALIDATE. parse() and printOutput() choose their branch from it.
     */
    int setOption = -1;
    String fileName;
    /**
     * These are static but are set through the instance in process() and read by main, so they
     * apply to a single run of the tool in each JVM.
     */
    static boolean  versionFlag    = false,
                    warningFlag    = false,
                    compFlag       = false,
                    decompFlag     = false,
                    logFlag        = false,
                    encFlag        = false,
                    parsingFlag    = true,
                    isFile         = false;
    /**
     * These are only markers for setOption; they are not the parser's validation modes (DTD maps
     * to mode 2, SCHEMA to 3 and NOVALIDATE to 0).
     */
    static final int DTD = 1,
                     SCHEMA = 2,
                     NOVALIDATE = 3;
    /**
     * releaseVersion is set by -version and encoding only when -enc parsing succeeds;
     * printOutput() prints them.
     */
    static String releaseVersion, 
                  encoding;
    /**
     * Reassigned by -version, parse() and compress(), each of which builds its own parser.
     */
    DOMParser parser;

    /**
     * Set by parse() or compress(); they stay null when only -decomp or -version runs.
     */
    URL input = null;
    XMLDocument doc = null;
}
