package com.alnotro.message.server;

import com.alnotro.message.Message;
import com.alnotro.util.ActiveTask;
import com.alnotro.util.Debug;
import com.alnotro.util.Queue;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class is responsible for receiving a message from a Client and enqueueing
 * it on the list of new messages to process.
 *
 **/

public class Receiver extends ActiveTask {
    Set clients;
    List problems;
    Queue incoming;

    /**
     * Make new Receiver
     * @param clients   the client set to receive from. Changes will be reflected in
     *                  later clients polled.  Does not need to be synced -- we copy
     *                  the list and then lock during access
     */

    public Receiver(Set clients, Queue incoming,
                    java.util.List problems)
    {
        super("Receiver");
        this.clients = clients;
        this.incoming = incoming;
        this.problems = problems;
    }

    Iterator iteratorClients = null;
    Object lock = new Object();

    /**
     * Polls clients round-robin over a snapshot of the set, and returns null when the set is
     * empty. Added or removed clients are seen only after the current snapshot runs out and is
     * recopied.
     */
    private Client getNextClient() {
        if (clients == null || clients.isEmpty()) {
            return null;
        }
        if (iteratorClients == null) {
            watcher.set("Copying client list");
            iteratorClients = new ClientSet(clients).iterator();
        }
        Client c = null;
        Debug.debug("Acquiring clients lock");
        // The lock guards replacing the iterator together with reading its next element.
        synchronized (lock) {
            Debug.debug("Acquired clients lock");
            if (!iteratorClients.hasNext()) {
                Debug.debug("Copying client list");
                watcher.set("Copying client list");
                iteratorClients = new ClientSet(clients).iterator();
            }
            try {
                c = (Client) iteratorClients.next();
            } catch (NoSuchElementException nsee) {
                // The fresh copy was empty; start over next time
                iteratorClients = null;
            }
        }
        return c;
    }

    public void run() {
        Message m;
        while (!doStop) {
            watcher.set(Thread.currentThread(), 0,
                    "Getting next client");
            Client c = getNextClient();
            if (c != null) {
                Debug.debug("Checking client " + c);
                try {
                    watcher.set("Receiving message from " + c);
                    m = c.receiveMessage();
                    watcher.set("Received message from " + c);
                    if (m != null) {
                        Debug.debug("Received " + m + " from " + c);
                        // The count is bumped under this object's lock, but getCount() reads it
                        // without the lock.
                        synchronized (this) {
                            count++;
                        }
                        // The client this message came in on is the sender
                        if (m.getFrom() != c.getID()) {
                            // !!! Hacking m
                            m.setFrom(c.getID());
                        }
                        watcher.set("Adding to queue");
                        incoming.add(m);
                        watcher.set("Added to queue");
                    }
                } catch (IOException ioe) {
                    Debug.warn("Client " + c + ": " + ioe);
                    Debug.warn(ioe);
                    // An I/O failure drops the client into the problems list. Any other throwable
                    // is only logged, and the client stays to be polled again.
                    clients.remove(c);
                    problems.add(c);
                } catch (Throwable t) {
                    Debug.err("Caught throwable "+ t +" for client "+c);
                    Debug.err(t);
                }
            }
            watcher.setIdle();
            Thread.yield();
        }
    }

    private int count = 0;

    public int getCount() {
        return count;
    }

}
