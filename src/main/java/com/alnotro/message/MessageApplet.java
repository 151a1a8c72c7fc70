/*
 * Provides an AWT chat window that connects to a message peer on the host the applet came from,
 * sends each typed line as a string message to ALL, and appends arriving messages to a text area.
 * init builds the controls with ccInit before it calls connect, because connect may already write
 * failures into textReceive. The peer is created on the first connect and kept afterwards, so the
 * buttons can disconnect and reconnect the same peer. main runs the same applet inside a Frame
 * without a browser.
 */
package com.alnotro.message;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

public class MessageApplet extends Applet implements MessagePeerPrinter, MessageListener {
	/**
	 * Null until the first connect; kept after disconnect, so the listener is registered only
	 * once.
	 */
	MessagePeer peer;

	Panel panel1;
	Panel panel2;
	Button buttonConnect;
	Button buttonDisconnect;
	Button buttonClear;
	TextArea textReceive;
	Panel panel0;
	TextField textSend;
	Button buttonSend;
	
	synchronized void connect() {
    // Invoked when someone clicks on Connect
    if (peer == null) {
      String host;
      try {
        // Fails when there is no applet context, as when launched from main, and the code then
        // falls back to the loopback address.
        host = getCodeBase().getHost();
      } catch (Exception e) {
        host = "127.0.0.1";
      }
      System.out.println("host="+host);
	    // The applet passes itself in as the printer, so the peer's status text appears in
	    // textReceive.
	    peer = new BlockingPeer(host, this);
	    peer.addMessageListener(this);
    }
    // Runs for a new peer and an existing one alike; connect must come before start, and a failure
    // is shown in the window while the peer is kept for a retry.
    try {
      peer.connect();
      peer.start();
    } catch (IOException e) {
      textReceive.append("Failed to connect: "+e.toString()+"\n");
    }
  }

  /**
   * Disconnects before stopping the receiving thread; disconnect does nothing when there is no
   * peer.
   */
  synchronized void disconnect() {
    // Invoked when someone clicks on Disconnect
    if (peer != null) {
      peer.disconnect();
      peer.stop();
    }
  }
  
  synchronized void clear() {
    textReceive.setText("");
  }
  
	/**
	 * The field is cleared even when nothing is sent. Empty lines, and any line typed before a
	 * peer exists, are dropped.
	 */
	public void send() {
    // Invoked when someone clicks Send (in button land)
    // OR presses return in text boxland
    String line = textSend.getText();
    textSend.setText("");
    if ((peer != null) && (!line.equals(""))) {
      System.out.println("Sending "+line);
      // from is NONE so that MessageClient.sendMessage fills in the client's own id.
      Message m = new Message(Message.NONE, Message.ALL, line);
      peer.sendMessage(m);
    }
  }	

  //
  // MessagePeerPrinter interface method 
  //
  public synchronized void messagePeerPrint(String s) {
    textReceive.append(s);
  }
	
  //
  // MessageListener interface Method 
  //
  public void messageArrived(MessageEvent e) {
    Message m = e.getMessage();
    textReceive.append(m.getFrom()+": "+m.getString()+"\n");
  }

  //
  // methods from java.applet.Applet
  //
	public void init() {
		super.init();
    ccInit();
    connect();
	}
	
	public void destroy() {
		disconnect();
		super.destroy();
	}
	
	public void start() {
		super.start();
	}
	
	public void stop() {
		super.stop();
	}
	
  //
  // CONTROL CREATOR
  //
	void ccInit() {
		setSize(460,260);
		setLayout(null);
    
		panel1 = new Panel();
		panel1.setLocation(-13,-3);
		panel1.setSize(472,256);
		add(panel1);
		panel2 = new Panel();
		panel1.add(panel2);
		buttonConnect = new Button();
		panel2.add(buttonConnect);
		buttonConnect.setLabel("Connect");
		buttonConnect.setName("buttonConnect");
		buttonDisconnect = new Button();
		panel2.add(buttonDisconnect);
		buttonDisconnect.setLabel("Disconnect");
		buttonDisconnect.setName("buttonDisconnect");
		buttonClear = new Button();
		panel2.add(buttonClear);
		buttonClear.setLabel("Clear");
		buttonClear.setName("buttonClear");
		textReceive = new java.awt.TextArea();
		panel1.add(textReceive);
		textReceive.setName("textReceive");
		panel0 = new Panel();
		panel1.add(panel0);
		textSend = new TextField();
		panel0.add(textSend);
		textSend.setColumns(40);
		textSend.setName("textSend");
		buttonSend = new Button();
		panel0.add(buttonSend);
		buttonSend.setLabel("Send");
		buttonSend.setName("buttonSend");
		
    // The Send button and Enter in textSend both call send.
    buttonSend.addActionListener(
			new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          send();
        }
      }
		);
    buttonConnect.addActionListener(
			new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          connect();
        }
      }
		);
    buttonDisconnect.addActionListener(
			new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          disconnect();
        }
      }
		);
    buttonClear.addActionListener(
			new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          clear();
        }
      }
		);
    textSend.addActionListener(
			new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          send();
        }
      }
		);
	}
	
  //
  // STANDALONE
  //
	private static boolean standalone = false;
  /**
   * init also connects, so the connection is attempted before the window becomes visible.
   */
  public static void main(String[] args) {
    standalone = true;
    //create a frame to hold the ApplicationApplet
    Frame frame = new Frame();
    MessageApplet app = new MessageApplet();
    app.init();
    app.setSize(460,260);
    /*
     * Setup the top level Frame to behave like a real window:
     * react to a WINDOW_CLOSING WindowEvent
     */

    frame.addWindowListener(new CCWrapperAdaptor(app));

    frame.add(app);
   
    frame.setSize(500,300);
    frame.setVisible(true);
  }

  private static class CCWrapperAdaptor extends WindowAdapter {
    private final MessageApplet applet;
    
    CCWrapperAdaptor(MessageApplet applet) {
      this.applet = applet;
    }
    
    /**
     * Events from anything other than a Frame are ignored; inside a browser the frame is only
     * hidden.
     */
    public void windowClosing(WindowEvent event) {
      if (!(event.getSource() instanceof Frame)) {
        // we can only deal with Frames; just ignore it
        return;
      }
      
      Frame wrapper = (Frame)event.getSource();
        
      wrapper.setVisible(false);
      if (standalone) {
        wrapper.dispose();
        System.exit(0);
      }
    }
  }
}
