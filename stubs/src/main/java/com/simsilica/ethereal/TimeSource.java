/*
 * Stands in for com.simsilica.ethereal.TimeSource of the unpublished Simsilica ethereal
 * networking library: the server's time as a client sees it.
 */
package com.simsilica.ethereal;

/**
 * The server's time in nanoseconds (System.nanoTime() on the server) as the client estimates it.
 */
public interface TimeSource {

    public long getTime();
}
