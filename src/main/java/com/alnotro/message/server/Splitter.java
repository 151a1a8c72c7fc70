/*
 * Turns a message addressed to every client into one copy per client. Each copy is readdressed to
 * that client's id and queued on the messages queue. The Splitter keeps its own copy of the client
 * set, which server add and remove events keep current. Sending and updating are synchronized on
 * the Splitter.
 */
package com.alnotro.message.server;

import com.alnotro.message.Message;
import com.alnotro.util.Queue;

import java.util.Iterator;

/**
 * This is a class to split message $to=-1 to the actual clients
 * in a MessageServer.
 */

public class Splitter implements MessageServerListener {
    protected Queue messages;
    protected ClientSet clients;
    public boolean copyWhenCreated = true;

    public Splitter(Queue messages,
                    ClientSet clientsInitial) {
        this.messages = messages;
        this.clients = new ClientSet(clientsInitial);
    }

    public synchronized void addClient(Client c) {
        clients.add(c);
    }

    public synchronized void removeClient(Client c) {
        clients.remove(c);
    }

    /**
     * Each client in the set gets a copy, including the sender if it is present. If the set is
     * empty, nothing is queued and the broadcast is lost.
     */
    public synchronized void sendMessage(Message m) {
        for (Iterator i = clients.iterator(); i.hasNext();) {
            Client c = (Client) i.next();
            Message newMessage = new Message(m, copyWhenCreated);
            newMessage.setTo(c.getID());
            messages.add(newMessage);
        }
    }

    /** Listener methods **/

    public synchronized void clientAdded(MessageServerEvent e) {
        addClient(e.getClient());
    }

    public synchronized void clientRemoved(MessageServerEvent e) {
        removeClient(e.getClient());
    }

}
