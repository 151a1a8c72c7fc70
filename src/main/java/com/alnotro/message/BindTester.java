package com.alnotro.message;

import com.alnotro.util.Debug;
import com.alnotro.util.Options;

import java.io.IOException;
import java.util.Properties;

public class BindTester implements MessageListener
{
    /**
     * Ignores every event; this listener exists only to be registered on both clients.
     */
    public void messageArrived(MessageEvent e)
    {
    }

    public static void main(String[] args) throws IOException
    {
        Properties defaults = new Properties();
        defaults.put("host", "127.0.0.1");
        defaults.put("port", "12345");
        Options opts = new Options(defaults, args);

        // ** Create **

        // First client
        MessageClient fred =
            new MessageClient(opts.getString("host"), opts.getInt("port"), System.out);
        fred.addMessageListener(new BindTester());
        // Sends debug logging to standard error, apart from the progress lines on standard output.
        Debug.logger.setLog("debug", System.err);
        fred.connect();
        System.out.println("Fred made");

        // Second client
        MessageClient barney =
            new MessageClient(opts.getString("host"), opts.getInt("port"), System.out);
        barney.addMessageListener(new BindTester());
        barney.connect();
        System.out.println("Barney made");

        // ** Bind **
        // Send bind request of each client
        fred.bind("Fred");
        System.out.println("Fred bound");
        barney.bind("Barney");
        System.out.println("Barney bound");

        // Start listener threads
        (new Thread(fred)).start();
        (new Thread(barney)).start();

        // ** Lookup **
        // Lookup names from the clients
        System.out.println("Lookup Fred = " + fred.lookup("Fred"));
        System.out.println("Lookup Barney = " + barney.lookup("Barney"));
        // Looks up the name the other client bound.
        System.out.println("Lookup Fred = " + barney.lookup("Fred"));
        // No client binds Wilma, so this prints the result for an unbound name.
        System.out.println("Lookup Wilma = " + barney.lookup("Wilma"));

        // ** Disconnect **
        fred.disconnect();
        barney.disconnect();
    }
}
