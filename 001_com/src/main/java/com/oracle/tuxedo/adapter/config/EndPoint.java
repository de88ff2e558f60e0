package com.oracle.tuxedo.adapter.config;

import java.net.InetSocketAddress;

/**
 *
 * Network endpoint information includes network address and port.
 *
 */
public class EndPoint {
	private String _addr;
	private String _port_str;
	private int    _port;
	private String _fmtString;
	private InetSocketAddress _isa = null;

	public EndPoint(String addr, String port_str, int port)
	{
		_addr = addr;
		_port_str = port_str;
		_port = port;
		// Built once from the port string as given, not from the int port. So toString can show
		// "//host:0123" while getPortNumber returns 123.
		_fmtString = new String("//"+addr+":"+this._port_str);
	}

	
	/**
	 * Get the host name
	 */
	public String getHostName() {
		return this._addr;
	}

	/**
	 * Get the port number. 
	 * @return port number. 
	 */
	public int getPortNumber() {
		return this._port;
	}
	
	/**
	 * Get InetSocketAddress from host name and port.
	 * @return InetSocketAddress object.
	 */
	public InetSocketAddress getInetSocketAddress()
	{
		// Created lazily and cached. If construction throws, null is returned and the next call
		// tries again.
		if (_isa == null) {
		try {
			_isa = new InetSocketAddress(this._addr, this._port);
		} catch (Exception e) {
		}
		}
		
		return _isa;
	}
		
	public boolean equals(Object other) {
		if (other instanceof EndPoint) {
			EndPoint o_endPoint = (EndPoint)other;
			if ( (o_endPoint.getPortNumber() == this._port)
				&& (this._addr.equalsIgnoreCase(o_endPoint.getHostName()))) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public String toString() {
		return this._fmtString;
	}
	
}
