package com.alnotro.message;

import com.alnotro.math.Average;
import com.alnotro.util.Options;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

/**
  * Send pings
  */
public class PingBot implements MessageListener, Runnable {
  int delay, c;
  boolean isVerbose = false;
  Dictionary pings = new Hashtable();
  Average avg;
  public int sent = 0, received = 0;
  MessagePeer peer;
  /**
    * Constructor for the PingBot object
    *
    * @param  host      server host
    * @param  port      server port
    * @param  delay     pause between pings, in msec
    * @param  c         number of pings to send (-1 for no limit)
    * @param  av        window size of a private average
    * @param  isVerbose whether to print each ping
    * @param  avgGlobal shared average, or null to use a private one
    */
  public PingBot(String host, int port, int delay, int c, int av, boolean isVerbose, Average avgGlobal) {
    this.peer = new BlockingPeer(host, port, System.out);
    this.delay = delay;
    this.c = c;
    this.isVerbose = isVerbose;
    this.avg = avgGlobal==null ? new Average(av) : avgGlobal;
    peer.addMessageListener(this);
  }
  public void run() {
    try {
      peer.connect();
      peer.start();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  public int getPendingPings() {
    return pings.size();
  }
  public Average getAverage() {
    return avg;
  }
  public void sendPings() {
    sendPings(c);
  }
  /**
    * Sends pings to ourselves; a count of -1 sends forever
    *
    * @param  c  number of pings to send
    */
  public void sendPings(int c) {
    // A count of -1 keeps the loop running forever; any other negative count sends nothing.
    for (int i = 0; i < c || c == -1; i++) {
      if (delay > 0) {
        try {
          Thread.sleep(delay);
        } catch (InterruptedException e) {
        }
      }

      int id = peer.getID();
      // Skipped iterations still consume an index, so ping numbers can have gaps while the peer
      // has no ID or is down.
      if (id == Message.NONE || !peer.isConnected())
          continue;
      else {
            // The loop index doubles as the ping key, so each sendPings call restarts keys at 0
            // and can overwrite pending timestamps from an earlier call.
            Integer which = new Integer(i);
            Message m = new Message(id, id, which);
            if (isVerbose) {
              System.out.println("Sending " + m);
            }
            // The send time is recorded before sending so a fast reply always finds its entry.
            pings.put(which, new Long(System.currentTimeMillis()));
            peer.sendMessage(m);
            sent++;
          }
    }
  }
  /**
    * Records the round-trip time of a returning ping
    *
    * @param  event  the arrived message
    */
  public void messageArrived(MessageEvent event) {
    long now = System.currentTimeMillis();
    Message m = event.getMessage();
    // Only messages from our own ID are pings we sent to ourselves; everything else is ignored.
    if (m.getFrom() != peer.getID()) {
        return;
    }
    Integer ping = (Integer) m.getData();
    
    // A ping not in the table (never sent, or already answered) is reported and not counted.
    if (pings.get(ping)==null) {
        System.err.println("Whoa! Received an unknown ping #"+ping);
        return;
    }
    
    long then = ((Long) pings.get(ping)).longValue();
    pings.remove(ping);

    // Round-trip time in msec, e.g. sent at 1000 and received at 1042 gives 42.
    int diff = (int)(now-then);
    avg.add(diff);

    if (isVerbose) {
        System.out.println("Received ping "+ping+"\t"+diff+" msec"+
                               "\tAv = "+avg.getAverage()+
                               "\t"+pings.size()+" pending");
    }
    received++;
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
      defaults.put("d", "5000");
      // -1 means send pings without limit.
      defaults.put("c", "-1");
      defaults.put("n", "1");
      defaults.put("a", "50");
      defaults.put("m", "5000");

      Options opts = new Options(defaults, args);
      opts.print(System.out);
      System.out.println("---");

      String host = opts.getString("h");
      int    port = opts.getInt("p");
      int    delay= opts.getInt("d");
      int    c    = opts.getInt("c");
      int    n    = opts.getInt("n");
      int    a    = opts.getInt("a");
      int    m    = opts.getInt("m");

      // One average is shared by every bot so the monitor reports a combined figure.
      final Average avg = new Average(a);

      PingMonitor monitor = new PingMonitor(m, avg);
      Thread tMonitor = new Thread(monitor);
      tMonitor.setDaemon(true);
      tMonitor.start();

      for (int i = 0; i < n; i++) {
          // Per-ping printing is turned on only when a single bot runs, to keep output readable.
          PingBot bot = new PingBot(host, port, delay, c, a, n==1, avg);

          monitor.add(bot);

          Thread tReceive = new Thread(bot, "Ping Receiver "+i);
          // Receiver threads are daemons so only the sender threads keep the program alive.
          tReceive.setDaemon(true);
          tReceive.start();
          Thread tSend = new SendThread(bot);
          tSend.start();
      }
  }

static class SendThread extends Thread {
    private final PingBot bot;
    public SendThread(PingBot bot) {
        super("Ping Sender");
        this.bot = bot;
    }
    public void run() {
        bot.sendPings();
    }
}

}
