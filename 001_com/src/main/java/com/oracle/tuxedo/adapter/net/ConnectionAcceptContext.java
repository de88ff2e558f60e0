package com.oracle.tuxedo.adapter.net;

import com.oracle.tuxedo.adapter.config.DMLocalAccessPoint;
import com.oracle.tuxedo.adapter.config.EndPointGroup;
import com.oracle.tuxedo.adapter.tdom.OatmialListener;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base for contexts that listen and accept connections for a local access point. Subclasses
 * provide the listening and accept steps and build a context for each accepted channel or socket.
 */
public abstract class ConnectionAcceptContext extends NetworkContext
{
	protected String _myName = null;
	protected DMLocalAccessPoint _lap = null;
	protected OatmialListener _oatmial = null;
	/**
	 * This lock is kept for subclasses; no method here takes it.
	 */
	protected ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();
	protected Lock r = myLock.readLock();
	protected Lock w = myLock.writeLock();

	/**
	 * public constructor
	 * @param lap
	 * @param oat
	 */
	public ConnectionAcceptContext(DMLocalAccessPoint lap, OatmialListener oat)
	{
		_lap = lap;
		_oatmial = oat;
	}

	public abstract boolean listening(EndPointGroup[] groups);

	public abstract boolean accept();

	/**
	 * accept one connection
	 * 
	 * @param channel
	 * @return NetworkContext, the tplle context
	 */
	public abstract NetworkContext accepted(SocketChannel channel);
	/**
	 * accept one connection
	 *
	 * @param socket
	 * @return ConnectionContext, the tplle context
	 */
	public abstract ConnectionContext accepted(Socket socket);

	/**
	 * public set oatmial listener
	 * 
	 * @param oat
	 */
	public void setOatmialListener(OatmialListener oat)
	{
		// Replaces the listener given to the constructor.
		_oatmial = oat;
	}

	/**
	 * public get oatmial listener
	 * 
	 * @return oatmial listener
	 */
	public OatmialListener getOatmialListener()
	{
		return _oatmial;
	}
}
