/*
 * Remote EJB home whose create returns a TuxedoService, the service EchoBean is exported through.
 */
package com.oracle.tuxedo.adapter.svc;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

import weblogic.wtc.jatmi.TuxedoService;

/** Remote home of EchoBean. */
public interface EchoHome extends EJBHome
{
	TuxedoService create() throws CreateException, RemoteException;
}
