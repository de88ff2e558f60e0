package com.oracle.tuxedo.adapter.net;

import com.oracle.tuxedo.adapter.config.DMRemoteAccessPoint;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.EndPointGroup;
import com.oracle.tuxedo.adapter.tdom.rdsession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import weblogic.wtc.jatmi.TpeIn;
import weblogic.wtc.jatmi.TpeOut;
import weblogic.wtc.jatmi.tplle;

/**
 * Per-connection state shared by concrete transports: the session and its remote access point,
 * protocol, encryption level, copy-on-write flag and keep-alive state.
 */
public abstract class ConnectionContext extends NetworkContext
{
	protected ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();
	protected Lock r = myLock.readLock();
	protected Lock w = myLock.writeLock();
	protected String _myName = null;
	protected String _host = null;
	protected String _addr = null;
	protected boolean _cow = false;
	protected boolean _initiator = false;
	protected int _elevel = 0;
	protected tplle _lle = null;
	/**
	 * Stays 10 until setProtocol is called.
	 */
	protected int _protocol = 10;
	protected rdsession _read_session = null;
	protected DMSession _sess = null;
	protected DMRemoteAccessPoint _rap = null;

	/**
	 * -1 is none of the states 2, 3 or 6 that informKANetActivities acts on, so activity is
	 * ignored until updateKAState sets one of them.
	 */
	protected int _kaState = -1;	// its starting state

	public ConnectionContext()
	{
		super();
	}

	// processing LLE
	/**
	 * public set tplle
	 * 
	 * @param lle
	 */
	public void setLLE(tplle lle)
	{
		_lle = lle;
	}

	/**
	 * public set protocol
	 * 
	 * @param protocol
	 */
	public void setProtocol(int protocol)
	{
		_protocol = protocol;
	}

	/**
	 * public set encrypt level
	 * 
	 * @param level
	 */
	public void setElevel(int level)
	{
		_elevel = level;
	}

	/**
	 * public set copy on write
	 * 
	 * @param copyOnWrite
	 */
	public void setCopyOnWrite(boolean copyOnWrite)
	{
		_cow = copyOnWrite;
	}

	/**
	 * public set the state; only states 2 and 3 are accepted
	 * 
	 * @param state
	 * @return the previous state
	 */
	public int setState(int state)
	{
		w.lock();
		// The old state is read and replaced under the write lock, so a concurrent setState cannot
		// come between the read and the write.
		int old = _state;
		
		// Any other value is ignored without notice. The previous state is returned either way, so
		// the return value alone does not show whether the change took effect.
		if (state == CTX_DISCONNECTED || state == CTX_ESTABLISHED)
			_state = state;
		w.unlock();
		return old;
	}

	// processing session
	public DMSession getSession()
	{
		return _sess;
	}

	public void setSession(DMSession sess)
	{
		// A null session leaves the current session and remote access point unchanged.
		if (sess == null)
			return;
		_sess = sess;
		_rap = sess.getRemoteAccessPoint();
		// _myName is cleared whenever a session is set, so a name built for an earlier session
		// does not carry over.
		_myName = null;
	}

	public rdsession getReadSession() {
		return _read_session;
	}
	
	public void setReadSession(rdsession readSession) {
		_read_session = readSession;
	}
	
	/**
	 * public set remote host name
	 * 
	 * @param host
	 */
	public void setRemoteHost(String host)
	{
		// Leaves _addr as it was. Use setRemoteHostAddress to replace both.
		_host = host;
	}

	/**
	 * public get remote host name
	 * 
	 * @return the remote host name
	 */
	public String getHost()
	{
		return _host;
	}

	/**
	 * public set remote host name and IP address
	 * 
	 * @param host
	 *            - the remote host name
	 * @param addr
	 *            - the remote host IP address
	 */
	public void setRemoteHostAddress(String host, String addr)
	{
		_host = host;
		_addr = addr;
	}

	/**
	 * public is the context a initiator
	 * 
	 * @return is the context a initiator
	 */
	public boolean isInitiatorContext()
	{
		return _initiator;
	}

	/**
	 * Written without the lock, unlike setState.
	 */
	public void updateKAState(int state) {
		_kaState = state;
	}
	
	public void informKANetActivities() {

		// only keep-alive states 2, 3 and 6 are informed of network activity
		switch (_kaState) {
		case 2:
		case 3:
		case 6:
			// With no read session set, the activity is dropped.
			if (_read_session != null) {
				_read_session.informNetActivities();
			}
			
            break;
		default:
			break;
		}
	}
	
	/**
	 * public open channel
	 * 
	 * @param groups
	 *            - 
	 * @return true if connection succeeded else false
	 */
	public abstract boolean open(EndPointGroup[] groups);

	/**
	 * public write data to channel
	 * 
	 * @param buffer
	 *            - bytes to be written to the channel
	 * @param length
	 *            - the length of the bytes to be written
	 * @return the amount of the bytes to be written
	 * @throws IOException
	 */
	public abstract int write(byte[] buffer, int length) throws IOException;

	/**
	 * public read data from the channel and add to the session
	 * 
	 * @return the amount of the bytes to be read
	 * @throws IOException
	 */
	public abstract int read() throws IOException;

	/**
	 * public get local host port number
	 * 
	 * @return local host port number
	 */
	public abstract int getLocalPortNumber();

	/**
	 * public get local host name
	 * 
	 * @return local host name
	 */
	public abstract String getLocalHost();

	/**
	 * public get remote host port number
	 * 
	 * @return remote host port number
	 */
	public abstract int getRemotePortNumber();

	/**
	 * public get remote host name
	 * 
	 * @return remote host name
	 */
	public abstract String getRemoteHost();

	public abstract DataOutputStream getDataOutputStream();

	public abstract DataInputStream getDataInputStream();

	public abstract Socket getSocket();
	public abstract TpeIn getTpeIn();
	public abstract TpeOut getTpeOut();
}
