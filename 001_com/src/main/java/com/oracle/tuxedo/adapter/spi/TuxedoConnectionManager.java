package com.oracle.tuxedo.adapter.spi;

import com.oracle.tuxedo.adapter.TDomainContext;
import com.oracle.tuxedo.adapter.cci.TuxedoJCAConnection;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

import weblogic.wtc.jatmi.TPException;

public class TuxedoConnectionManager implements ConnectionManager {

    private static TuxedoConnectionManager _singleton = null;

    static {
        // Created in the static initializer, so getInstance() never returns null.
        _singleton = new TuxedoConnectionManager();
    }

    /**
     * The connection manager is a singleton.
     */
    public static TuxedoConnectionManager getInstance() {
        return _singleton;
    }

    /**
     * Creates a managed connection from the given factory and wraps it
     * in a TuxedoJCAConnection; a failure is thrown as a ResourceException.
     */
    public Object allocateConnection(ManagedConnectionFactory mcf,
                                    ConnectionRequestInfo cri) throws ResourceException {
        try {
            // The subject is passed as null. A factory returning another type causes a
            // ClassCastException, which is not caught.
            TuxedoManagedConnection tmc = (TuxedoManagedConnection)
                        mcf.createManagedConnection(null, cri);

            TDomainContext ctx = new TDomainContext(null);

	    return new TuxedoJCAConnection(tmc, ctx, null);

        } catch (TPException tpe) {
            throw new ResourceException(tpe.getMessage(), tpe);
        }
    }
}
