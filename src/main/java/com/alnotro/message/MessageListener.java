/*
 * Callback that a peer calls with each message it passes on to listeners.
 */
package com.alnotro.message;

public interface MessageListener {

  public void messageArrived(MessageEvent e);

}
