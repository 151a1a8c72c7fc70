package com.alnotro.message;

/**
 * Encapsulates printing output
 */
public interface MessagePeerPrinter {

  /**
   * Receives status text for display, newline included.
   */
  public void messagePeerPrint(String s);
}
