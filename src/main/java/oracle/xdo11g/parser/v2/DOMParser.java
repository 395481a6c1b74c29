package oracle.xdo11g.parser.v2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.sql.Blob;
import java.sql.Connection;
import java.util.Hashtable;

import oracle.xdo11g.comp.CXMLHandlerBase;
import oracle.xdo11g.comp.CXMLStream;
import oracle.xdo11g.scalable.PageManager;

import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML documents and builds a containment (tree) representation of them.
 * The resulting document is returned as an |XMLDocument| object by the
 * |getDocument()|
 * method.
 *  <p>
 *  Parse errors are reported to the error stream, which can be set with
 *  the |setErrorStream| methods.
 *  <p>
 *  When the partial DOM attribute is turned on, the document is built through a
 *  CXML handler and the returned |XMLDocument| reads its content from the CXML stream.
 */
public
class
DOMParser
extends
XMLParser
implements
XMLConstants
{
	/**
	 * The stream where error messages go. The value must be either a PrintWriter or an OutputStream.
	 * @see XMLParser#setAttribute(String, Object)
	 * @see XMLParser#getAttribute(String)
	 * @see #setErrorStream(OutputStream)
	 * @see #setErrorStream(OutputStream, String)
	 * @see #setErrorStream(PrintWriter)
	 */
	public
static
final
String
ERROR_STREAM
		=
		"oracle.xdo11g.parser.DOMParser.ErrorStream";

	/**
	 * This is the encoding for the stream specified with the |ERROR_STREAM| attribute. The value must be a |String|.
	 * @see XMLParser#setAttribute(String, Object)
	 * @see #ERROR_STREAM
	 * @see XMLParser#getAttribute(String)
	 * @see #setErrorStream(OutputStream, String)
	 */
	public
static
final
String
ERROR_ENCODING
		=
		"oracle.xdo11g.parser.DOMParser.ErrorEncoding"
		;

	/**
	 * This tells whether or not warnings should be shown. The value must be a |Boolean|.
	 * @see XMLParser#setAttribute(String, Object)
	 * @see XMLParser#getAttribute(String)
	 * @see #showWarnings(boolean)
	 */
	public
static
final
String
SHOW_WARNINGS
		=
		"oracle.xdo11g.parser.DOMParser.ShowWarning"
		;

	/**
	 * This sets the parser into debug mode. The value must be a |Boolean|.
	 * @see XMLParser#setAttribute(String, Object)
	 * @see #setDebugMode(boolean)
	 * @see XMLParser#getAttribute(String)
	 */
	public
static
final
String
DEBUG_MODE
		=
		"oracle.xdo11g.parser.DOMParser.DebugMode"
		;

	/**
	 * The node factory the parser uses to create nodes. The value must be a |NodeFactory|.
	 * @see XMLParser#setAttribute(String, Object)
	 * @see XMLParser#getAttribute(String)
	 * @see #setNodeFactory
	 */
	public
static
final
String
NODE_FACTORY
		=
		"oracle.xdo11g.parser.DOMParser.NodeFactory"
		;

	/**
	 * Turns the partial DOM support of the parser on or off.
	 * When it is on, the document is built through a CXML handler and
	 * |getDocument()|
	 * returns an
	 * |XMLDocument|
	 * reading from the CXML stream.
	 * <p>
	 * The value for this property must be a
	 * |Boolean|
	 * object.
	 * @see XMLParser#setAttribute(String, Object)
	 * @see #getDocument
	 */
	public
static
final
String
PARTIAL_DOM
		=
		"oracle.xdo11g.parser.DOMParser.PartialDOM";

	/**
	 * This property tells the DOM parser to build the document in a compact format.
	 * <p>
	 * The value for this property must be a
	 * |Boolean|
	 * object.
	 * @see XMLParser#setAttribute(String, Object)
	 * @see #getDocument
	 * @see XMLDocument
	 */
	public
static
final
String
COMPACT_DOC
		=
		"oracle.xdo11g.parser.DOMParser.CompactDoc";

	/**
	 * This property is used with the
	 * |PARTIAL_DOM|
	 * property and gives the sink the CXML result is written to:
	 * |Blob|,
	 * |File|,
	 * or an
	 * |OutputStream|.
	 * @see #PARTIAL_DOM
	 */
	public
static
final
String
CXML_RESULT
		=
		"oracle.xdo11g.parser.DOMParser.CXMLResult"
		;

	/**
	 * Turns the PSVI support of the document builders on or off. The value must be a |Boolean|.
	 */
	public
static
final
String
SCHEMA_PSVI
		=
		"oracle.xdo11g.parser.DOMParser.SchemaPSVI";

	/**
	 * The page manager given to the CXML stream.
	 * @see #PARTIAL_DOM
	 */
	public static final String PAGE_MANAGER =
		"oracle.xdo11g.parser.DOMParser.PageManager";

	
/**
 * One builder serves the whole parser; it receives the content, lexical and declaration events
 * wired in the constructor, and gives back the tree in non-partial mode.
 */
DocumentBuilder
hndl
		=
		new
DocumentBuilder
()
		;

	/**
	 * Null until PARTIAL_DOM is first set to true; after that it is kept and reused, also while
	 * partial mode is off.
	 */
	CXMLHandlerBase
chndl
	;
	/**
	 * Created together with chndl, so it is also null until PARTIAL_DOM has been turned on once.
	 * CXML_RESULT and getDocument in partial mode act on it.
	 */
	CXMLStream
cxmlStream
	;
	/**
	 * Kept here so that a stream created later by PARTIAL_DOM still receives a page manager set
	 * earlier.
	 */
	PageManager
pageMgr
	;
	/**
	 * True only while chndl sits in front of hndl. The content handler swaps depend on it, so each
	 * on/off transition swaps exactly once.
	 */
	boolean
partial
	;
	String
accessMode
	;// access mode of partial DOM documents

	/**
	 * Resets both the base parser and the builder, so no tree or state from a previous parse
	 * survives.
	 */
	public
void reset
() {
		super
		.
		reset
		();
		hndl
		.
		reset
		();

	}

	void init() throws SAXException, IOException {
		super.init();
		hndl.init();

	}

	/** Creates a DOM parser.
	 */
	public DOMParser ()
	{
		// The builder keeps a reference back to this parser.
		hndl.xmlParser = this;
		parser
		.
		cntHandler
		=
		hndl
		;// builds a DOM containment XMLDocument tree in memory
		// lexHandler direction
		parser
		.
		lexHandler
		=
		hndl
		;// handles comments and CDATA sections
		parser
		.
		declHandler
		=
		hndl
		;// handles entity and element declarations, etc.

		// EntityResolver, DTDHandler
		HandlerBase
dh
		=
		new HandlerBase ();
// A plain SAX HandlerBase serves as both entity resolver and DTD handler, giving default behaviour
// until the caller replaces them.
parser
		.
		entResolver
		=
		dh
		;
parser
		.
		dtdHandler
		=
		dh
		;
parser
		.
		err
		=
		new XMLError ();
// Parser and builder share one XMLError, so error stream, encoding and warning settings apply to
// messages from both.
hndl
		.
		err
	=
	parser
		.
		err
		;

		// default accessMode
		accessMode
		=
		"oracle.xdo11g.parser.XMLDocument.UPDATEABLE"
		;

	}

	/**
	 * Gets the XML document built by this parser.
	 * In partial DOM mode the document reads from the CXML stream.
	 * @return The XML Document.
	 */
	public
XMLDocument
getDocument
()
	{
		// In non-partial mode the tree built in memory by the builder is returned as it is.
		if(
		!
		partial
			)
			return
		hndl
		.
		getDocument
		();

		// Partial DOM
		cxmlStream
		.
		reset
		();
		// In partial mode every call returns a new XMLDocument over the stream's infoset reader,
		// after the stream has been reset. cxmlStream is non-null here because partial becomes
		// true only after it is created.
		XMLDocument
doc
		=
		new XMLDocument();
		// Uses the access mode accepted by ACCESS_MODE, or UPDATEABLE if none was accepted.
		doc
		.
		setScalable
		(
		accessMode
		)
		;
		doc
		.
		setInfosetReader
		(
		cxmlStream
		.
		getInfosetReader
		()
		)
		;
		return
		doc
		;

	}

	/**
	 * Sets the error stream for all messages.
	 * @param p A non-null
	 * |PrintWriter|
	 * object to use as the error stream.
	 * @exception IOException if the error stream can not be set.
	 */
	public
final
void setErrorStream
(
		PrintWriter
p
		)
			throws IOException
	{
		// Writes to the shared XMLError, so the builder's messages also go here.
		parser.err.setErrorStream(p);

	}

	/**
	 * Sets the error stream for Error messages to be written to.
	 * @param os A non-null
	 * |OutputStream|
	 * object to set as the error stream.
	 * @exception IOException if the error stream can not be set.
	 * @see #setErrorStream(OutputStream,String)
	 */
	public
final
void setErrorStream
(
		OutputStream
os
		)
			throws IOException
	{
		parser.err.setErrorStream(os);

	}

	/**
	 * Sets the error stream for Error messages to be written to in a specific character encoding.
	 * @param os A non-null
	 * |OutputStream|
	 * object to set as the error stream.
	 * @param encoding A non-null
	 * |String|
	 * which specifies the character encoding for the
	 * |OutputStream|.
	 * @exception IOException if the
	 * |XMLError|
	 * encoding type is unknown.
	 * @see #setErrorStream(OutputStream)
	 */
	public
final
void setErrorStream
(
		OutputStream
os
,
		String
encoding
		)
			throws IOException
	{
		parser.err.setErrorStream(os, encoding);
	}

	/**
	 * Sets the node factory for all node creation. The parameter must be an implementation of the
	 * |NodeFactory|
	 * creation interface.
	 * @exception XMLParseException Thrown if the node factory can not be set.
	 */
	public
void setNodeFactory
(
		NodeFactory
factory
		)
			throws XMLParseException
	{
		hndl.setNodeFactory(factory);
	}

	/**
	 * Gets the document type declaration object from the parser for further extration of DTD declarations.
	 * @return The
	 * |DTD|
	 * object for the XML document root element.
	 */
	public
DTD getDoctype
()
	{
		return hndl.dtd;
	}

	/**
	 * Turns on warning messages.
	 * @param flag
	 * |true|
	 * to turn on warning messages.
	 */
	public
void showWarnings
(
		boolean
flag
		)
	{
		parser.err.showWarnings(flag);

	}

	/**
	 * Turns on support for CDATA sections in the XML document.
	 * @param flag
	 * |true|
	 * to support CDATA sections.
	 */
	public
void retainCDATASection
(
		boolean
flag
		)
	{
		// Only true is forwarded to an existing CXML handler; false leaves that handler's setting
		// as it was. A handler created later copies hndl.retainCDATA.
		hndl.retainCDATASection(flag);
		// also tell the partial DOM handler
		if(
		flag
	&&
		chndl
!=null
		)
		chndl
		.setProperty(
		"oracle.xdo11g.parser.XMLParser.ParserCData"
	,
		Boolean
		.
		TRUE
		)
			;

	}

	/**
	 * Set the debug mode for the content handler.
	 * @param flag
	 * |true|
	 * to turn debug mode on.
	 */
	public
void setDebugMode
(
		boolean
flag
		)
	{
		hndl.setDebugMode(flag);

	}

	public
final
void parseDTD
(
		InputSource
input
,
		String
rootName
		)
			throws XMLParseException, SAXException, IOException
	{
		// Validation mode 2 applies only while the DTD is read. finally puts back validating_mode
		// and closes the reader on every exit.
		try
		{
			// we turn on the DTD validation code
		setValidationMode(2);
			parser
			.
			init
			()
			;
			// A fresh reader in mode 2 over the parser's DTD, error handler and entity resolver.
			// externalDTD marks the input as an external subset, not a full document.
			parser
			.
			reader
		=
		new XMLReader(
			parser
			.
			dtd
		,
			parser
			.
			err
		,
			parser
			.
			entResolver
		,
		2
			)
			;
		parser
		.
		reader
		.
		externalDTD
		=
		true
		;
		parser
		.
		reader
		.
		pushXMLReader
		(
		input
		)
			;
			parser
			.
			parseDTD
		(
		rootName
		)
			;

	}
	finally
		{
			// close parser
		parser
		.
		reader
		.
		close
			()
			;
			// reset mode		
		setValidationMode
	(
		validating_mode
		)
			;
	}

	}

	public
final
void parseDTD
(
		String
systemID
,
		String
rootName
		)
			throws XMLParseException, SAXException, IOException
	{
		try
		{
			// we turn on the DTD validation code
		setValidationMode(2);
			InputSource
input
		=
		new InputSource(systemID)
			;
			parser
			.
			init
			()
			;
			parser
			.
			reader
		=
		new XMLReader(
			parser
			.
			dtd
		,
			parser
			.
			err
		,
			parser
			.
			entResolver
		,
		2
			)
			;
		parser
		.
		reader
		.
		externalDTD
		=
		true
		;
		parser
		.
		reader
		.
		pushXMLReader
		(
		input
		)
			;
			parser
			.
			parseDTD
		(
		rootName
		)
			;

	}
	finally
		{
			// close parser
		parser
		.
		reader
		.
		close
			()
			;
			// reset mode		
		setValidationMode
	(
		validating_mode
		)
			;
	}

	}

	public
final
void parseDTD
(
		URL
url
,
		String
rootName
		)
			throws XMLParseException, SAXException, IOException
	{
		try
		{
			// we turn on the DTD validation code
		setValidationMode(2);
			parser
			.
			init
			()
			;
			parser
			.
			reader
		=
		new XMLReader(
			parser
			.
			dtd
		,
			parser
			.
			err
		,
			parser
			.
			entResolver
		,
		2
			)
			;
		parser
		.
		reader
		.
		externalDTD
		=
		true
		;
		// The URL's string form is passed as the system id.
		parser
		.
		reader
		.
		pushXMLReader
		(
			url
		,
			url
			.
			toString
			()
		,
	null
			)
			;
			parser
			.
			parseDTD
		(
		rootName
		)
			;

	}
	finally
		{
			// close parser
		parser
		.
		reader
		.
		close
			()
			;
			// reset mode		
		setValidationMode
	(
		validating_mode
		)
			;
	}

	}

	public
final
void parseDTD
(
		InputStream
stream
,
		String
rootName
		)
			throws XMLParseException, SAXException, IOException
	{
		try
		{
			// we turn on the DTD validation code
		setValidationMode(2);
			parser
			.
			init
			()
			;
			parser
			.
			reader
		=
		new XMLReader(
			parser
			.
			dtd
		,
			parser
			.
			err
		,
			parser
			.
			entResolver
		,
		2
			)
			;
		parser
		.
		reader
		.
		externalDTD
		=
		true
		;
		// No system id or public id is passed for a raw stream.
		parser
		.
		reader
		.
		pushXMLReader
		(
		stream
		,
	null
		,
	null
		)
			;
			parser
			.
			parseDTD
		(
		rootName
		)
			;

	}
	finally
		{
			// close parser
		parser
		.
		reader
		.
		close
			()
			;
			// reset mode		
		setValidationMode
	(
		validating_mode
		)
			;
	}

	}

	public
final
void parseDTD
(
		Reader
reader
,
		String
rootName
		)
			throws XMLParseException, SAXException, IOException
	{
		try
		{
			// we turn on the DTD validation code
		setValidationMode(2);
			parser
			.
			init
			()
			;
			parser
			.
			reader
		=
		new XMLReader(
			parser
			.
			dtd
		,
			parser
			.
			err
		,
			parser
			.
			entResolver
		,
		2
			)
			;
		parser
		.
		reader
		.
		externalDTD
		=
		true
		;
		parser
		.
		reader
		.
		pushXMLReader
		(
	reader
		,
	null
		,
	null
		)
			;
			parser
			.
			parseDTD
		(
		rootName
		)
			;

	}
	finally
		{
			// close parser
		parser
		.
		reader
		.
		close
			()
			;
			// reset mode		
		setValidationMode
	(
		validating_mode
		)
			;
	}

	}

	/**
	 * Sets the value of an attribute. Supported attributes:
	 * <ul>
	 * <li>
	 * |ERROR_STREAM|  : the stream to output errors to.  The value here must be either an
	 * |OutputStream|
	 * or a
	 * |PrintWriter|.</li>
	 * <li>
	 * |ERROR_ENCODING|  : a
	 * |String|
	 * describing the encoding to use for this stream.</li>
	 * <li>
	 * |SHOW_WARNINGS|  : tells whether or not warnings should be shown.</li>
	 * <li>
	 * |DEBUG_MODE|  : turns debug mode on or off.</li>
	 * <li>
	 * |NODE_FACTORY|  : sets a node factory to be used by the parser.</li>
	 * <li>
	 * Connection  : assigns a database connection object to the document builder.</li>
	 * <li>
	 * Kind  : either THICK or THIN, the representation of the stored nodes.</li>
	 * <li>
	 * |PARTIAL_DOM|, |COMPACT_DOC|, |CXML_RESULT|, |PAGE_MANAGER|, |SCHEMA_PSVI| and the access mode.</li>
	 * </ul>
	 * Other attributes are passed on to |XMLParser|.
	 * @param key A non-null
	 * |String|
	 * that represents an attribute.
	 * @param value A non-null
	 * |Object|
	 * representing a value to be bound to the attribute.
	 * @exception IllegalArgumentException If the value object is incompatible with the attribute.
	 * @see XMLParser#setAttribute
	 * @see #setNodeFactory
	 * @see #getDocument
	 */
	public
void setAttribute
	(
		String
key
,
		Object
value
	)
		throws IllegalArgumentException
	{
	// Interning lets every key below be compared with == against the constants and literals, which
	// Java interns.
	key
=
key
		.
		intern
		()
		;
		// A value of any type other than OutputStream or PrintWriter, or an IOException, ends in
		// IllegalArgumentException.
		if(
	key
		==
		ERROR_STREAM
	)
		{

			try
			{
		if(
		value
		instanceof
		OutputStream
				)
				{
				// A previously stored ERROR_ENCODING applies to the new stream. Encoding then
				// stream, or stream then encoding (the next branch), both end with the stream
				// using that encoding.
				String
encoding
				=
		(
		String
		)
		getAttribute
		(
		ERROR_ENCODING
		)
		;
				if(
		encoding
		==
	null
					)
					parser
					.
					err
					.
					setErrorStream
		(
		(
		OutputStream
		)
		value
		)
					;
				else
					parser
					.
					err
					.
					setErrorStream
	(
		(
		OutputStream
		)
		value
	,
		encoding
	)
		;
				}
			else
		if(
		value
		instanceof
		PrintWriter
				)
					parser
					.
					err
					.
					setErrorStream
		(
		(
		PrintWriter
		)
		value
		)
					;
				else
					throw
		new
		IllegalArgumentException
	()
		;
			}
		catch
		(
		IOException
		e
		)
			{
				throw
		new
		IllegalArgumentException
	()
		;
			}

		}
	else
		if(
	key
		==
		ERROR_ENCODING
	&& value instanceof String
	)
		{

				try
				{
					Object
err
				=
		getAttribute
		(
		ERROR_STREAM
		)
				;
					// Only an OutputStream is re-wrapped with the new encoding; a PrintWriter
					// stream is left as is.
					if(
		err
		!=
	null
		&&
		err
		instanceof
		OutputStream
					)
						parser
						.
						err
						.
						setErrorStream
		(
		(
		OutputStream
		)
		err
	,
		(
		String
		)
		value
	)
		;
				}
			catch
		(
		IOException
		e
		)
				{
					throw
		new
		IllegalArgumentException
	()
		;
				}

		}
	else
		if(
	key
		==
		SHOW_WARNINGS
	&& value instanceof Boolean
	)
		{
			parser
			.
			err
			.
			showWarnings
		(
		(
		Boolean
		)
		value
		)
			;

		}
	else
		if(
	key
		==
		DEBUG_MODE
	&& value instanceof Boolean
	)
		{
			hndl
			.
			setDebugMode
		(
		(
		Boolean
		)
		value
		)
			;

		}
	else
		if(
	key
		==
		NODE_FACTORY
	&& value instanceof NodeFactory
	)
		{

				hndl
				.
				setNodeFactory
			(
	(
		NodeFactory
		)
		value
	)
		;

		}
else
		if(
	key
		==
		"oracle.xdo11g.parser.XMLDocument.Connection"
	&& value instanceof Connection
	)
		{
		hndl
		.
		conn
		=
	(
		Connection
		)
		value
		;

		}
else
		if(
	key
		==
		"oracle.xdo11g.parser.XMLDocument.Kind"
	&& value instanceof String
	)
		{
		// Compared with equals, so non-interned strings are accepted; anything but THICK or THIN
		// is rejected.
		if(
		!(
		value
		.
		equals
		(
		"oracle.xdo11g.parser.XMLDocument.THICK"
		)
				||
		value
		.
		equals
		(
		"oracle.xdo11g.parser.XMLDocument.THIN"
		)
		)
				)
					// only THICK or THIN are accepted
	throw
		new
		IllegalArgumentException
	()
		;
			hndl
			.
			kind
		=
	(
		String
		)
		value.toString().intern()
		;

		}
	else
		if(
	key
		==
		PARTIAL_DOM
	&& value instanceof Boolean
	)
		{
		// For this key and the others with an instanceof test, a value of the wrong type does not
		// match here. It goes on to XMLParser.setAttribute and is not stored in this class.
		if(
	(
		Boolean
		)
		value
		)
				// turning on
				{
				// Handler settings are copied only when the handler is created: the parser, CDATA,
				// PSVI and schema validator. Later CDATA and PSVI changes are forwarded by their
				// own methods.
				if(
		chndl
		==
	null
					)
					{
						cxmlStream
		=
		new
		CXMLStream
	()
		;
						// let's check if we have a pageMgr to set
		if(
		pageMgr
		!=
	null
					)
		cxmlStream
		.
		setPageManager
		(
		pageMgr
		)
			;
		// a CXML_RESULT set before the stream existed is applied now
		if (attributes != null && attributes.get(CXML_RESULT) != null)
			setAttribute(CXML_RESULT, attributes.get(CXML_RESULT));
						chndl
		=
		new
		CXMLHandlerBase
	(
		cxmlStream
		)
			;
		chndl.setProperty("oracle.xdo11g.parser.DOMParser.Parser", this);
						
						// turn on CDATA support if so
				if(
		hndl
		.
		retainCDATA
						)
		chndl
		.
		setProperty
			(
		"oracle.xdo11g.parser.XMLParser.ParserCData"
	,
		Boolean
		.
		TRUE
		)
			;

 	
						// turn on PSVI if so
		chndl
		.
		setPSVI
	(
		hndl
		.
		psvi
		)
			;
						// turn on Schema validation if need be
		if(
		xsdValidatorSet
		==
	true
					)
					{
		chndl
		.
		setXSDValidator
	(
		getSchemaValidator
		()
		)
			;

	}
						}
	
	// Runs only on a false-to-true transition, so setting true twice does not insert chndl twice.
	if(
	!
	partial
				)
					// we must NOT forget to let DOM know that we will
					// be working thru CXML handler to build DOM tree and get it.
		setContentHandler
			(
	chndl
	,
		hndl
	)
		;
	// The lexical handler is reassigned on every call, also when partial was already true.
	parser
		.
		lexHandler
		=
	chndl
		;
	partial
	=
	true
	;
				}

			else
				{
	// Swaps back only if partial mode was on, so false on a parser that is not partial changes
	// only the lexical handler.
	if(
	partial
	)
					setContentHandler(hndl,chndl);
			
	parser
		.
		lexHandler
		=
	hndl
		;
	// Set PARTIAL_DOM before ACCESS_MODE. The access mode is accepted only while partial is true
	// and must be UPDATEABLE, READ_ONLY or FORWARD_READ; otherwise accessMode stays unchanged
	// without any error.
	partial
	=
	false
	;

						
				}

	}
else
		if(
	key
		==
		"oracle.xdo11g.parser.XMLDocument.ACCESS_MODE"
	&& value instanceof String
	)
		{
				// only applies in partial DOM mode
			if(
		partial
		&&
	(
	(
		(
		String
		)
		value
		)
		.
		equals
		(
		"oracle.xdo11g.parser.XMLDocument.UPDATEABLE"
		)
		||
	(
		(
			String
		)
		value
		)
		.
		equals
	(
		"oracle.xdo11g.parser.XMLDocument.READ_ONLY"
			)
		||
	(
		(
			String
		)
		value
		)
		.
		equals
	(
		"oracle.xdo11g.parser.XMLDocument.FORWARD_READ"
			)
		)
			)
		accessMode
		=
	(
		String
		)
		value
		;

	}
else
		if(
	key
		==
	// use this property to output document as based on a
	// Compact structure
		COMPACT_DOC
	&& value instanceof Boolean
	)
		{
		hndl
		.
		setCompactDoc
		(
	(
		Boolean
		)
		value
		)
		;

		}
	else
		if(
	key
		==
	// use this to get CXML result when partial_dom set.
		CXML_RESULT
	)
		{

			// With no cxmlStream yet, the value is stored below and PARTIAL_DOM applies it when it
			// makes the stream. A sink that cannot be set is an IllegalArgumentException. Values
			// other than Blob, File or OutputStream are ignored.
			try
			{
		if(
		value
		instanceof
		Blob
		)
				{
	cxmlStream
		.
		setBlob
		(
	(
		Blob
		)
		value
		)
		;
	}
			else
		if(
		value
		instanceof
		File
		)
	cxmlStream
		.
		setFile
		(
	(
		File
		)
		value
		)
		;
			else
		if(
		value
		instanceof
		OutputStream
		)
	cxmlStream
		.
		setOutputStream
		(
	(
		OutputStream
		)
		value
		)
		;
			}
		catch
		(
		Exception
		e
		)
			{
				if (cxmlStream != null)
					throw new IllegalArgumentException(e);
			}

	}
else
		if(
	key
		==
	PAGE_MANAGER
	&& value instanceof PageManager
	)
	{
// Stored even when no stream exists yet; PARTIAL_DOM passes it on when it creates the stream.
pageMgr
		=
	(
		PageManager
		)
		value
		;
				if(
		cxmlStream
		!=
	null
		)
		cxmlStream
		.
		setPageManager
		(
		pageMgr
		)
;
	}
	else
		if(
	key
		==
	SCHEMA_PSVI
	&& value instanceof Boolean
	)
		{
		// Given to the builder always, and to the CXML handler only if one exists.
		hndl
		.
		setPSVI
	(
	(
	Boolean
		)
		value
	)
;
		if(
		chndl
		!=
	null
								)
	chndl
		.
		setPSVI
	(
	(
	Boolean
		)
		value
	)
;
		}
else
	{
	// Keys not handled here are left to XMLParser and are not stored in the local map.
	super
	.
	setAttribute
	(
	key
,
	value
	)
		;
	return
	;
	}

	// keep the attribute
		if(
	attributes
		==
	null
	)
	attributes
		=
	new
	Hashtable
	(
	5
	)
		;
		// Every key handled above is stored, even if it had no effect (for example a rejected
		// access mode).
		attributes
		.
		put
	(
	key
,
	value
	)
		;

	}

	/**
	 * Gets the value of an attribute from a key name.
	 * @param key A non-null
	 * |String|
	 * representing an attribute.
	 * @return Returns an
	 * |Object|
	 * value bound to the attribute, or null if no attribute was set.
	 * For a list of supported attributes, see the
	 * |setAttribute()|
	 * method that assigns values to attributes.
	 * @exception IllegalArgumentException If there is no attribute by the give key name.
	 * @see #setAttribute(String,Object)
	 */
	public
Object getAttribute
(
		String
key
		)
			throws IllegalArgumentException
	{
		// Until some attribute has been set through this class, every key returns null, including
		// keys XMLParser would answer.
		if(
	attributes
		==
	null
		)
			return
	null
		;

	key
	=
	key
		.
		intern
		()
		;
		// Only these five keys are read from the local map; PARTIAL_DOM, CXML_RESULT and the other
		// keys are looked up in XMLParser.
		if(
	key
		==
		ERROR_STREAM
	||
	key
		==
		ERROR_ENCODING
	||
	key
		==
		SHOW_WARNINGS
	||
	key
		==
		DEBUG_MODE
	||
	key
		==
		NODE_FACTORY
	)
			return
	attributes
		.
		get
	(
	key
	)
		;
	else
			return
	super
	.
	getAttribute
	(
	key
	)
		;

	}
}
