/*
 * Stands in for com.simsilica.bpos.net.SharedObjectUpdater of the unpublished Simsilica body
 * position library: the client service that moves the bodies of the objects the EtherealClient
 * shares. Nothing is shared before the player is in the world, so it only finds its
 * EtherealClient yet.
 */
package com.simsilica.bpos.net;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.simsilica.ethereal.EtherealClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the shared objects of the client's EtherealClient.
 */
public class SharedObjectUpdater extends AbstractClientService {

    static Logger log = LoggerFactory.getLogger(SharedObjectUpdater.class);

    private EtherealClient ethereal;

    public SharedObjectUpdater() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.ethereal = getService(EtherealClient.class);
        log.info("onInitialize() ethereal:" + ethereal);
    }
}
