/*
 * Gives bound screens direct access to the IRCService instance; connect only forwards to the
 * service, so calling it through the binder or the service behaves the same.
 */
package org.dratatro.irc;

import android.os.Binder;

import org.dratatro.model.Server;

/**
 * The binder handed to the screens bound to the IRC service
 */
public class IRCBinder extends Binder {
    private final IRCService service;

    public IRCBinder(IRCService service) {
        this.service = service;
    }

    public IRCService getService() {
        return service;
    }

    /**
     * Connects to the server on a worker thread of the service
     */
    public void connect(Server server) {
        service.connect(server);
    }
}
