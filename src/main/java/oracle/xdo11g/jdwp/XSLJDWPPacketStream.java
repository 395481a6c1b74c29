package oracle.xdo11g.jdwp;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads and writes JDWP data types on a packet.  ThreadID and all numerical
 * identifiers (ClassID,MethodID,ReferenceID,etc.) are supported, as are the primitive types.
 * 
 * The big endian conversions are based on a simple algorithm using byte buffers and bitwise operators.
 * 
 * @see XSLJDWPPacket
 */
class XSLJDWPPacketStream implements XSLJDWPConstants
{
	// Attributes --------------------------------------------------------------------------------------------------------

	private XSLJDWPPacket pkt;				/**
																	 * The packet which this stream is attached to.  For input streams, the values are read from
																	 * the packet directly. 
																	 */

	private int inCursor = 0;				/**
																	 * The index for the next byte to read from for an input stream.
																	 */

	private ByteArrayOutputStream dataStream;  	/**
																				 * Used as a temporary buffer to store written data until the output stream is closed.
																				 */

	// Constructors ------------------------------------------------------------------------------------------------------

	XSLJDWPPacketStream(XSLJDWPPacket pkt)
	{
		// One stream serves both directions on the same packet. Reads come straight from pkt.data
		// starting at offset 0, while writes collect in dataStream and reach the packet only on
		// close().
		dataStream = new ByteArrayOutputStream();
		this.pkt = pkt;
	}

	// Object Methods / Relationships ------------------------------------------------------------------------------------
	// Method name: packet()
	// param: None
	// return: the packet associated with this stream.

	  XSLJDWPPacket packet()
	{
		return pkt;
	}
	// Method name: setVMDeath()
	// param: None
	// return: void
	// functionality: sets the VM death flag of the packet associated with this stream.

	void setVMDeath()
	{
		pkt.setVMDeath();
	}
	// Method name: isObjectTag(byte)
	// param: tag, a JDWP type tag
	// return: boolean, true if the tag denotes an object type
	// functionality: checks if a type of value is an object according to
	// JDWP specs

	static boolean isObjectTag(byte tag)
	{
		// These are the JDWP tags whose values are object references; writeArrayRegion uses this
		// test to decide whether each element is sent with its own tag byte.
		return tag == 'L'
				|| tag == '['
				|| tag == 's'
				|| tag == 't'
				|| tag == 'g'
				|| tag == 'l'
				|| tag == 'c';
	}
	// Method name: readArrayID()
	// param: None
	// return: int, the value read from the buffer
	// functionality: reads an array ID from the input data buffer according to the JDWP specs.
	// In JDWP, array IDs and object IDs have the same data transmission structure.  

	int readArrayID() 
	{
		return readObjectID();
	}
	// Method name: readBoolean()
	// param: None
	// return: boolean, the value read from the buffer
	// functionality: Reads a boolean type from the input data buffer according to JDWP specs.

	  boolean readBoolean() 
	{
		// Any nonzero byte counts as true, not only 1.
		return (readByte() != 0);
	}
	// Method name: readByte()
	// param: None
	// return: byte(data of length 1 byte), the value read from the buffer
	// functionality: Reads a byte type from the input data buffer according to JDWP specs.

	  byte readByte() 
	{
		// There is no bounds check: reading past the end of pkt.data throws
		// ArrayIndexOutOfBoundsException, and the cursor is then left unchanged.
		byte bite = pkt.data[inCursor];
		inCursor++;
		return bite;
	}
	// Method name: readChar()
	// param: None
	// return: char, the value read from the buffer
	// functionality: reads a 2-byte Unicode character value from the next 2 bytes in the input 
	// data buffer.  Uses big endian conversion.

	  char readChar() 
	{
		int i1, i2;
		// Masking with 0xFF stops sign extension, so a byte 0x80 contributes 128 rather than -128;
		// bytes 00 41 give 'A'.
		i1 = pkt.data[inCursor++] & 0xFF;
		i2 = pkt.data[inCursor++] & 0xFF;
		return (char) ((i1 << 8) + i2);
	}
	// Method name: readClassID()
	// param: None
	// return: int, the Java classID read from the input data buffer
	// functionality: In JDWP, classIDs are transmitted as 4-byte integers, so readClassID 
	// just calls readInt 

	int readClassID() 
	{
		return readInt();
	}
	// Method name: readDouble()
	// param: None
	// return: double, the value read from the input data buffer
	// functionality: reads a double value from the next 8 bytes of the input data buffer
	// uses the longBitsToDouble method of java.lang.Double to finish conversion.

	  double readDouble() 
	{
		return Double.longBitsToDouble(readLong());
	}
	// Method name: readFieldID()
	// param: None
	// return: int, the value read from the input data buffer
	// functionality: reads a field identifier according to the JDWP specs.  A FieldID is
	// implemented as a simple integer, so we call readInt here.  

	int readFieldID() 
	{
		return readInt();
	}
	// Method name: readFrameID()
	// param: None
	// return: int, the value read from the input data buffer
	// functionality: reads a frame identifier according to the JDWP specs.  A FrameID is
	// implemented as a simple integer, so we call readInt here.  

	int readFrameID() 
	{
		return readInt();
	}
	// Method name: readInt()
	// param: None
	// return: int, the value read from the input data buffer
	// functionality: reads a 32-bit integer from the next four bytes in the input buffer.
	// readInt() uses big endian conversion of data.

	int readInt() 
	{
		int i1, i2, i3, i4;
		// Big endian: bytes 00 00 01 02 give 258. A first byte of 0x80 or more sets the sign bit,
		// so FF FF FF FE gives -2.
		i1 = pkt.data[inCursor++] & 0xFF;
		i2 = pkt.data[inCursor++] & 0xFF;
		i3 = pkt.data[inCursor++] & 0xFF;
		i4 = pkt.data[inCursor++] & 0xFF;
		return ((i1 << 24) + (i2 << 16) + (i3 << 8) + i4);
	}
	// Method name: readLocation()
	// param: None
	// return: XSLJDWPLocation, a new instance of XSLJDWPLocation representing the Location
	//				contained in the inputStream, or null if its class ID is zero.
	// functionality: reads a Location type.

	XSLJDWPLocation readLocation() throws XSLJDWPException
	{
		// All four parts are read even when the class ID is zero, so the cursor always moves past
		// the full 17 bytes (1 + 4 + 4 + 8) of the location.
		byte tag = readByte();
		int classID = readObjectID();
		int methodID = readMethodID();
		long index = readLong();
		if (classID == 0)
			return null;
		return new XSLJDWPLocation(tag, classID, methodID, index);
	}
	// Method name: readLong()
	// param: None
	// return: long, the value read from the buffer
	// functionality: reads a long integer from the next eight bytes in the input data buffer.
	// readLong() uses big endian conversion of the data.

	  long readLong() 
	{
		// The parts are longs so that shifts of 32 and above keep their bits. As ints, i1 << 56
		// would shift by only 56 mod 32 = 24.
		long i1, i2, i3, i4, i5, i6, i7, i8;
		i1 = pkt.data[inCursor++] & 0xFF;
		i2 = pkt.data[inCursor++] & 0xFF;
		i3 = pkt.data[inCursor++] & 0xFF;
		i4 = pkt.data[inCursor++] & 0xFF;
		i5 = pkt.data[inCursor++] & 0xFF;
		i6 = pkt.data[inCursor++] & 0xFF;
		i7 = pkt.data[inCursor++] & 0xFF;
    i8 = pkt.data[inCursor++] & 0xFF;
		return ((i1 << 56) + (i2 << 48) + (i3 << 40) + (i4 << 32) 
			+ (i5 << 24) + (i6 << 16) + (i7 << 8) + i8);
	}
	// Method name: readMethodID()
	// param: None
	// return: int, the value read from the buffer
	// functionality: reads a method identifier.  MethodID's maintain same data form as integers
	// in JDWP.  So readMethodID calls readInt().

	int readMethodID() 
	{
		return readInt();
	}
	// Method name: readObjectID()
	// param: None
	// return: int, the value read from the buffer
	// functionality: reads an 4 byte object identifier.  Only ObjectId length of 4 is supported.

	int readObjectID() 
	{
		// support IDsizeof() == 4 only 
		return readInt();
	}
	// Method name: readReferenceType()
	// param: None
	// return: int, the value read from the input buffer
	// functionality: reads a 4-byte number which represents a valid Java class ID.

	int readReferenceType() 
	{
		return readObjectID();
	}
	// Method name: readShort()
	// param: None
	// return: short, the value read from the buffer
	// functionality: reads a 2-byte short integer from the next 2 bytes in the input data buffer.
	// readShort() uses big endian conversion of the 2 characters.

	  short readShort() 
	{
		int i1 = pkt.data[inCursor++] & 0xFF;
		int i2 = pkt.data[inCursor++] & 0xFF;
		// The cast keeps the sign: bytes FF FE give 65534, which becomes -2.
		return (short) ((i1 << 8) + i2);
	}
	// Method name: readString()
	// param: None
	// return: String, the String value read from the input buffer
	// functionality: reads a String from the data buffer.  LengthOfRemainingData (an integer),
	// indicates the number of bytes to read.  These bytes are converted into a String instance
	// which is returned.  The cursor is advanced past the bytes even if the conversion fails.

	  String readString() throws XSLJDWPException
	{
		String str;
		// The length counts bytes, not characters, so a multi-byte UTF-8 character uses more than
		// one of them.
		int len = readInt();
		try
		{
			// A negative length, or one running past the end of pkt.data, makes the String
			// constructor throw IndexOutOfBoundsException; that exception is not turned into an
			// XSLJDWPException.
			str = new String(pkt.data, inCursor, len, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			throw new XSLJDWPException(e, (short) 113);
		}
		finally
		{
			inCursor += len;
		}

		return str;
	}
	// Method name: readThreadID()
	// param: None
	// return: int, Java thread ID read from the input data buffer
	// functionality: reads a ThreadID from the input buffer as transmitted according to the JDWP
	// protocol.  ThreadId and ObjectId have same structure so readThreadID just calls readObjectID()

	int readThreadID() 
	{
		return readObjectID();
	}
	// Method name: close()
	// param: None
	// return: void
	// functionality: closes the output stream by putting all of the bytes in the temporary byte
	// array stream dataStream into the packet data.

	void close() 
	{
		// This replaces the packet data with everything written so far, so call it after the last
		// write. A stream used only for reading must not be closed, because its empty buffer would
		// replace the received data.
		pkt.data = dataStream.toByteArray();
	}
	// Method name: writeArrayRegion(byte,JDWPPacketValue[])
	// param: byte tag, a tag value side by side with an array of arbitrary valued objects of
	// the same type.
	// return: void
	// functionality: writes an array region on to the output data stream according to
	// JDWP specs.

	  void writeArrayRegion(byte tag, XSLJDWPPacketValue vals[]) throws XSLJDWPException
	{
		writeByte(tag);
		// Each element is judged by its own getType(), not by the region tag. Object elements
		// carry their own tag byte; primitive ones are raw values.
		writeInt(vals.length);
		for (int i = 0; i < vals.length; i++)
		{
			XSLJDWPPacketValue packetValue = vals[i];
			if (XSLJDWPPacketStream.isObjectTag(packetValue.getType()))
			{
				writeValue(packetValue);
			} 
			else
			{
				writeUntaggedValue(packetValue);
			}
		}
	}
	// Method name: writeBoolean(boolean)
	// param: flag, a boolean
	// return: void
	// functionality: writes a boolean in the form of a byte to the data stream according to
	// JDWP (1 or 0).

	  void writeBoolean(boolean flag) 
	{
		if (flag)
			dataStream.write((byte) 1);
		else
			dataStream.write((byte) 0);
	}
	// Method name: writeByte(byte)
	// param: bite, a byte          
	// return: void
	// functionality: writes a byte in the form of a byte to the data stream   

	  void writeByte(byte bite) 
	{

		dataStream.write(bite);
	}
	// Method name: writeByteArray(byte[])
	// param: byteArray, a byte[] that is to be written out.
	// return: void
	// functionality: writes an array of bytes on to the data stream.

	  void writeByteArray(byte byteArray[]) 
	{
		// Raw bytes with no length prefix; writeString writes its own length before calling this.
		dataStream.write(byteArray, 0, byteArray.length);
	}
	// Method name: writeChar(char)
	// param: c, a character (with 2 byte unicode character value).
	// return: void
	// functionality: writes a char onto the data stream in big endian form according to JDWP.

	  void writeChar(char c) 
	{
		// High byte first, matching readChar: 'A' (0x0041) goes out as 00 41.
		dataStream.write((byte) ((c >>> 8) & 0xFF));
		dataStream.write((byte) (c & 0xFF));
	}
	// Method name: writeClassID(int)
	// param: classID, a Java class ID that references a Java class
	// return: void
	// functionality:
	// writes a class ID onto the output data stream as a 4-byte integer.

	  void writeClassID(int classID) 
	{
		// support IDsizeof() == 4 only 
		writeInt(classID);
	}
	// Method name: writeClassLoaderID(int)
	// param: classLoaderID, int, the ID of the class loader
	// return: void
	// functionality: writes given int onto the data stream according to JDWP specs.

	  void writeClassLoaderID(int classLoaderID) 
	{
		writeObjectID(classLoaderID);
	}
	// Method name: writeDouble(double)
	// param: d, a double
	// return: void
	// functionality: writes a double in big endian form given by doubleToLongBits and writes onto
	// data stream according to JDWP specs.		

	  void writeDouble(double d) 
	{
		writeLong(Double.doubleToLongBits(d));
	}
	// Method name: writeFieldID(int)
	// param: fieldID, id of a field which is being referenced
	// return: void
	// functionality: writes the integer referencing that field ID onto the data stream according
	// to JDWP specs.

	  void writeFieldID(int fieldID) 
	{
		writeInt(fieldID);
	}
	// Method name: writeFloat(float)
	// param: fl, a float
	// return: void
	// functionality: writes a float in big endian form and writes the outcome onto data stream
	// according to JDWP specs.

	  void writeFloat(float fl) 
	{
		// The float travels as its raw IEEE 754 bits in a 4-byte int, just as writeDouble uses
		// writeLong.
		writeInt(Float.floatToIntBits(fl));
	}
	// Method name: writeFrameID(int)
	// param: frameID, a unique identifier referencing a particular frame or SFP
	// return: void
	// functionality: writes the frame ID onto the output data stream.  FrameID is an integer,
	// writeInt takes care of the big endian conversion.

	  void writeFrameID(int frameID) 
	{
		writeInt(frameID);
	}
	// Method name: writeInt(int)
	// param: i, an int
	// return: void
	// functionality: writes an integer in big endian form into the data stream.  This method relies
	// on bitwise operators to accomplish the conversion.

	  void writeInt(int i) 
	{
		// Most significant byte first, the reverse of readInt: 258 is written as 00 00 01 02 and
		// -2 as FF FF FF FE.
		dataStream.write((byte) ((i >>> 24) & 0xFF));
		dataStream.write((byte) ((i >>> 16) & 0xFF));
		dataStream.write((byte) ((i >>> 8) & 0xFF));
		dataStream.write((byte) (i & 0xFF));
	}
	// Method name: writeLocation(Location)
	// param: location, a new instance of JDWPLocation
	// return: void
	// functionality: writes a location onto the output data stream according to JDWP specs.

	  void writeLocation(XSLJDWPLocation location) 
	{
		// Order and widths must match readLocation: tag byte, 4-byte class ID, 4-byte method ID,
		// 8-byte index. location must not be null.
		writeByte(location.getType());
		writeClassID(location.getClassID());
		writeMethodID(location.getMethodID());
		writeLong(location.getIndex());
	}
	// Method name: writeLong(long)
	// param: l, a long
	// return: void
	// functionality: writes a long int in big endian form into the data stream.
	// this method also uses bitwise operators to accomplish the conversion.

	  void writeLong(long l) 
	{
		// Eight bytes, most significant first: 1L becomes 00 00 00 00 00 00 00 01.
		dataStream.write((byte) ((l >>> 56) & 0xFF));
		dataStream.write((byte) ((l >>> 48) & 0xFF));
		dataStream.write((byte) ((l >>> 40) & 0xFF));
		dataStream.write((byte) ((l >>> 32) & 0xFF));
		dataStream.write((byte) ((l >>> 24) & 0xFF));
		dataStream.write((byte) ((l >>> 16) & 0xFF));
		dataStream.write((byte) ((l >>> 8) & 0xFF));
		dataStream.write((byte) (l & 0xFF));
	}
	// Method name: writeMethodID(int)
	// param: methodID, integer id denoting that particular method's ID
	// return: void
	// functionality: writes an integer identifying a method onto the output data stream

	  void writeMethodID(int methodID) 
	{
		writeInt(methodID);
	}
	// Method name: writeNullObjectID()
	// param: None
	// return: void
	// functionality: calls baseline writeObjectID method with a zero (null) value.

	  void writeNullObjectID() 
	{
		// Zero is the null object reference on the wire.
		writeObjectID(0);
	}
	// Method name: writeObjectID(int)
	// param: objectID, an integer reference to some object
	// return: void
	// functionality: writes an objectID onto the output data stream; zero denotes a null object.

	  void writeObjectID(int objectID) 
	{
		//Baseline method for writing all ID's.
		// support IDsizeof() == 4 only 
		writeInt(objectID);
	}
	// Method name: writeStringID(int)
	// param: stringID, an integer reference to some string
	// return: void
	// functionality: writes the given reference onto the output data stream.

	  void writeStringID(int stringID)
	{
		writeObjectID(stringID);
	}
	// Method name: writeReferenceTypeID(int)
	// param: referenceTypeID, a reference to some Java class (not primitive)
	// return: void
	// functionality: writes a referenceTypeID onto the output data stream.

	  void writeReferenceTypeID(int referenceTypeID) 
	{
		writeObjectID(referenceTypeID);
	}
	// Method name: writeShort(short)
	// param: s, some short integer
	// return: void
	// functionality: converts a short into its big endian form and writes it onto the output
	// data stream according to JDWP.

	  void writeShort(short s) 
	{
		dataStream.write((byte) ((s >>> 8) & 0xFF));
		dataStream.write((byte) (s & 0xFF));
	}
	// Method name: writeString(String)
	// param: st, a String object
	// return: void
	// functionality: converts the given string into a byte[] which represents the string value
	// using "utf8" conversion.  Now the length of that byte array is written out into the output
	// data stream so that the reciever can then parse readString appropiately.  This length is
	// given by len on the data stream.  Finally the contents of the dataStream are written out
	// by calling writeByteArray on the byte[].

	  void writeString(String st) throws XSLJDWPException
	{
		byte byteArray[] = null;
		try
		{
			// The length written is the UTF-8 byte count, so readString consumes exactly these
			// bytes. "UTF8" is Java's alias for the charset that readString names "UTF-8".
			byteArray = st.getBytes("UTF8");
			writeInt(byteArray.length);
			writeByteArray(byteArray);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new XSLJDWPException(e, (short) 113);
		}
	}
	// Method name: writeTaggedObjectID(long)
	// param: taggedObjectID, a long value reference to an object
	// return: void
	// functionality: writes a long representing a Tagged ObjectID onto output data stream.  This
	// long is of length 8 bytes.

	  void writeTaggedObjectID(long taggedObjectID) 
	{
		// This writes eight bytes, unlike the 4-byte IDs written by writeObjectID.
		writeLong(taggedObjectID);
	}
	// Method name: writeThreadID(int)
	// param: threadID, integer reference to a thread object
	// return: void
	// functionality: writes a int onto output data stream.	ThreadID is of same form as other
	// ObjectID's (like ClassID' methodID's, etc.) so writeThreadID just calls writeObjectID

	  void writeThreadID(int threadID)
	{
		writeObjectID(threadID);
	}
	// Method name: writeThreadGroupID(int)
	// param: threadGroupID, an integer referencing a ThreadGroup object
	// return: void
	// functionality:	writes an int referencing a ThreadGroup onto the output data stream.	
	//								since ThreadGroupIDs are simply integer references 
	//								writeThreadGroupID simply calls writeObjectID

	  void writeThreadGroupID(int threadGroupID)
	{
		writeObjectID(threadGroupID);
	}
	// Method name: writeUntaggedValue(JDWPPacketValue)
	// param: nptr, a JDWPPacketValue object that serves as some arbitrary value
	//  transmittable according to JDWP specs
	// return: void
	// functionality: writes the contents of given JDWPPacketValue without its tag.  The type
	// from getType() decides how the value is written; object types are written as object IDs
	// (zero for null).  A value that does not match its type raises an exception; unknown
	// types write nothing.

	  void writeUntaggedValue(XSLJDWPPacketValue nptr) throws XSLJDWPException
	{
		byte type = nptr.getType();
		Object value = nptr.getValue();
		switch (type)
		{
			case 'L':
			case '[':
			case 's':
			case 't':
			case 'g':
			case 'l':
			case 'c':
				// An object-tagged value must be null, sent as ID 0, or an Integer holding an
				// object ID that is already assigned. Any other class, such as a String, throws.
				if (value == null)
					writeObjectID(0);
				else if (value instanceof Integer)
					writeObjectID(((Integer) value).intValue());
				else
					throw new XSLJDWPException("Invalid Tag/Type pair", (short) 113);
				break;
			// Each primitive tag needs its matching wrapper class; for example, an Integer under
			// 'J' or 'D' is rejected rather than widened.
			case 'B':
				if (value instanceof Byte)
					writeByte(((Byte) value).byteValue());
				else
					throw new XSLJDWPException("Invalid Tag/Type pair", (short) 113);
				break;
			case 'Z':
				if (value instanceof Boolean)
					writeBoolean(((Boolean) value).booleanValue());
				else
					throw new XSLJDWPException("Invalid Tag/Type pair", (short) 113);
				break;
			case 'S':
				if (value instanceof Short)
					writeShort(((Short) value).shortValue());
				else
					throw new XSLJDWPException("Invalid Tag/Type pair", (short) 113);
				break;
			case 'C':
				if (value instanceof Character)
					writeChar(((Character) value).charValue());
				else
					throw new XSLJDWPException("Invalid Tag/Type pair", (short) 113);
				break;
			case 'I':
				if (value instanceof Integer)
					writeInt(((Integer) value).intValue());
				else
					throw new XSLJDWPException("Invalid Tag/Type pair", (short) 113);
				break;
			case 'J':
				if (value instanceof Long)
					writeLong(((Long) value).longValue());
				else
					throw new XSLJDWPException("Invalid Tag/Type pair", (short) 113);
				break;
			case 'F':
				if (value instanceof Float)
					writeFloat(((Float) value).floatValue());
				else
					throw new XSLJDWPException("Invalid Tag/Type pair", (short) 113);
				break;
			case 'D':
				if (value instanceof Double)
					writeDouble(((Double) value).doubleValue());
				else
					throw new XSLJDWPException("Invalid Tag/Type pair", (short) 113);
				break;
			default:
				// Any other tag writes nothing, so through writeValue only the tag byte appears.
				break;
		}
	}
	// Method name: writeValue(JDWPPacketValue)
	// param: nptr, a JDWPPacketValue object
	// return: void
	// functionality: writes out the tag of the value and then the value in its untagged state
	// to some data stream, and hence buffer.

	  void writeValue(XSLJDWPPacketValue nptr) throws XSLJDWPException
	{
		// The tag goes first because the reader uses it to know how many value bytes follow.
		writeByte(nptr.getType());
		writeUntaggedValue(nptr);
	}
}
