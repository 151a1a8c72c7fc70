package com.alnotro.message.server;

import com.alnotro.io.NoDataAvailableException;
import com.alnotro.io.NonBlockingInputStream;
import com.alnotro.message.Message;
import com.alnotro.util.Debug;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A socket-based remote client.
 *
 **/
public class RemoteClient implements Client {
    Socket socket;
    int id;
    long lastSent;
    long lastReceived;
    DataOutputStream out;
    DataInputStream in;
    NonBlockingInputStream inNon;

    private static final int MARKSIZE = 100000;

    /**
     * Creates a new client
     * @param socket the Socket that this client is about.  The constructor sets
     *               the socket's SoTimeout to be 1.
     * @param id     a unique ID for this client
     */
    public RemoteClient(final Socket socket, int id) throws IOException {
        Debug.debug("New remote client " + socket + " " + id);
        this.socket = socket;
        this.id = id;
        lastSent = lastReceived = System.currentTimeMillis();
        // A 1 ms read timeout keeps reads from holding up the single polling loop for long.
        socket.setSoTimeout(1); // we use a NonBlockingInputStream
        makeDataOutputStream();
        makeDataInputStream();

        // FIXME: this should use a Message
        out.writeInt(id);
        out.flush();
    }

    synchronized DataInputStream makeDataInputStream() {
        if (socket == null) {
            in = null;
        } else {
                try {
                    InputStream inSocket = socket.getInputStream();
                    in = new DataInputStream(
                            new NonBlockingInputStream(
                                    new BufferedInputStream(
                                            inSocket)));
                    // Marking at the start lets a partial read be rewound. Up to MARKSIZE bytes
                    // (100000) can be read past the mark and still be reset.
                    in.mark(MARKSIZE);
                } catch (IOException e) {
                    Debug.err(e);
                    in = null;
                }
        }
        return in;
    }

    DataOutputStream makeDataOutputStream() {
        if (socket == null) {
            out = null;
        } else {
                try {
                    out = new DataOutputStream(socket.getOutputStream());
                } catch (IOException e) {
                    Debug.err(e);
                    out = null;
                }
        }
        return out;
    }

    public int getID() {
        return id;
    }

    /**
     * Package-protected, so that no one can change the id of a client
     * @param id The ID of this client
     **/

    void setID(int id) {
        this.id = id;
        // Clears the cached description so toString() shows the new id.
        string = null;
    }

    /**
     * @return a long representing the last time this client sent a
     *         message.  The implementation of getLastSent() and
     *         getLastReceived() is incredibly rudimentary, and overly
     *         broad.  We can fix it if anyone cares
     */
    public synchronized long getLastSent() {
        return lastSent;
    }

    private synchronized void setLastSent(long when) {
        lastSent = when;
    }

    /**
     * @return a long representing the last time this client received a
     *         message.  The implementation of getLastSent() and
     *         getLastReceived() is incredibly rudimentary, and overly
     *         broad.  We can fix it if anyone cares
     */
    public synchronized long getLastReceived() {
        return lastReceived;
    }

    private synchronized void setLastReceived(long when) {
        lastReceived = when;
    }

    /**
     * Returns the DataInputStream for this client
     */

    DataInputStream getDataInputStream() {
        return in;
    }

    /**
     * Returns the DataOutputStream for this client
     */
    DataOutputStream getDataOutputStream() {
        return out;
    }

    /**
     * Sends a message to the client
     * @param m the Message to be sent
     */

    public void sendMessage(Message m) throws IOException {
        // A local copy, as close() may null the field at any time
        DataOutputStream out = this.out;
        if (out == null) {
            Debug.warn("Trying to send message to closed client. " + toString() +
                            " " + m);
            return;
        }
        // Locking on the stream keeps concurrent senders from interleaving the bytes of two
        // messages.
        synchronized (out) {
            m.write(out);
            setLastSent(System.currentTimeMillis());
        }
    }

    /**
     * Receive a message from the client, if possible.
     * @return a Message, or null if one could not be read
     */

    public Message receiveMessage() throws IOException {
        Message message = null;
        // mustReset stays true unless a whole message was read. The finally block then rewinds to
        // the last mark, so a half-arrived message is read again from its start on the next call.
        boolean mustReset = true;
        DataInputStream in = this.in;
        if (in == null) {
            Debug.warn("Trying to receive message from closed client " + toString());
            return null;
        }
        // Make sure there is at least one byte for us to read.  If there
        // are more there, we might as well take a shot at reading them..
        // we will get an exception if we aren't able

        if (in.available() == 0) {
            return null;
        }
        synchronized (in) {
            try {
                message = Message.readMessage(in);
                // Moves the mark past the message just read, so a later reset never replays it.
                in.mark(MARKSIZE);
                mustReset = false;
                setLastReceived(System.currentTimeMillis());

            } catch (NoDataAvailableException eBlock) {
                // No data was available.  Reset the dataStream so that we
                // can try again in a while.
                Debug.debug("Client " + getID() + ": Partial read");

            } catch (IOException e) {
                Debug.err("Client " + getID() + ": " + e);
                // The stream is still reset in finally before this reaches the caller. Receiver
                // treats it as a dead client.
                throw e;

            } catch (Throwable t) {
                Debug.err("Client " + getID() + ": Caught throwable " + t +
                        ". Resetting stream.");
                Debug.err(t);
                // The same bytes would fail again on every retry, so this ends the client too.
                throw new IOException(t);
            } finally {
                if (mustReset) {
                    in.reset();
                }
            }
        }
        return message;
    }

    /**
     * Closes this client -- closes all the streams and the socket
     **/

    public synchronized void close() {
        // Each close is attempted separately, and its errors are ignored, so one failure does not
        // leave the other resources open.
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        // With the fields nulled, later sends and receives log a warning and return instead of
        // using closed streams.
        socket = null;
        out = null;
        in = null;
    }

    String string;

    /**
     * @return   a description of this client
     **/

    public String toString() {
        if (string == null) {
            string = "Client[" + id + "," + socket + "]";
        }
        return string;
    }
}
