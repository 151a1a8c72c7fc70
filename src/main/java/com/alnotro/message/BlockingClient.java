package com.alnotro.message;

import com.alnotro.io.Writeable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Wrapper around a client's socket connection.
 */

public class BlockingClient
{
    Socket socket;
    int id;

    // Times of the last send and receive
    long lastSent, lastReceived;

    ObjectOutputStream out;
    ObjectInputStream inObj;
    InputStream in;

    private static final int BUFSIZE = 4096;

    /**
     * Lets only the classes of a Message and its payloads be read; any other class is refused
     * before an object of it is made.
     */
    private static final ObjectInputFilter PAYLOADS = info -> {
        // A null class means the check concerns limits such as depth or array length rather than a
        // class, so other limits decide.
        Class<?> c = info.serialClass();
        if (c == null)
            return ObjectInputFilter.Status.UNDECIDED;
        // && binds tighter than ||, so the java.lang prefix applies only to Number subclasses.
        // This admits the boxed numbers and keeps Number subclasses from other packages out.
        return c == byte[].class || c == String.class || c == Boolean.class || c == Character.class
            || c.getName().startsWith("java.lang.") && Number.class.isAssignableFrom(c)
            || Writeable.class.isAssignableFrom(c)
            ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    };

    /**
     * Create from an existing Socket.
     *
     * @param socket socket to communicate over
     * @param id id to assign client (see {@link com.alnotro.message.BlockingMessageServer})
     */
	public BlockingClient(Socket socket, int id) throws IOException
    {
        this.socket = socket;
        this.id = id;
        // Both times start at creation, so idle time counts from when the socket was wrapped.
        lastSent = lastReceived = System.currentTimeMillis();
        out = null;
        in = null;
    }

    /**
     * Returns the ID of this peer.
     */
    public int getID()
    {
        return id;
    }

    /**
     * Send msg to peer.  Peer must be connected.
     * @param m the message to send to peer
     */
    public synchronized void sendMessage(Message m) throws IOException
    {
		// Made on first send and only once: its constructor writes the stream header the peer
		// reads, and a second header would corrupt the stream.
		if (out == null)
        	out = new ObjectOutputStream(socket.getOutputStream());

        out.writeObject(m);
        lastSent = System.currentTimeMillis();
    }

    /**
     * Wait for message from peer.  Peer must be connected.
     *
     * @returns message or null if the read was interrupted.
     */
    public synchronized Message receiveMessage() throws IOException
    {
        Message m = null;
        if (in == null)
        {
            try
            {
                in = socket.getInputStream();
                // This constructor blocks until the peer's header arrives. On a timeout the fields
                // are reset so the next call retries.
                inObj = new ObjectInputStream(in);
                // Must be set before the first readObject(), because the filter cannot be changed
                // once reading has started.
                inObj.setObjectInputFilter(PAYLOADS);
            }
            catch (InterruptedIOException e)
            {
                inObj = null;
                in = null;
                return null;
            }
        }
        try
        {
            // A class refused by the filter fails here as an InvalidClassException, which is an
            // IOException.
            m = (Message) inObj.readObject();
            lastReceived = System.currentTimeMillis();
        }
        catch (ClassNotFoundException e)
        {
            // Wrapped so that callers only have to handle IOException.
            throw new IOException(e);
        }
        catch (InterruptedIOException e)
        {
            // No new data; return null
        }
        // Both this method and sendMessage() lock this object, so a send waits while a read is
        // blocked here.
        return m;
    }

    /**
     * Close the connection.
     */
    public void close()
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
