/*
 * Payload of system messages: a subtype code, an int value and a string. The static factories
 * build bind and lookup requests and replies; val holds an id or a status depending on subtype.
 * write sends two ints and then a modified-UTF string, and read takes them back in the same order.
 */
package com.alnotro.message;

import com.alnotro.io.Writeable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SystemData implements Writeable {

  public static final int PING         = 0;
  public static final int WELCOME      = 1;
  public static final int GOODBYE      = 2;
  public static final int BIND_REQUEST = 3;
  public static final int BIND_REPLY   = 4;
  public static final int LOOKUP_REQUEST = 5;
  public static final int LOOKUP_REPLY   = 6;

  /**
   * Indexed by the subtype constants, so the order must match PING..LOOKUP_REPLY; toString fails
   * on a subtype outside 0..6.
   */
  static final String subtypes[] = { "ping", "welcome", "goodbye",
									 "bind_request", "bind_reply",
                                     "lookup_request", "lookup_reply"};
  
	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;

    public static SystemData makeBindRequest(String name, int id) {
	return new SystemData(BIND_REQUEST, id, name);
    }

    public static SystemData makeBindReply(int status, String comment) {
	return new SystemData(BIND_REPLY, status, comment);
    }

    public static SystemData makeLookupRequest(String name) {
	// The id is not yet known, so val is 0.
	return new SystemData(LOOKUP_REQUEST, 0, name);
    }

    public static SystemData makeLookupReply(int id, String name) {
	return new SystemData(LOOKUP_REPLY, id, name);
    }

	int subtype;    // ping, welcome, etc.
    int val;        // could be a user id
	String str;     // could be a username

	/**
	 * Private, so instances come only from the factories or the stream constructor.
	 */
	private SystemData(int subtype, int val, String name) {
		this.subtype = subtype;
		this.val = val;
		this.str = name;
	}

    public String toString() {
        return "SystemData["+subtypes[subtype]+","+val+","+str+"]";
    }

	public String getClassName() {
		return "com.alnotro.message.SystemData";
	}

	protected SystemData(DataInputStream in) throws IOException {
		read(in);
	}

	/**
	 * Field order must mirror write.
	 */
	public void read(DataInputStream in) throws IOException {
		subtype = in.readInt();
		val     = in.readInt();
		str     = in.readUTF();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(subtype);
		out.writeInt(val);
		// str must not be null, since writeUTF throws NullPointerException on null.
		out.writeUTF(str);
	}

    public int getSubtype() {
	return subtype;
    }

    public int getVal() {
	return val;
    }

    public String getStr() {
	return str;
    }
}
