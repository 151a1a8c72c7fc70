/*
 * Turns a typed payload plus sender and receiver ids into a binary wire form and back. write emits
 * the MAGIC int, the type short and the from and to ints, then encodes the payload in the way its
 * type code selects. read checks the magic, refills every field in the same order and rebuilds the
 * payload; a TYPE_WRITEABLE payload carries its class name, so it can be created reflectively and
 * then read its own fields. getOutputStream lets a caller build a byte payload by writing to a
 * stream and then closing it.
 */
package com.alnotro.message;

import com.alnotro.io.Writeable;
import com.alnotro.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;

public class Message implements Writeable {

  /**
   * Address values. The applet sends to ALL. MessageClient.sendMessage replaces a from of NONE
   * with the client's id, and MessageClient.lookup returns NONE for an unbound name.
   */
  public final static int ALL = -1;
  public final static int NONE = 0;
  
  /**
   * Written first in every message; read throws IOException when the first int differs, so a
   * stream that is out of step fails at once.
   */
  public final static int MAGIC = 0x990DECAF;
  
  /**
   * Stored in type and written as a short; each code selects the payload encoding in write and
   * read.
   */
  public final static short TYPE_BYTES    = 0;
  public final static short TYPE_BOOLEAN  = 1;
  public final static short TYPE_BYTE     = 2;
  public final static short TYPE_SHORT    = 3;
  public final static short TYPE_CHAR     = 4;
  public final static short TYPE_INT      = 5;
  public final static short TYPE_LONG     = 6;
  public final static short TYPE_FLOAT    = 7;
  public final static short TYPE_DOUBLE   = 8;
  public final static short TYPE_STRING   = 9;
  public final static short TYPE_WRITEABLE = 10;
  public final static short TYPE_HASHED   = 11;
  public final static short TYPE_SYSTEM   = 12;
  
  protected short   type;
  /**
   * Sent only for TYPE_WRITEABLE, and read sets it only in that case; a message read with any
   * other type keeps the name it had before.
   */
  protected String  classname = "";
  protected int     from;
  protected int     to;
  protected Object  data;   
  /**
   * Local time in millis; read resets it, so a received message holds its arrival time, not the
   * sender's.
   */
  protected long    whenCreated;

  /**
   * Protected constructor, since not meant to be directly called by
   * people.  
   * @param type       type of the data
   * @param from       from field
   * @param to         to field 
   * @param classname  class name of the data
   * @param data       payload
   */
  protected Message(short type, int from, int to, 
                 String classname, Object data) {
    this.type = type;
    this.from = from;
    this.to = to;
    this.classname = classname;
    this.data = data;
    // Every other constructor ends here except the stream ones, which fill the fields through
    // read.
    this.whenCreated = System.currentTimeMillis();
  }
  
  /**
   * Copies a Message.  
   * The WhenCreated field is set to the current system time in millis.
   * @param m - the message to copy
   */
  public Message(Message m) {
    // The payload reference is shared with m, not copied, so changes to a mutable payload such as
    // a byte array show in both messages.
    this(m.type, m.from, m.to, m.classname, m.data);
  }
  /**
   * With copyWhenCreated true the copy keeps m's timestamp instead of taking the current time.
   */
  public Message(Message m, boolean copyWhenCreated) {
    this(m.type, m.from, m.to, m.classname, m.data);
    if (copyWhenCreated) {
      this.whenCreated = m.whenCreated;
    }
  }
  
  public Message(int from, int to, byte[] data) {
    this(Message.TYPE_BYTES, from, to, "", data);
  }
  public Message(int from, int to, String data) {
    this(Message.TYPE_STRING, from, to, "", data);
  }
  public Message(int from, int to, Number data) {
    this(numberToType(data), from, to, "", data);
  }
  /**
   * Maps the boxed class to its type code; for example an Integer gives TYPE_INT and a 4-byte
   * payload. Any other Number subclass throws InternalError.
   */
  protected static short numberToType(Number data) {
    if (data instanceof Integer) return Message.TYPE_INT;
    if (data instanceof Double) return Message.TYPE_DOUBLE;
    if (data instanceof Long) return Message.TYPE_LONG;
    if (data instanceof Float) return Message.TYPE_FLOAT;
    if (data instanceof Short) return Message.TYPE_SHORT;
    if (data instanceof Byte) return Message.TYPE_BYTE;
    throw new InternalError("Converting "+data+" - not yet implemented");
  }
  public Message(int from, int to, SystemData data) {
    this(Message.TYPE_SYSTEM, from, to, data.getClassName(), data);
  }
  public Message(int from, int to, Writeable data) {
    this(Message.TYPE_WRITEABLE, from, to, data.getClassName(), data);
  }
  /**
   * Reads one whole message from the stream; bad magic, an unknown type or an early end of stream
   * all surface as exceptions.
   */
  public Message(DataInputStream in) throws IOException {
    read(in);
  }
  public Message(InputStream in) throws IOException {
    read(in);
  }
  public short getType() { return type; }
  public int getFrom() { return from; }
  public void setFrom(int from) { this.from = from; }
  public int getTo() { return to; }
  public void setTo(int to) { this.to = to; }
  public Object getData() { return data; }
  public void setData(Object data) { this.data = data; }
  public long getWhenCreated() { return whenCreated; }

  /**
   * Unchecked casts: a payload of another kind throws ClassCastException.
   */
  public String getString() { return (String)data; }
  public int getInt() { return ((Integer)data).intValue(); }

  /**
   * Leaves type alone, so write encodes this Integer correctly only when type is already TYPE_INT.
   */
  public void setData(int x) { data = new Integer(x); }
    
  /**
   * Only byte and string payloads can be read back as a stream; every other type throws
   * InternalError.
   */
  public InputStream getInputStream() {
    switch (type) {
    case Message.TYPE_BYTES:
      return new ByteArrayInputStream((byte[])data);

    case Message.TYPE_STRING:
      return new StringBufferInputStream((String)data);
      
    default: 
      throw new InternalError("Can't get input stream for type "+
        type+" - not yet implemented");
    }
  }
  public DataInputStream getDataInputStream() {
    return new DataInputStream(getInputStream());
  }
  public DataOutputStream getDataOutputStream() {
    return new DataOutputStream(getOutputStream());
  }
  /**
   * type becomes TYPE_BYTES now, but data changes only when the returned stream is closed. The
   * stream must be closed before write, or write will cast the old payload to byte[].
   */
  public OutputStream getOutputStream() {
    type = TYPE_BYTES;
    // the written bytes become this message's data when the stream is closed
    return new ByteArrayOutputStream() {
      public void close() throws IOException {
        flush();
        setData(toByteArray());
        super.close();
      }
    };
  }
  
  public String toString() {
    return "Message["+from+","+to+","+data.toString()+"]";
  }
  public void write(OutputStream out) throws IOException {
    write(new DataOutputStream(out));
  }
  /**
   * The header is 14 bytes: 4 magic, 2 type, 4 from, 4 to. An int payload adds 4 bytes, for 18 in
   * all. A string goes through writeUTF, with a 2-byte length and at most 65535 encoded bytes.
   */
  public void write(DataOutputStream out) throws IOException {
    out.writeInt(MAGIC);
    out.writeShort(type);
    out.writeInt(from);
    out.writeInt(to);
    switch (type) {
    case Message.TYPE_BYTES:
      byte[] bytedata = (byte[])this.data;
      // The length prefix lets read allocate an array of exactly this size.
      out.writeInt(bytedata.length);
      out.write(bytedata);
      break;
    case Message.TYPE_BOOLEAN:
      out.writeBoolean(((Boolean)this.data).booleanValue());
      break;
    case Message.TYPE_BYTE:
      out.writeByte(((Byte)this.data).byteValue());
      break;
    case Message.TYPE_SHORT:
      out.writeShort(((Short)this.data).shortValue());
      break;
    case Message.TYPE_CHAR:
      out.writeChar(((Character)this.data).charValue());
      break;
    case Message.TYPE_INT:
      out.writeInt((Integer)this.data);
      break;
    case Message.TYPE_LONG:
      out.writeLong(((Long)this.data).longValue());
      break;
    case Message.TYPE_FLOAT:
      out.writeFloat(((Float)this.data).floatValue());
      break;
    case Message.TYPE_DOUBLE:
      out.writeDouble(((Double)this.data).doubleValue());
      break;
    case Message.TYPE_STRING:
      out.writeUTF((String)this.data);
      break;
    case Message.TYPE_WRITEABLE:
      // The class name goes before the object's own fields so that read can create the instance
      // before asking it to read them.
      out.writeUTF(classname);
      ((Writeable)this.data).write(out);
      break;
    case Message.TYPE_SYSTEM:
      ((SystemData)this.data).write(out);
      break;
    default: 
      throw new UnknownTypeException("Unknown type "+type);
    }
  }
  
  protected void read(InputStream in) throws IOException {
    read(new DataInputStream(in));
  }
  /**
   * Overwrites this message in place, reading fields in exactly the order write emits them.
   */
  public void read(DataInputStream in) throws IOException {
    int magic = in.readInt();
    if (magic != MAGIC) {
      throw new IOException("Bad magic number: "+magic);
    }
    this.type = in.readShort();
    this.from = in.readInt();
    this.to = in.readInt();
    switch (type) {
    case Message.TYPE_BYTES: {
      // The length comes from the stream, so a negative or very large value has to be caught when
      // the array is allocated.
      int len = in.readInt();
      byte[] bytedata = null;
      int i;
      try {
        bytedata = new byte[len];
        i = 0;
      } catch (OutOfMemoryError | NegativeArraySizeException e) {
        // A bad length fails this message's read, not the reader's thread
        Debug.err(""+e+" allocating len="+len);
        throw new IOException(""+e+" allocating len="+len);
      }
      // A single read may return fewer bytes than asked. For example, len 1000 might arrive as 600
      // and then 400. A return of -1 before len is reached ends the message with EOFException.
      while (i < len) {
        int bytesRead = in.read(bytedata, i, len-i);
        if (bytesRead < 0) {
          throw new EOFException("Stream ended after "+i+" of "+len+" bytes");
        }
        i += bytesRead;
        // A zero-byte read is logged and the loop simply tries again.
        if (bytesRead == 0) {
          Debug.err("READ ZERO BYTES");
        }
      }
      this.data = bytedata;
      break;
    }
    case Message.TYPE_BOOLEAN:
      this.data = new Boolean(in.readBoolean());
      break;
    case Message.TYPE_BYTE:
      this.data = new Byte(in.readByte());
      break;
    case Message.TYPE_SHORT:
      this.data = new Short(in.readShort());
      break;
    case Message.TYPE_CHAR:
      this.data = new Character(in.readChar());
      break;
    case Message.TYPE_INT:
      this.data = new Integer(in.readInt());
      break;
    case Message.TYPE_LONG:
      this.data = new Long(in.readLong());
      break;
    case Message.TYPE_FLOAT:
      this.data = new Float(in.readFloat());
      break;
    case Message.TYPE_DOUBLE:
      this.data = new Double(in.readDouble());
      break;
    case Message.TYPE_STRING:
      this.data = in.readUTF();
      break;
    case Message.TYPE_WRITEABLE:
      this.classname = in.readUTF();
      try {
        // Passing false loads the class without running its static initializers. The class must be
        // visible to Message's class loader and have an accessible no-argument constructor.
        Class c = Class.forName(classname, false, Message.class.getClassLoader());
        // Checked before newInstance so that a name that is not a Writeable is never instantiated.
        if (!Writeable.class.isAssignableFrom(c)) {
          throw new IOException("Reading "+classname+": not a Writeable");
        }
        Writeable w = (Writeable)c.newInstance();
        // The new object reads its own fields from the same stream, so its read must consume
        // exactly what its write produced.
        w.read(in);
        this.data = w;
      } catch (ClassNotFoundException e) {
        throw new IOException("Reading "+classname+": Class not found: "+e);
      } catch (InstantiationException e) {
        throw new IOException("Reading "+classname+": "+e);
      } catch (IllegalAccessException e) {
        throw new IOException("Reading "+classname+": "+e);
      }
      break;
    case Message.TYPE_SYSTEM:
      this.data = new SystemData(in);
      break;
    default: 
      Debug.err("Unknown type "+type+" from "+from+" to "+to);
      throw new UnknownTypeException("Unknown type "+type);
    }
    this.whenCreated = System.currentTimeMillis();
  }
  /**
   * This name is what the Writeable constructor records when a Message is sent as another
   * message's payload.
   */
  public String getClassName() { return "com.alnotro.message.Message"; }

  /**
   * Logs unknown-type failures before rethrowing them; other IOExceptions pass through without
   * being logged.
   */
  public static Message readMessage(DataInputStream in) throws IOException {
    Message m = null;
    try {
      m = new Message(in);
    } catch (UnknownTypeException e) {
      Debug.err(e.getMessage());
      throw e;
    }
    return m;
  }
}
