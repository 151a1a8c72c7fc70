/*
 * Runs a TCP client for a message broker. connect opens a socket to host and port and reads the
 * int id the server sends first; start then runs a receiver thread that reads messages until
 * disconnected and hands each one to a snapshot of the listeners. System messages are handled
 * before listeners see them: lookup replies go into the lookups table and wake callers blocked in
 * lookup on this object's monitor. Status text goes to a PrintStream, to a printer, or to both.
 */
package com.alnotro.message;

import com.alnotro.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class MessageClient implements MessagePeer, Runnable {

  /**
   * Used by the constructors that take no port.
   */
  static final int portDefault = 12345;
  
  protected String host;
  protected int port;
  protected MessageClientPrinter printer;
  /**
   * Each constructor sets either printer or outPrint; print checks both for null.
   */
  protected PrintStream outPrint;
  protected Vector<MessageListener> listeners = new Vector<MessageListener>();
  protected boolean doSendSystemMessages = false;
  
  public MessageClient(String host, int port, MessageClientPrinter printer) {
    this.host = host;
    this.port = port;
    this.printer = printer;
  }

  public MessageClient(String host, int port, PrintStream outPrint) {
    this.host = host;
    this.port = port;
    this.outPrint = outPrint;
  }

  public MessageClient(String host, MessageClientPrinter printer) {
    this(host, portDefault, printer);
  }

  public MessageClient(String host, PrintStream outPrint) {
    this(host, portDefault, outPrint);
  }

  public String getHost() { return host; }
  public int getPort() { return port; }

  Socket s;
  DataInputStream in;
  DataOutputStream out;
  boolean connected = false;
  /**
   * Stays 0, which equals Message.NONE, until connect reads the id the server assigns.
   */
  int id = 0;
  Thread receiver;

  public int getID() { return id; }
  
  void setID(int id) { this.id = id; }
  
  public void setSendSystemMessages(boolean doIt) {
    doSendSystemMessages = doIt;
  }
  
  /**
   * Overridable hooks; connect calls them right after the socket opens, so a subclass can wrap the
   * raw streams.
   */
  protected OutputStream getOutputStream() throws IOException {
    return s.getOutputStream();
  }
  protected InputStream getInputStream() throws IOException {
    return s.getInputStream();
  }
  
  /**
   * Synchronized, so the id read blocks other synchronized calls until the server sends it. On any
   * failure the socket is closed, the fields are cleared and the exception is rethrown.
   */
  public synchronized void connect() throws IOException {
    if (connected) {
      println("Already connected!");
      return;
    }
    println("Connecting...");
    Debug.debug("Connecting...");
    try {
      s = new Socket(host, port);
      out = new DataOutputStream(getOutputStream());
      in = new DataInputStream(getInputStream());
      println("Connected!");
      Debug.debug("Connected!");
      int id = in.readInt();
      setID(id);
      println("Received id="+id);
      // connected becomes true only once the id has arrived, so run does nothing before a full
      // handshake.
      connected = true;
    } catch (IOException e) {
      Debug.err(e);
      if (s != null) {
        try {
          s.close();
        } catch (IOException e2) {
        }
      }
      s = null;
      out = null;
      in = null;
      println("Failed to connect due to "+e.toString());
      throw e;
    }
  }
  
  /**
   * A new thread is made on every call. run stops at once if connect has not succeeded, so connect
   * must be called first.
   */
  public void start() {
    receiver = new Thread(this, "MessageClient Receiver");
    receiver.start();
  }
  
  public void stop() {
    if (receiver != null) {
      receiver.stop();
    }
    receiver = null;
  }
  
  public synchronized void disconnect() {
    if (!connected) {
      println("Already disconnected!");
      return;
    }
    
    println("Disconnecting...");
    try {
      if (out != null) out.close();
    } catch (Exception e) {
    }
    try {
      if (in != null) in.close();
    } catch (Exception e) {
    }
    try {
      if (s != null) s.close();
    } catch (Exception e) {
    }
    
    s = null;
    out = null;
    in = null;
    connected = false;
    // wake up lookup() calls, whose replies can no longer come
    notifyAll();
    println("Disconnected.");
    Debug.debug("Disconnected.");
  }

  /**
   * Writes through a local copy of out, since disconnect may clear the field at any time; with no
   * connection the message is quietly dropped. The caller's msg gets its from field changed when
   * it is NONE.
   */
  public void sendMessage(Message msg) {
    DataOutputStream out = this.out;
    try {
      if (out != null) {
        if (msg.getFrom() == Message.NONE) {
          msg.setFrom(getID());
        }
        msg.write(out);
      }
    } catch (IOException e1) {
      // Only the first failure disconnects; later failures arrive with connected already false and
      // are ignored.
      if (connected) {
        e1.printStackTrace();
        println(e1.toString());
        disconnect();
      }
    }
  }

  public Message receiveMessage() {
    // a local copy, as disconnect() may null the field at any time
    DataInputStream in = this.in;
    if (in == null) return null;
    Message m = null;
    try {
      // Locking the stream keeps a second caller from reading in the middle of another caller's
      // message.
      synchronized (in) {
        m = Message.readMessage(in);
      }
    } catch (SocketException e1) {
      if (connected) {
        e1.printStackTrace();
        println(e1.toString());
        disconnect();
      }
    } catch (IOException e2) {
      e2.printStackTrace();
      println(e2);
      if (connected) disconnect();
    }
    if (m != null) {
      Debug.debug("Received: "+m);
      if (m.getType() == Message.TYPE_SYSTEM) {
        m = processSystemMessage(m);
      }
    }
    return m;
  }
  
  public boolean isConnected() { return connected; }
  
  public void addMessageListener(MessageListener x) {
    listeners.addElement(x);
  }
  
  public void removeMessageListener(MessageListener x) {
    listeners.removeElement(x);
  }
  
  /**
   * The loop ends after disconnect clears connected. Listeners are called on this receiver thread,
   * from a copy taken under the lock, so they may add or remove listeners while being called.
   */
  public void run() {
    while (connected) {
      Thread.yield();
      Debug.debug("Waiting for message");
      Message m = receiveMessage();
      if (m != null) {
        MessageEvent e = new MessageEvent(this, m);
        Vector v;
        synchronized (listeners) {
          v = (Vector)listeners.clone();
        }
        for (int i=0; i < v.size(); i++) {
          ((MessageListener)v.elementAt(i)).messageArrived(e);
        }
      }
    }
  }
  
  /**
   * Handles a system message; returns the message if it should still be
   * passed on to listeners, or null if it was consumed.
   */
  protected Message processSystemMessage(Message m) {
    SystemData data = (SystemData)m.getData();

    // WELCOME reaches listeners only when setSendSystemMessages(true) was called. GOODBYE
    // disconnects and still returns the message. BIND_REPLY and LOOKUP_REPLY are returned after
    // they are handled.
    switch (data.getSubtype()) {
    case SystemData.WELCOME:
      if (!doSendSystemMessages) {
        m = null;
      }
      break;
    case SystemData.GOODBYE:
      disconnect();
      break;
    case SystemData.BIND_REPLY:
      if (data.getVal() != SystemData.STATUS_OK) {
        Debug.warn("Bind failed: "+data.getStr());
        println("Bind failed: "+data.getStr());
      }
      break;
    case SystemData.LOOKUP_REPLY:
      // lookup reply: record it and wake up threads waiting in lookup()
      String name = data.getStr();
      // The reply's value is the bound id, or NONE for an unbound name; either way it is cached.
      Integer id = new Integer(data.getVal());
      lookups.put(name, id);
      synchronized(this) {
        notifyAll();
      }
      break;
    default:
      Debug.err("Unknown System Message type " + data.getSubtype());
      Debug.err(m);
      m = null;
    }
    
    return m;
  }
  
  void println(Object o) {
    String s = o.toString();
    print(s+"\n");
  }
  void print(Object o) {
    String s = o.toString();
    if (outPrint != null) {
      Date now = new Date();
      // The time is not zero-padded; for example 9:05:03 prints as 9:5:3.
      s = now.getHours()+":"+now.getMinutes()+":"+now.getSeconds()+" Client "+getID()+"\t"+s;
    
      // A newline is added only when missing. When outPrint is set, the printer gets the same
      // prefixed text.
      outPrint.print(s.endsWith("\n") ? s : (s + '\n'));
    }
    if (printer != null) {
      printer.messageClientPrint(s);
    }
  }

  /**
   * Sends the request and returns at once; the reply is handled later by processSystemMessage,
   * which only reports failure.
   */
  public void bind(String name) {
    Message m = new Message(getID(), Message.NONE, SystemData.makeBindRequest(name, getID()));
    sendMessage(m);
  }

  /**
   * Answers from the cache when it can. Otherwise it sends a request and waits on this object's
   * monitor, checking again after each wake-up, because notifyAll fires for any lookup reply. A
   * listener that calls this on the receiver thread would wait for a reply that only that thread
   * can read.
   */
  public int lookup(String name) {
    Integer id = (Integer)lookups.get(name);
    if (id == null) {
      Message m = new Message(getID(), Message.NONE, SystemData.makeLookupRequest(name));
      Debug.debug("Sending: "+m);
      sendMessage(m);
      // block until we get the reply; with no connection, or when interrupted, give up with NONE
      synchronized(this) {
        while ((id = (Integer)lookups.get(name)) == null) {
          if (!connected) return Message.NONE;
          try {
            wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return Message.NONE;
          }
        }
      }
    }
    int val = id.intValue();
    // A NONE answer is cached as well, so a later lookup of the same unbound name returns NONE
    // without asking the server again.
    if (val == Message.NONE) {
      println(name+" not bound");
      Debug.warn(name+" not bound");
    }
    return val;
  }
  
  /**
   * Shared by the receiver thread, which fills it, and lookup callers; Hashtable synchronizes each
   * get and put.
   */
  Hashtable lookups = new Hashtable();
}
