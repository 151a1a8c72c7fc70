package com.alnotro.message;

import com.alnotro.io.StallOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A message client whose outgoing writes may stall, governed by a chance and a min/max range.
 */
public class StallMessageClient extends MessageClient {
    double chance;
    int min;
    int max;

    public StallMessageClient(String host, int port, PrintStream out, double chance, int min, int max) {
        super(host, port, out);
        this.chance = chance;
        this.min = min;
        this.max = max;
    }

    /**
     * Get the output stream, wrapped so that writes may stall
     *  
     * @return The stalling output stream
     */

    public OutputStream getOutputStream() throws IOException {
        OutputStream out = super.getOutputStream();
        // Each call wraps the underlying stream anew with the same stall settings.
        return new StallOutputStream(out, chance, min, max);
    }
}
