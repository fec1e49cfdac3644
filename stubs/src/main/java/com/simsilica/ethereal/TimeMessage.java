/*
 * Stands in for the time part of the object state messages of the unpublished Simsilica
 * ethereal networking library: the server's time sent to its clients.
 */
package com.simsilica.ethereal;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's System.nanoTime() when it sent the message, sent again and again. Reliable, so that
 * it never reaches a client before the server's serializer registrations do.
 */
@Serializable
public class TimeMessage extends AbstractMessage {

    static Logger log = LoggerFactory.getLogger(TimeMessage.class);

    private long time;

    /**
     * For the network serializer.
     */
    public TimeMessage() {
    }

    public TimeMessage( long time ) {
        super(true);
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[time=" + time + "]";
    }
}
