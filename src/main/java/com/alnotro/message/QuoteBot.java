/*
 * Connects bots to a message server, each broadcasting random lines from a quote file until
 * disconnected. Quotes load in the constructor, and output writes go through the inherited
 * stalling stream. main parses options and builds n bots, connects each and runs it on a daemon
 * receive thread. Only after all bots exist does it start one sender thread per bot. A bot whose
 * connect failed still gets a sender, whose loop stops at its first isConnected check.
 */
package com.alnotro.message;

import com.alnotro.io.MonitorInputStream;
import com.alnotro.util.Options;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
  * Send quotes to any chat server
  */
public class QuoteBot extends StallMessageClient implements Runnable {
  Vector quotes;
  int delay;
  MessagePeer peer;
  public QuoteBot(String host, int port, String fileQuotes, int delay) {
    // Stall chance 0 with a 0..0 range, so writes never pause.
    this(host, port, fileQuotes, delay, 0, 0, 0);
  }
  
  /**
   * Writes stall with chance stall for min..max msec, as StallMessageClient's do.
   */
  public QuoteBot(String host, int port, String fileQuotes, int delay, double stall, int min, int max) {
    // The superclass wraps the output stream with these stall settings.
    super(host, port, System.out, stall, min, max);
    this.delay = delay;
    readQuotes(fileQuotes);
  }
  boolean doEcho = false;
  boolean isVerbose = false;
  protected InputStream getInputStream() throws IOException {
    // doEcho starts false; when set, incoming bytes go through a MonitorInputStream.
    if (doEcho) {
        return new MonitorInputStream(super.getInputStream());
    } else {
        return super.getInputStream();
    }
  }
  /**
    * Read quotes from a file
    *
    * @param  file  Filename containing quotes
    */
  void readQuotes(String file) {
    // A fresh Vector each call, so re-reading replaces the old quotes.
    quotes = new Vector();
    BufferedReader in = null;
    try {
      String s;
      in = new BufferedReader(new FileReader(file));
      while ((s = in.readLine()) != null) {
        quotes.addElement(s);
      }
    } catch (IOException e) {
        // A null reader means the file could not be opened, so three fixed quotes are used. If a
        // read fails later, the lines read so far are kept.
        if (in == null) {
            // Set a default value if the file can't be read
            quotes.addElement("My dog has fleas.");
            quotes.addElement("How old are you?");
            quotes.addElement("I'm a 14-year old girl.");
        }
    } finally {
        if (in != null) {
            try { in.close(); } catch (IOException e) { }
        }
    }
  }
  /**
    * Broadcasts random quotes; a count of -1 sends until disconnected
    *
    * @param  c  number of quotes to send
    */
  public void sendQuotes(int c) {
    // An empty file leaves nothing to send.
    if (quotes.isEmpty()) {
      return;
    }
    // With c = 3 the loop runs at most three times; c = -1 keeps it running until the connection
    // drops.
    for (int i = 0; i < c || c == -1; i++) {
      if (delay > 0) {
        try {
          Thread.sleep(delay);
        } catch (InterruptedException e) {
        }
      }

      // Picks a uniformly random index in 0..size-1.
      int q = (int) (Math.random() * quotes.size());
      String quote = (String) quotes.elementAt(q);
      // Sent to ALL, the broadcast destination; the sender is filled in by sendMessage.
      Message m = new Message(Message.NONE, Message.ALL, quote);
      if (isVerbose) {
        println("Sending " + m);
      }
      // Checked after the message is built, so the last one made is dropped on disconnect.
      if (!isConnected()) {
          break;
      } else {
          sendMessage(m);
      }
    }
  }
   
  private static boolean standalone = false;

  /**
   * Main method
   */
  public static void main(String[] args) {
      standalone = true;

      Properties defaults = new Properties();

      defaults.put("h", "127.0.0.1");
      defaults.put("p", "12345");
      defaults.put("f", "zippy.txt");
      defaults.put("d", "5000");
      defaults.put("s", "0");
      defaults.put("min", "100");
      defaults.put("max", "5000");
      defaults.put("n", "1");

      Options opts = new Options(defaults, args);
      opts.print(System.out);
      System.out.println("---");

      String host = opts.getString("h");
      int    port = opts.getInt("p");
      String file = opts.getString("f");
      int    delay= opts.getInt("d");

      double stall = opts.getDouble("s");
      int    min  = opts.getInt("min");
      int    max  = opts.getInt("max");
      int    n    = opts.getInt("n");

      List bots = new ArrayList();

      for (int i = 0; i < n; i++) {
          // A stall of 0.0 takes the short constructor; any other value passes the chance and
          // min..max range on.
          QuoteBot bot = stall==0.0 ? new QuoteBot(host, port, file, delay) : new QuoteBot(host, port, file, delay, stall, min, max);

          bots.add(bot);

          try {
              bot.connect();
              // getID is read after connect, so the thread name carries the ID.
              Thread tReceive = new Thread(bot, "Quote Receiver "+bot.getID());
              tReceive.setDaemon(true);
              tReceive.start();
          } catch (IOException e) {
              System.out.println("Failed to create bot "+i+": "+e);
          }
      }
      // Senders start only once every bot has been created and connected.
      Iterator iter = bots.iterator();
      while (iter.hasNext()) {
          QuoteBot bot = (QuoteBot) iter.next();
          Thread tSend = new SendThread(bot);
          tSend.start();
      }
  }
static class SendThread extends Thread {
  private final QuoteBot bot;
  public SendThread(QuoteBot bot) {
    super("Quote Sender " + bot.getID());
    this.bot = bot;
  }
  public void run() {
    // -1 means no limit, so the sender runs until the bot is disconnected.
    bot.sendQuotes(-1);
  }
}
}
