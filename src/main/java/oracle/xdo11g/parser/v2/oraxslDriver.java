/*
 * Runs one XSLT stylesheet over one or more XML documents from the command line, spreading the
 * work over a set number of threads. processArgs must run first: it fills the option fields and
 * the xmlfiles list. compile then parses the stylesheet once and starts an asynchronous DOMBuilder
 * for each document. Each finished parse calls domBuilderOver, which builds a stylesheet and
 * starts an XSLTransformer for that document. Each finished transform calls xslTransformerOver,
 * which hands back the ResourceManager slot that compile took. Any parse, transform or usage error
 * ends the process with status 1.
 */
package oracle.xdo11g.parser.v2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import oracle.xdo11g.async.DOMBuilder;
import oracle.xdo11g.async.DOMBuilderErrorEvent;
import oracle.xdo11g.async.DOMBuilderErrorListener;
import oracle.xdo11g.async.DOMBuilderEvent;
import oracle.xdo11g.async.DOMBuilderListener;
import oracle.xdo11g.async.ResourceManager;
import oracle.xdo11g.async.XSLTransformer;
import oracle.xdo11g.async.XSLTransformerErrorEvent;
import oracle.xdo11g.async.XSLTransformerErrorListener;
import oracle.xdo11g.async.XSLTransformerEvent;
import oracle.xdo11g.async.XSLTransformerListener;

/**
  * This class is meant to allow a main program to be run with multithreaded
  * processing of XSLT transformations and XML documents
  */
class oraxslDriver implements DOMBuilderListener, XSLTransformerListener,
                              DOMBuilderErrorListener, XSLTransformerErrorListener
{

  /**
   * Progress messages go to standard error, and only after -v has set verbose.
   */
  private void showTask(String taskStr)
  {
    if (verbose) System.err.println(taskStr);
  }

  //flag to indicate if transformer is busy
  boolean stillActive() {return rm.activeFound();}

  //invoke DOMBuilder to compile each document
  void compile() {

    // With two files and -t 3 this prints "2 XML documents will be transformed ... with 3
    // threads".
    showTask(numXMLDocs + " XML document"+ (numXMLDocs > 1 ? "s" : "") +
             " will be transformed" +
             " using XSLT stylesheet specified in " + xslinput +
             " with " + thrdNum + " thread" + (thrdNum > 1 ? "s" : ""));

    //parse XSL file
    DOMParser xslDP;
    try {
       // The stylesheet is parsed once, on the calling thread, before any document work starts;
       // every transform later builds its stylesheet from the resulting xsldoc.
       xslDP = new DOMParser();
       xslDP.setPreserveWhitespace(true);
       // xslURL is kept in a field because domBuilderOver uses it as the stylesheet base URL, so
       // relative imports resolve against the stylesheet's location.
       xslURL = createURL(xslinput);
       showTask("Parsing file " + xslinput);
       xslDP.setErrorStream(errors);
       xslDP.setDebugMode(debugFlag);
       xslDP.setAttribute("oracle.xdkjava.security.resolveEntityDefault", Boolean.TRUE);

       xslDP.parse(xslURL);
       xsldoc = xslDP.getDocument();
    }
    catch (Exception e) {
      exitWithError("Error occurred while parsing " + xslinput + ": " + e.getMessage());
    }

      //become active since files need to be processed
      xmldocs = new XMLDocument[numXMLDocs];
      // The manager is created with thrdNum slots. getResource below is paired with
      // releaseResource in xslTransformerOver, called once that document's transform ends.
      rm = new ResourceManager(thrdNum);
      URL url;

      for (int j=0; j < numXMLDocs; j++)
      {
        // A slot is taken before each document's parse starts, so document j is not started until
        // the manager grants it.
        rm.getResource();

        try {
           // The id j is the document's index; callbacks use getId() to find its entry in xmldocs
           // and xmlfiles.
           tparser = new DOMBuilder(j);

           // In -d mode, xmlfiles holds bare names from the directory listing, so the directory is
           // prepended here.
           if (basedir == null)
               url = createURL((String)xmlfiles.elementAt(j));
           else
               url = createURL(basedir + "/" + (String)xmlfiles.elementAt(j));

           if (url == null)
               exitWithError("File " + (String)xmlfiles.elementAt(j) +
                             " not found");

           if (!serialize) {
             tparser.setPreserveWhitespace(true);
             if(basedir != null)
             {
                 // The trailing "/" keeps the base URL pointing inside the directory; createURL
                 // also preserves it when it builds a file URL.
                 URL urld = createURL(basedir+"/");
                 tparser.setBaseURL(urld);
             }

             tparser.setDebugMode(debugFlag);
             tparser.setErrorStream(errors);
             // Registering this object is what chains the parse to the transform: domBuilderOver
             // and domBuilderErrorCalled run when the parse finishes or fails.
             tparser.addDOMBuilderListener(this);
             tparser.addDOMBuilderErrorListener(this);
             showTask("Parsing file " + (String)xmlfiles.elementAt(j));
             tparser.parse(url);
          }
       }
       catch (Exception e) {
          exitWithError("Error occurred while parsing " + (String)xmlfiles.elementAt(j) +
                        ": " + e.getMessage());
       }

    } //for each doc
  }


  private URL createURL(String urlStr) throws Exception
  {
    URL url = null;
    try {
          url =  new URL(urlStr);
    }
    catch (MalformedURLException e) {
        File f = new File(urlStr);
        try {
            String path = f.getAbsolutePath();
            String fs = System.getProperty("file.separator");
            // The separator rewrite is only done when the separator is a single character.
            if (fs.length() == 1) {
                char sep = fs.charAt(0);
                if (sep != '/')
                    path = path.replace(sep, '/');
                if (path.charAt(0) != '/')
                    path = '/' + path;
            }
            // getAbsolutePath drops a trailing slash, so it is added back for directory arguments
            // such as basedir + "/".
            if (urlStr.endsWith("/") && !path.endsWith("/"))
                path = path + "/";
            path = "file://" + path;
            url = new URL(path);
         }
         catch (MalformedURLException e2) { exitWithError("Cannot create url for: "  + urlStr); }
      }


     return url;
  }


  //implementation of listener interface DOMBuilderListener
  public void domBuilderStarted(DOMBuilderEvent e) {
  }

  public void domBuilderError(DOMBuilderEvent e) {
  }

  /**
   * Runs when document threadID has been parsed. It makes its own XSLProcessor and XSLStylesheet
   * from the shared xsldoc and transforms the document with a new XSLTransformer. The method is
   * synchronized, so only one of these runs at a time on this driver.
   */
  public synchronized void domBuilderOver(DOMBuilderEvent e) {

      DOMBuilder p = (DOMBuilder)e.getSource();
      int threadID = p.getId();
      // The array slot is indexed by the builder's id, which compile set to the document's
      // position in xmlfiles.
      xmldocs[threadID] = p.getDocument();

      //start transformer
      XSLTransformer processor = new XSLTransformer(threadID);
      processor.showWarnings(warnings);
      // The version is forced on the processor that builds the stylesheet.
      XSLProcessor xslp = new XSLProcessor();
      // With version 0, meaning no -m, neither setter is called.
      if (version == 1)
         xslp.setXSLTVersion(XSLProcessor.XSLT10);
      else if (version == 2)
         xslp.setXSLTVersion(XSLProcessor.XSLT20);

      xslp.showWarnings(warnings);
      try {
        processor.setErrorStream(errors);
        xslp.setErrorStream(errors);
        processor.addXSLTransformerListener(this);
        processor.addXSLTransformerErrorListener(this);

        xslp.setBaseURL(xslURL);
        XSLStylesheet xsl = xslp.newXSLStylesheet(xsldoc);
        // Names and values are added in pairs by -p, so the two enumerations have the same length
        // and stay in step.
        if (xmlpar) {
          Enumeration names = paramNames.elements();
          Enumeration values = paramValues.elements();
          while (names.hasMoreElements())
             xsl.setParam((String)names.nextElement(),
                          (String)values.nextElement());
        }

        showTask("Transforming XML document specified in " + xmlfiles.elementAt(threadID));
        OutputStream res = null;
        try {
            // output is only set by the three-argument positional form, so it wins over -r.
            // Without an output file and without -r, results go to standard output.
            if (output != null)
                res = new FileOutputStream(output);
            else if (!resultext)
                res = System.out;
            else {
                File outFile;
                if (!resdir) {
                    File resultFile = new File((String)xmlfiles.elementAt(threadID));
                    // The extension is appended to the full source name: "in/a.xml" with -r html
                    // gives "a.xml.html" in the current directory.
                    outFile = new File(resultFile.getName()+"."+extension);
                }
                else {
                    // With -o, the result goes to resultdir under the source's file name, and the
                    // source's directory is dropped.
                    File resultFile = new File(basedir,
                                  (String)xmlfiles.elementAt(threadID));
                    outFile = new File(resultdir, resultFile.getName()+"."+extension);
                }

                res = new FileOutputStream(outFile);
            }
        } catch (Exception ex) {
            exitWithError("Error occurred while generating output : " + ex.getMessage());
        }

          // prepare for JDWP debugging - register classes in classLoader
          if ((xsl.xss.getXSLDebugProp() != null) &&
              xsl.xss.getXSLDebugProp().debug()) {
              // Only done when the stylesheet's debug property is present and turned on; it is
              // passed the whole xmldocs array, not just this document.
              xsl.getJDWPClassesIDs(xmldocs);
          }

          processor.processXSL(xsl, xmldocs[threadID], res);

      }
      catch (Exception ex) {
             exitWithError("Error occurred while processing " + xslinput +
                            ": " + ex.getMessage());
      }

  }

  //implementation of listener interface DOMBuilderErrorListener
  public void domBuilderErrorCalled(DOMBuilderErrorEvent evt){
    // A failed parse of any document ends the whole run; the builder id tells which file failed.
    DOMBuilder p = (DOMBuilder)evt.getSource();
    int threadID = p.getId();
    exitWithError("Error occurred while parsing " + xmlfiles.elementAt(threadID) +
                         ": " + evt.getException().getMessage());
  }

  //implementation of listener interface XSLTransformerErrorListener
  public void xslTransformerErrorCalled(XSLTransformerErrorEvent evt){

    XSLTransformer p = (XSLTransformer)evt.getSource();
    int threadID = p.getId();
    exitWithError("Error occurred while processing " + xmlfiles.elementAt(threadID) +
                         ": " + evt.getException().getMessage());
  }

  public void xslTransformerStarted(XSLTransformerEvent e) {
  }

  public void xslTransformerError(XSLTransformerEvent e) {
  }


  /**
   * This release is the only place a slot goes back to rm, and it pairs with the getResource call
   * in compile.
   */
  public void xslTransformerOver(XSLTransformerEvent e) {
     // free a thread slot for the next document
     rm.releaseResource();
  }

  //process command-line arguments
  void processArgs(String[] argv) throws Exception {

    // j is shared by all cases and indexes argv. Cases that read a value from the next argument
    // advance it themselves.
    String arg;
    int j,next;
    char sep = '=';
    int numargs = argv.length;
    for (j = 0;j < numargs;j++) {
      arg = argv[j];
      // Parsing stops at the first argument not starting with '-', and j keeps pointing at it for
      // the positional checks after the loop.
      if (arg.charAt(0) != '-') break;
      switch(arg.charAt(1)) {

      // The separator used by -p takes effect for any -p that comes after it, since arguments are
      // handled in order.
      case 'z': sep = arg.charAt(2);
                break;

      // Value options accept the value attached, as in "-m2", or as the next argument, as in "-m
      // 2". next == 1 means no value was found, including when the next argument starts with '-'.
      case 'm' : if (arg.length() > 2)
                    next = (arg = arg.substring(2)) == null ? 1 :
                                                             (isFlag(arg) ? 1 : 0);
                  else next = (++j < numargs && (!isFlag(arg = argv[j])) ? 0 : 1 );

                  if (next == 1)
                        printUsage("Missing <version #> after -m");

                  try {
                       // Only 1 and 2 pass: "-m 3" and "-m 0" both reach printUsage, which exits.
                       if ((version = Integer.parseInt(arg)) > 2 ||
                           version <= 0)
                             printUsage("version # specified (" + version + ") should be either 1 or 2");
                  }
                  catch (NumberFormatException e) {printUsage(arg + " is not a valid number");}
                  break;

      case 't':  if (arg.length() > 2)
                   next = (arg = arg.substring(2)) == null ? 1 :
                                                             (isFlag(arg) ? 1 : 0);
                 else next = (++j < numargs && (!isFlag(arg = argv[j])) ? 0 : 1 );

                  if (next == 1)
                        printUsage("Missing <# of threads> after -t");

                  try {
                       if ((thrdNum = Integer.parseInt(arg)) <= 0)
                           printUsage("# of threads specified (" + thrdNum + ") is not positive");
                  }
                  catch (NumberFormatException e) {printUsage(arg + " is not a valid number");}
                  break;

      // "-debug" shares the 'd' case with -d, so the full word is checked first, and anything else
      // starting with 'd' is read as -d.
      case 'd':  if (arg.equals("-debug")) {
                  debugFlag = true;
                  break;
                 }
                 else {
                     xmldir = true;
                     if (arg.length() > 2)
                       next = (arg = arg.substring(2)) == null ? 1 :
                                                             (isFlag(arg) ? 1 : 0);
                     else next = (++j < numargs && (!isFlag(arg = argv[j])) ? 0 : 1 );
                     if (next == 1)
                         printUsage("Missing <directory> after -d");
                     basedir = arg;
                     break;
                 }

      case 'o': resdir = true;
                if (arg.length() > 2)
                    next = (arg = arg.substring(2)) == null ? 1 :
                                                             (isFlag(arg) ? 1 : 0);
                 else next = (++j < numargs && (!isFlag(arg = argv[j])) ? 0 : 1 );

                if (next == 1)
                    printUsage("Missing <directory> after -R");
                resultdir = arg;
                break;

      case 'l': xmllist = true;
                if (arg.length() > 2)
                   xmlfiles.addElement(arg.substring(2));

                // Every argument up to the next flag joins the list. The loop leaves j one past
                // the last file, so j-- makes the outer j++ land on that flag.
                while (++j < numargs && (!isFlag(arg = argv[j])))
                        xmlfiles.addElement(arg);
                if (xmlfiles.isEmpty())
                    printUsage("Missing <xml file list> after -l");

                j--;
                numXMLDocs = xmlfiles.size();
                break;

      case 'v': verbose=true;
                // A parser is created here only to set this attribute before the release version
                // is read.
                DOMParser tmp = new DOMParser();
                tmp.setAttribute("oracle.xdkjava.security.resolveEntityDefault", Boolean.TRUE);
                String version = DOMParser.getReleaseVersion();
                showTask("Release version: " + version);
                break;

      case 'e': if (arg.length() > 2)
                    next = (arg = arg.substring(2)) == null ? 1 :
                                                             (isFlag(arg) ? 1 : 0);
                 else next = (++j < numargs && (!isFlag(arg = argv[j])) ? 0 : 1 );

                if (next == 1)
                    printUsage("Missing <error log> after -e");
                try {
                   // From here on, every error message, including later usage errors, goes to this
                   // file instead of standard error.
                   errors = new FileOutputStream(arg);
                }
                catch (IOException e) {
                       printUsage("The specified error log " + arg +
                                      " could not be opened for writing: " +
                                       e.getMessage());
                }
                break;

      case 'w': warnings = true;
                break;

      case 's': stylesheet = true;
                if (arg.length() > 2)
                    next = (arg = arg.substring(2)) == null ? 1 :
                                                             (isFlag(arg) ? 1 : 0);
                 else next = (++j < numargs && (!isFlag(arg = argv[j])) ? 0 : 1 );

                if (next == 1)
                   printUsage("Missing <stylesheet> after -s");
                xslinput = arg;
                break;

      case 'r':
               resultext = true;
               if (arg.length() > 2)
                   next = (arg = arg.substring(2)) == null ? 1 :
                                                             (isFlag(arg) ? 1 : 0);
                 else next = (++j < numargs && (!isFlag(arg = argv[j])) ? 0 : 1 );

               if (next == 1)
                  printUsage("Missing <result extension> after -r");
               extension = arg;
                break;

      case 'x': if (arg.length() > 2)
                   next = (arg = arg.substring(2)) == null ? 1 :
                                                             (isFlag(arg) ? 1 : 0);
                 else next = (++j < numargs && (!isFlag(arg = argv[j])) ? 0 : 1 );

                if (next == 1)
                   printUsage("Missing <source extension> after -x");

                omitExt = arg;
                matchExtension = true;
                break;

      case 'i': if (arg.length() > 2)
                   next = (arg = arg.substring(2)) == null ? 1 :
                                                             (isFlag(arg) ? 1 : 0);
                 else next = (++j < numargs && (!isFlag(arg = argv[j])) ? 0 : 1 );

                if (next == 1)
                    printUsage("Missing <source extension> after -i");

                inclExt = arg;
                matchExtension = true;
                break;

      case 'p': xmlpar = true;
                // next holds the position of the separator in each definition
                next = -1;
                if (arg.length() > 2) {
                    if (isFlag(arg = arg.substring(2)) || (next = arg.indexOf(sep)) == -1)
                        printUsage("Missing <param list> after -p");
                }
                else if (++j >= numargs || isFlag(arg = argv[j]) ||
                         (next = arg.indexOf(sep)) == -1)
                    printUsage("Missing <param list> after -p");

                // Each definition is split at its first separator: with the default '=', "-p a=1
                // b=2" yields names a, b and values 1, 2. Collection stops at a flag or at an
                // argument without the separator.
                do {
                     String temp2 = arg.substring(0,next);
                     String temp = arg.substring(next+1,arg.length());
                     if (temp2.length() == 0 || temp.length() == 0) {
                         printUsage("'" + arg+"'" + " is not a valid parameter definition");
                     }
                     paramNames.addElement(temp2);
                     paramValues.addElement(temp);
                }
                while (++j < numargs && (!isFlag(arg = argv[j])) &&
                       (next = arg.indexOf(sep)) != -1);
                // As with -l, j is stepped back so the outer loop's increment lands on the
                // argument that ended the list.
                j--;
                break;

      // printUsage with null only prints, so the explicit exit(0) is what ends the run after help.
      case 'h': printUsage(null);
                System.exit(0);
                break;

      default: printUsage("Unknown flag '-" + arg.charAt(1) + "'");

      }
    }

    // here, check for simple command-line option

    int numNonFlagArgs = numargs - j;

    // Without -d, -l, -s or -r, the command is "source stylesheet [result]", so exactly one XML
    // file is set up and numXMLDocs keeps its default of 1.
    if (!xmldir && !xmllist && !stylesheet && !resultext) {
            if (numNonFlagArgs != 2 && numNonFlagArgs != 3)
                printUsage("Number of arguments specified (" + numargs +
                        ")" + " is illegal");
            // the allowable format is "input xsl? output?"
            xmlfiles.addElement(argv[j]);
            xslinput = argv[j+1];
            if (numargs > j+2)
               output = argv[j+2];
    }
    // here, test for usual command-line options
    else {
        // In option mode, a source (-l or -d), a stylesheet (-s) and a result extension (-r) are
        // all required. Each failing check exits through printUsage.
        if (!xmllist && !xmldir)
           printUsage("One of -l or -d options must be specified");
        else if (!stylesheet)
           printUsage("-s option not specified");
        else if (!resultext)
           printUsage("-r option not specified");
        else if (matchExtension && (xmllist || (!xmldir)))
           printUsage("-i or -o option can not be specified here");
        else if ((inclExt != null) && (omitExt != null))
           printUsage("both -i and -o options specified");

        if (!xmllist) {
           File dir = new  File(basedir);
           if (!dir.isDirectory())
              printUsage(basedir + " is not a directory");

           showTask("Processing files in directory " + basedir);
           String[] dirlist = dir.list();
           String subtext = null;

           if (matchExtension) {
              // The exclude extension is checked before the include one. Having both ends the run
              // earlier, so only one of them is in effect.
              if (omitExt != null)
                  subtext = "." + omitExt;
              else
                  subtext = "." + inclExt;
           }

           String name;
           boolean val;
           int i =0;

           //here, start processing the filenames within the dir directory
           while (i < dirlist.length) {
              name = (String)dirlist[i];
              if (matchExtension) {
                  //skip names excluded by -x or not included by -i
                  val = name.endsWith(subtext);
                  // With -x bak, names ending ".bak" are skipped; with -i xml, only names ending
                  // ".xml" are kept.
                  if ((omitExt != null && val) || (inclExt != null && !val)) {
                     i++;
                     continue;
                  }
              }
              xmlfiles.addElement(name);
              i++;
            } //while - loop to handle -d flag

            if (xmlfiles.isEmpty())
               printUsage("No files in directory " +
                          basedir + " were selected for processing");
            numXMLDocs = xmlfiles.size();
        } //if - no -l option is specified

       // Option mode takes no positional arguments, so any leftover argument is an error.
       if (numNonFlagArgs != 0)
         printUsage("Number of arguments specified (" + numargs +
                            ")" + " is illegal");
      }
   }

   private boolean isFlag(String arg) {
       return (arg.charAt(0) == '-') ? true : false;
   }

   /**
    * With a message, the usage is written to the error stream and the process exits with status 1.
    * With null, it is printed to standard output and the method returns.
    */
   private void printUsage(String ermes) {

        String startMes = "";
        if (ermes != null)
            exitWithError(startMes+ "oraxsl: " + ermes + newline + usageMessage);
        else
            System.out.println(usageMessage);
   }

  /**
   * Writes through a new PrintWriter on errors, so a -e log file receives the message. The flush
   * is needed because exit follows right after.
   */
  private void exitWithError(String errMes) {
    PrintWriter ep = new PrintWriter(errors);
    ep.println(errMes);
    ep.flush();
    System.exit(1);
  }

  //private vars
  private boolean warnings = false;
  /**
   * Replaced by the -e log file; exitWithError and the parsers write here.
   */
  private OutputStream errors = System.err;
  private String xslinput;
  private String output;
  private boolean xmlpar = false;
  /**
   * Kept parallel with paramValues: index i of each belongs to the same -p definition.
   */
  private Vector paramNames = new Vector();
  private Vector paramValues = new Vector();

  private boolean xmllist = false;
  /**
   * Source files in processing order; a document's index here is also its builder and transformer
   * id and its slot in xmldocs.
   */
  private Vector xmlfiles = new Vector();

  private boolean xmldir = false;
  private String basedir = null;

  private boolean stylesheet = false;
  private boolean resultext = false;

  /**
   * Stays 1 for the positional form; -l and -d set it to the list size.
   */
  private int numXMLDocs = 1;
  private String extension;
  private int thrdNum = 1;

  private boolean serialize = false;
  /**
   * Assigned only in compile, so stillActive is meaningful only after compile has run.
   */
  private ResourceManager rm;

  private XMLDocument xsldoc = null;
  private URL xslURL = null;

  private boolean resdir = false;
  private String resultdir = null;

  private String omitExt = null;
  private String inclExt = null;
  private boolean matchExtension = false;

  private boolean debugFlag = false;
  /**
   * 0 when -m is not given, so the stylesheet's own version attribute decides.
   */
  private int version = 0;

  /**
   * Filled by domBuilderOver, one entry per document, as each parse finishes.
   */
  private XMLDocument[] xmldocs;
  private DOMBuilder tparser;
  private XSLTransformer processor;
  private XSLStylesheet xsl;

  private static final String newline = System.getProperty("line.separator");

  private static boolean verbose = false;
  private static long startTime;
  private static long endTime;

  private static final String usageMessage =
      "usage: oraxsl options* source? stylesheet? result?"   +  newline +
      "            -w                          Show warnings"          +  newline +
      "            -e <error log>              A file to write errors to"    +  newline +
      "            -l <xml file list>          List of files to transform"  +  newline +
      "            -d <directory>              Directory with files to " +
                                                                    "transform"      +  newline +
      "            -x <source extension>       Extensions to exclude "     +  newline +
      "            -i <source extension>       Extensions to include "     +  newline +
      "            -s <stylesheet>             Stylesheet to use"      +  newline +
      "            -r <result extension>       Extension to use for results" +  newline +
      "            -o <result directory>       Directory to place results" +  newline +
      "            -p <param list>             List of Params "     +  newline +
      "            -t <# of threads>           Number of threads to use" +  newline +
      "            -v                          Verbose mode"   +  newline +
      "            -debug                      Debug mode"   +  newline +
      "            -m <version #>              XSLT Version, 1 or 2" +  newline +
      "Please refer to the readme file for more" +
      " information on the above options";




}//oraxslDriver
