/*
 * Carries one received message to listeners, with the receiving peer as the event's source.
 */
package com.alnotro.message;

import java.util.EventObject;

public class MessageEvent extends EventObject {
  protected Message message;

  public MessageEvent(Object source, Message m) {
    super(source);
    this.message = m;
  }
  public Message getMessage() {
    return message;
  }
}
