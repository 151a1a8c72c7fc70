package com.alnotro.message;

import com.alnotro.util.Debug;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract MessageClient and MessageServer
 *
 * To receive messages, create a thread like this:
 * <br><br>
 *<code>
 *     while (isConnected())<br>
 *     {<br>
 *         Message m = receiveMessage();<br>
 *         if (m != null)<br>
 *             // Do message processing<br>
 *     }
 *</code><br><br> The message can be null if, for example, you read a
 *system message that you clients probably shouldn't care about, like PING.
 */

public abstract class AbstractPeer implements MessagePeer, Runnable
{
    /**
     * Each constructor sets just one of printer and outPrint; the other stays null, so print()
     * checks both.
     */
    protected MessagePeerPrinter printer;
    protected PrintStream outPrint;

    /**
     * Vector methods lock the Vector itself, which is the same lock run() takes when cloning it.
     */
    protected Vector listeners = new Vector();

    protected boolean doSendSystemMessages = false;

    /**
     * @param printer Callback to print log messages to
     */
    public AbstractPeer(MessagePeerPrinter printer)
    {
        this.printer = printer;
    }

    /**
     * @param outPrint Stream to print log messages to
     */
    public AbstractPeer(PrintStream outPrint)
    {
        this.outPrint = outPrint;
    }

    /**
     * Send msg to peer.
     *
     * @param msg the message to send to peer
     */
    public abstract void sendMessage(Message msg);

    /**
     * Wait for message from peer.
     * <p>
     * <b>IMPORTANT</b> Only one thread should call this method at a time.
     * </p>
     *
     * @returns message or null if none available
     */
    public abstract Message receiveMessage();

    /**
     * Terminate connection to peer.  Ignored if peer is already disconnected.
     * Not necessary to call if peer is a server (clients *should* close
     * connections).
     */
    public abstract void disconnect();

    /**
     * Connect to peer.
     *
     */
    public abstract void connect() throws IOException;
    public abstract boolean isConnected();

    /**
     * Stays 0 until a subclass calls setID(), which BlockingPeer does in connect().
     */
    private int id = 0;
    public int getID()
    {
        return id;
    }
    void setID(int id)
    {
        this.id = id;
    }

    /**
     * Should WELCOME system messages be passed on to the receiver
     * instead of being dropped?
     */
    public void setSendSystemMessages(boolean doIt)
    {
        doSendSystemMessages = doIt;
    }

    /**
     * Add a listener to Message receive events.
     */
    public void addMessageListener(MessageListener x)
    {
        listeners.addElement(x);
    }

    /**
     * Remove a listener to Message receive events.
     */
    public void removeMessageListener(MessageListener x)
    {
        listeners.removeElement(x);
    }

    /**
     * Start a thread to receive messages from the MessagePeer and fire events
     * for {@link MessageListener}
     */
    public void start()
    {
        // Cleared first so an earlier stop() does not end the new thread at once. Each call starts
        // another thread, but receiveMessage() allows only one reader, so call this once.
        doStop = false;
        (new Thread(this,"AbstractPeer Receiver")).start();
    }

    /**
     * Stop a thread to receive messages from the MessagePeer and fire events
     * for {@link MessageListener}
     */
    public void stop()
    {
        doStop = true;
    }
    /**
     * volatile so the receiver thread sees a stop() made from another thread.
     */
    volatile boolean doStop = false;

    /**
     * Waits for a message to get receiveMessages(), and fires a
     * {@link MessageEvent} to any {@link MessageListener}s it finds.
     */
    public void run()
    {
        // stop() only takes effect after the current receiveMessage() returns, and that call may
        // block.
        while (isConnected() && !doStop)
        {
            Thread.yield();
            Debug.debug("Waiting for message");
            Message m = receiveMessage();
            if (m != null)
            {
                MessageEvent e = new MessageEvent(this, m);

                // Copy in case a listener does some add/removing
                Vector v;
                synchronized(listeners)
                {
                    // Dispatch works on a copy, so a listener that adds or removes listeners does
                    // not shift the indices in the loop below.
                    v = (Vector)listeners.clone();
                }

                for (int i=0; i<v.size(); i++)
                {
                    MessageListener l = (MessageListener)v.elementAt(i);
                    l.messageArrived(e);
                }
            }
        }
    }

    // ============= System message methods

    /**
     * Returns null if message was processed by processSystemMessage,
     * otherwise returns the message.
     */
    protected Message processSystemMessage(Message m)
    {
        // Only for TYPE_SYSTEM messages; any other payload fails this cast.
        SystemData data = (SystemData) m.getData();
        switch (data.getSubtype())
        {
        case SystemData.WELCOME:
            // WELCOME is dropped unless setSendSystemMessages(true) was called.
            if (!doSendSystemMessages)
            {
                m = null;
            }
            break;

        // BIND_REPLY is always returned to the caller, whether it succeeded or failed.
        case SystemData.BIND_REPLY:
            // Bind response
            if (data.getVal() != SystemData.STATUS_OK)
            {
                Debug.warn("Bind failed: " + data.getStr());
                println("Bind failed: " + data.getStr());
            }
            break;

        // The GOODBYE message itself is still returned after disconnecting.
        case SystemData.GOODBYE:
            disconnect();
            break;

        case SystemData.LOOKUP_REPLY:
            // Lookup response: cache it and wake up waiting lookup() calls
            {
                String name = data.getStr();
                // Replies meaning unbound are cached too, so later lookups of that name return at
                // once without asking again.
                Integer id = new Integer(data.getVal());
                lookups.put(name, id);
                // The entry is stored before notifying, so every woken lookup() can find its
                // reply. The lock is this, the same monitor lookup() waits on.
                synchronized (this)
                {
                    notifyAll();
                }
                break;
            }

        // Unknown subtypes are dropped, so the caller gets null.
        default:
            // Ignore all other SUBTYPEs
            Debug.err("Unknown System Message type " + m.getType());
            Debug.err(m);
            m = null;
        }
        return m;
    }

    // ==========  Include a peer ID in output to the stream
    void println(Object o)
    {
        print(o.toString() + "\n");
    }

    void print(Object o)
    {
        String s = o.toString();
        if (outPrint != null)
        {
            // Only the stream gets the time and ID prefix; with one output set per constructor,
            // printer receives the raw text.
            Date now = new Date();
            s =
                (now.getHours()) + ":" + now.getMinutes() + ":" +
                now.getSeconds() +
                " Client " + getID() +
                "\t" + s;
            // println() has already added a newline, so do not add a second one.
            outPrint.print( s.endsWith("\n") ? s : s + '\n');
        }
        if (printer != null)
            printer.messagePeerPrint(s);
    }

    // ============= Binding Service methods

    private Hashtable lookups = new Hashtable();

    /**
     * Instruct the target to bind to a name.
     *
     * @param name Name to create local binding for
     */
    public void bind(String name)
    {
        // No reply is awaited; the answer comes back later as a BIND_REPLY, which
        // processSystemMessage() logs.
        Message m = new Message(
            getID(), Message.NONE,
            SystemData.makeBindRequest(name, getID()));
        sendMessage(m);
    }

    /**
     * Lookup an instance UID given a name.  Waits until the lookup
     * response from remote arrives (processSystemMessage() wakes the
     * waiting thread), and logs a warning if name remains unbound.
     * Gives up with 0 if the peer is or gets disconnected, or the
     * waiting thread is interrupted.
     * <p>
     * If name is cached, doesn't wait.
     * </p>
     * @param name Name to query remote for
     * @return UID or 0 if not found
     */
    public int lookup(String name)
    {
        // See if we know UID
        Integer id = (Integer)lookups.get(name);
        // Only processSystemMessage() fills lookups, so another thread must be reading messages,
        // for example through start(). If no thread reads, this waits until disconnect.
        if (id == null)
        {
            // Nope, call for help
            Message m =
                new Message(
                    getID(), Message.NONE,
                    SystemData.makeLookupRequest(name));
            Debug.debug("Sending: " + m);
            sendMessage(m);

            // and wait for response (ugh!)
            synchronized (this)
            {
                // notifyAll() wakes waiters for every name, so check again for this name after
                // each wake.
                while ((id = (Integer)lookups.get(name)) == null)
                {
                    // disconnect() notifies waiters, so they reach this check and give up.
                    if (!isConnected())
                        return Message.NONE;
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        // Restore the interrupt status so the caller can still see the interrupt.
                        Thread.currentThread().interrupt();
                        return Message.NONE;
                    }
                }
            }
        }

        int val = id.intValue();
        // An unbound name comes back as Message.NONE.
        if (val == Message.NONE)
        {
            println(name + " not bound");
            Debug.warn(name + " not bound");
        }
        return val;
    }
}
