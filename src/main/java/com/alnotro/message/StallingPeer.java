package com.alnotro.message;

import com.alnotro.io.StallOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A blocking message peer whose output may stall
 */

public class StallingPeer extends BlockingPeer {
    /**
     * Stall probability and the min/max bounds, passed unchanged to StallOutputStream.
     */
    double chance;
    int min;
    int max;

    public StallingPeer(String host, int port, PrintStream out, double chance, int min, int max) {
        super(host, port, out);
        this.chance = chance;
        this.min = min;
        this.max = max;
    }

    /**
     *  Get the output stream, wrapped so that writes may stall
     *  
     * @return    The stalling output stream
     */

    public OutputStream getOutputStream() throws IOException {
        OutputStream out = super.getOutputStream();
        // Each call returns a new stalling wrapper around the parent's stream.
        return new StallOutputStream(out, chance, min, max);
    }
}
