package com.alnotro.message;

import com.alnotro.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * A BlockingPeer will block on calls to "out",
 * if there is a problem writing to the outgoing
 * stream.  (If the output stream isn't being read,
 * the application will wait until it is.)  To prevent
 * this, a client must terminate the session immediately
 * if it can't be read from, so that blocking calls
 * will just get a terminated connection IOException.
 */
public class BlockingPeer extends AbstractPeer
{
    /**
     * Used by the constructors that take no port.
     */
    static final int portDefault = 12345;

    protected String host;
    protected int port;

    Socket s;
    DataInputStream in;
    DataOutputStream out;

    public BlockingPeer(String host, int port, MessagePeerPrinter printer)
    {
        super(printer);
        this.host = host;
        this.port = port;
    }

    public BlockingPeer(String host, int port, PrintStream out)
    {
        super(out);
        this.host = host;
        this.port = port;
    }

    public BlockingPeer(String host, MessagePeerPrinter printer)
    {
        this(host, portDefault, printer);
    }

    public BlockingPeer(String host, PrintStream out)
    {
        this(host, portDefault, out);
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    boolean connected = false;

    /**
     * Hooks that subclasses can override to wrap the streams; they are only valid once connect()
     * has set s.
     */
    protected OutputStream getOutputStream() throws IOException
    {
        return s.getOutputStream();
    }
    protected InputStream getInputStream() throws IOException
    {
        return s.getInputStream();
    }

    public synchronized void connect() throws IOException
    {
        if (connected)
        {
            println("Already connected!");
            return;
        }
        println("Connecting...");
        Debug.debug("Connecting...");
        try
        {
            s = new Socket(host, port);
            out = new DataOutputStream(getOutputStream());
            in = new DataInputStream(getInputStream());
            println("Connected!");
            Debug.debug("Connected!");

            // Read ID assigned to us by server
            int id = in.readInt();
            setID(id);
            println("Received id=" + id);

            // Set last, so isConnected() stays false until the ID is known.
            connected = true;
        }
        catch (IOException e)
        {
            Debug.err(e);

            // On failure every field is reset, so a later connect() starts fresh; the exception is
            // then rethrown.
            if (s != null)
                try
                {
                    s.close();
                }
                catch (IOException foo)
                {
                }
            s = null;
            out = null;
            in = null;
            println("Failed to connect due to " + e.toString());
            throw e;
        }
    }

    /**
     * Synchronized on this, the monitor lookup() waits on, which makes the notifyAll() below
     * legal. The wait releases the lock, so this call is not blocked by a waiting lookup().
     */
    public synchronized void disconnect()
    {
        if (! connected)
        {
            println("Already disconnected!");
            return;
        }
        println("Disconnecting...");
        // Each close is in its own try, so one failure does not skip the others.
        try
        {if (out != null) out.close();} catch (Exception e) {}
        try
        {if (in != null) in.close();} catch (Exception e) {}
        try
        {if (s != null) s.close();} catch (Exception e) {}

        s = null;
        out = null;
        in = null;
        connected = false;
        // Wake up lookup() calls, whose replies can no longer come
        notifyAll();
        println("Disconnected.");
        Debug.debug("Disconnected.");
    }

     public void sendMessage(Message msg)
     {
        // A local copy, since disconnect() may null the field at any time.
        DataOutputStream out = this.out;
        try
        {
            // With no stream the message is dropped without error. Filling in the sender changes
            // the caller's own Message object.
            if (out != null)
            {
                // Fill in our own ID if no sender is set
                if (msg.getFrom() == Message.NONE)
                    msg.setFrom(getID());
                msg.write(out);
            }
        }
        catch (IOException e)
        {
            // Errors after a disconnect are silent; only a live connection reports the error and
            // disconnects.
            if (connected)
            {
                e.printStackTrace();
                println(e.toString());
                disconnect();
            }
        }
    }

    public Message receiveMessage()
    {
        // A local copy, as disconnect() may null the field at any time
        DataInputStream in = this.in;
		if (in == null)
			return null;

        Message m = null;
        try
        {
            // Blocks!
            // Sync so multiple threads can read one message at a time.
            //   readMessage() waits on a complete message, which might
            //   (rarely) be split across multiple, non-contiguous TCP/IP
            //   packets.  (This may not actually happen in
            //   practice, but the read() returns as long as one or more bytes are
            //   read, and Message can only be created from a fully-read
            //   byte array.)
            synchronized (in)
            {
                m = Message.readMessage(in);
            }
        }
        catch (SocketException e)
        {
            // SocketException is caught before IOException and stays silent once disconnected. Any
            // other IOException is always printed.
            if (connected)
            {
                e.printStackTrace();
                println(e.toString());
                disconnect();
            }
		}
        catch (IOException e)
        {
            e.printStackTrace();
            println(e);
            if (connected)
            {
                disconnect();
            }
        }

        // ============= Process message

        if (m != null)
        {
            Debug.debug("Received: " + m);
            // System messages may be consumed here, and then null is returned.
            if (m.getType() == Message.TYPE_SYSTEM)
                m = processSystemMessage(m);
        }

        return m;
    }

    public boolean isConnected()
    {
        return connected;
    }
}
