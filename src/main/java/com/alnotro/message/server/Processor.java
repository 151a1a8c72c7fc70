/*
 * Takes messages off the incoming queue one at a time and routes each by its "to" field, after
 * first handing it to the server's dispatchMessage. Messages addressed to the server are handled
 * as system requests, and broadcasts are expanded by the Splitter. All other messages are
 * delivered straight to the client with that id. Replies to system requests are not sent directly;
 * they are added back onto the incoming queue and reach the requester through this same loop.
 * Clients that fail a send or misuse a bind request are moved from the client set into the shared
 * problems list.
 */
package com.alnotro.message.server;

import com.alnotro.message.Message;
import com.alnotro.message.SystemData;
import com.alnotro.util.ActiveTask;
import com.alnotro.util.Debug;
import com.alnotro.util.Queue;

import java.io.IOException;
import java.util.List;

/**
 * The process that takes a message from the incoming Queue and deals it out
 * to the proper client or clients.  It handles system messages, broadcasts
 * (to == -1), etc.
 *
 **/

public class Processor extends ActiveTask {
    MessageServer server;
    ClientSet clients;
    /**
     * Clients taken out of the active set, after a failed send or a bind request for another id.
     */
    List problems;
    Queue incoming;
    Splitter splitter;
    ProcessorCounter counter;
    Namer namer;

    public Processor(MessageServer server,
                     Queue incoming,
                     ClientSet clients,
                     java.util.List problems,
                     Splitter splitter,
                     ProcessorCounter counter,
                     Namer namer) {
        super("Processor");
        this.server = server;
        this.incoming = incoming;
        this.clients = clients;
        this.problems = problems;
        this.counter = counter;
        this.namer = namer;
        this.splitter = splitter;
        // With no Splitter given, one is built that writes its copies back onto this same incoming
        // queue. It is registered as a server listener so it follows client additions and
        // removals.
        if (splitter == null) {
            this.splitter = new Splitter(incoming, clients);
            server.addMessageServerListener(this.splitter);
        }
    }

    public void run() {
        while (!doStop) {
            watcher.setIdle();
            Thread.yield();
            Message m = (Message) incoming.remove();
            watcher.set("Received " + m);
            // A null skips dispatch, routing and counting, and the loop goes on to the next
            // message.
            if (m == null) {
                Debug.err("Weird -- null message received");
                continue;
            }
            Debug.debug("Processing " + m);
            watcher.set("Dispatching " + m);
            // Every non-null message is dispatched, including system and broadcast messages. With
            // the default Splitter, each broadcast copy comes back through this loop and is
            // dispatched again.
            server.dispatchMessage(m);
            watcher.set("Sending " + m);
            int to = m.getTo();
            // A "to" of NONE addresses the server itself; only system messages are acted on and any
            // other type is dropped here.
            if (to == Message.NONE) {
                if (m.getType() == Message.TYPE_SYSTEM) {
                    processSystemMessage(m);
                }
            } else if (to == Message.ALL) {
                // The original broadcast is not delivered itself; only its per-client copies are.
                Debug.debug("Splitting " + m);
                splitter.sendMessage(m);
            } else {
                Client recipient = clients.get(to);
                if (recipient == null) {
                    // The message is dropped, but it is still counted below.
                    Debug.warn("No known recipient for message " + m);
                } else {
                    watcher.set("Sending " + m + " to " + recipient);
                    if (!deliverMessage(m, recipient)) {
                        // Once removed, later messages to this id find no recipient and are
                        // dropped.
                        problem(recipient);
                    }
                }
                // Transit is counted only for messages sent to a single client id. For example, a
                // message created at 5000 ms and reaching here at 5120 ms records 120.
                counter.messageProcessed(this,
                        (int) (System.currentTimeMillis() -
                                m.getWhenCreated()));
            }
        }
    }

    /**
     * Only bind and lookup subtypes are acted on; any other subtype falls through the switch and
     * is ignored.
     */
    protected void processSystemMessage(Message m) {
        // FIXME: this is conclusive proof we need some sub-classing action
        SystemData data = (SystemData) m.getData();
        int subtype = data.getSubtype();
        switch (subtype) {
            case SystemData.BIND_REQUEST: {
                // bind request: check if $from == target
                // Record binding of client $from
                int id = m.getFrom();
                String name = data.getStr();
                // A client may bind a name only to its own id. For example, client 7 asking to
                // bind id 9 gets no reply and is moved to problems.
                if (id != data.getVal()) {
                    System.err.println("WARNING: client " + id + " tried to bind client " + data.getVal());
                    problem(clients.get(id));
                } else {
                    namer.bind(name, id);
                    Message reply = new Message(Message.NONE,
                            id, SystemData.makeBindReply(SystemData.STATUS_OK, name));
                    System.err.println("Injecting " + reply);
                    watcher.set("Injecting " + reply);
                    incoming.add(reply);
                    watcher.set("Injected " + reply);
                }
            }
            break;
            case SystemData.LOOKUP_REQUEST: {
                // Lookup name
                String name = data.getStr();
                // The reply carries whatever id the namer returns, and it is addressed to the
                // sender of the request.
                int id = namer.lookup(name);
                Message reply = new Message(Message.NONE,
                        m.getFrom(), SystemData.makeLookupReply(id, name));
                System.err.println("Injecting " + reply);
                watcher.set("Injecting " + reply);
                incoming.add(reply);
                watcher.set("Injected " + reply);
            }
            break;
        }
    }

    /**
     * Removing before adding keeps the client out of the active set once it is in the problems
     * list.
     */
    private void problem(Client c) {
        Debug.debug("Moving " + c + " to problems list");
        clients.remove(c);
        problems.add(c);
    }


    /**
     * Only IOException is turned into a false return; the caller treats false as a dead client.
     */
    private boolean deliverMessage(Message m, Client c) {
        try {
            Debug.debug("Sending " + m + " to " + c.getID());
            c.sendMessage(m);
            return true;
        }
        catch (IOException ioe) {
            Debug.err("Client " + c.getID() + ": " + ioe);
        }
        return false;
    }
}
