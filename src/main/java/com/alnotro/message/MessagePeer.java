/*
 * Contract for a broker client: connect, then start receiving; send messages, register listeners
 * for arrivals, and bind names or look them up as ids.
 */
package com.alnotro.message;

import java.io.IOException;

/**
 * Interface to talk to a Message Broker
 *
 */
public interface MessagePeer {

  public void connect() throws IOException;
  public void disconnect();
  public int getID();
  public boolean isConnected();
  public void sendMessage(Message msg);
  public void start();
  public void stop();

  public void addMessageListener(MessageListener x);
  public void removeMessageListener(MessageListener x);

  public void setSendSystemMessages(boolean doIt);
  
  public void bind(String name);
  public int lookup(String name);
}
