/*
 * EJB remote interface whose service method turns a TPServiceInformation into a Reply, or throws
 * TPException, TPReplyException or RemoteException.
 */
package weblogic.wtc.jatmi;

import com.oracle.tuxedo.adapter.tdom.TPServiceInformation;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TuxedoService extends EJBObject {

	public Reply service(TPServiceInformation serviceinfo)
			throws TPException,TPReplyException,RemoteException;

}
