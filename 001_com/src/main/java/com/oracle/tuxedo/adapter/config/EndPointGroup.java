package com.oracle.tuxedo.adapter.config;

import java.util.ArrayList;
import java.util.regex.Pattern;

import weblogic.wtc.jatmi.TPException;

/**
 *
 * A group of endpoints (network address and port number) parsed from
 * a list of network address strings.
 *
 */
public class EndPointGroup {
	private String[] _eps_array;
	protected ArrayList _ep_list;
	protected EndPoint _active;
	
	/**
	 * Constructor
	 *
	 * @param eps list of network address and port strings that represent
	 *     endpoints in a group.
	 *
	 * @throws TPException when network address/port parse fails.
	 */
	public EndPointGroup(String[] eps) throws TPException {
		this._eps_array = eps;
		this._ep_list = new ArrayList();
		String nwAddr;
		for (int i=0; i<eps.length; i++) {
			nwAddr = eps[i];
			// A TPException from parsing any entry propagates out, so no partially built group is
			// returned.
			EndPoint ep = ConfigUtils.parseNetworkAddress(nwAddr);
			// Note, we do not check if this nwAddr already exist.
			_ep_list.add(ep);
		}
		
	}
	
	/**
	 * Search if a hostname can be found in this EndPointGroup.
	 * @param host this is a host name.
	 * @return matching endpoint object, if null mean not found.
	 */
	public EndPoint getEndPointByHostName(String host, String addr)
	{
		// Endpoints are tried in list order and the first match wins. A match is: both names are
		// loopback, one name is a prefix of the other, the endpoint name equals addr, or the
		// endpoint name occurs anywhere in host. Only host is lowercased; addr is compared as
		// given.
		String th = host.toLowerCase();
		for (int i=0; i<this._ep_list.size(); i++) {
			EndPoint ep = (EndPoint)this._ep_list.get(i);
			String t = ep.getHostName().toLowerCase();
			if ((th.equals("127.0.0.1")||th.equals("localhost")) 
					&&(t.equals("127.0.0.1")||t.equals("localhost"))) {
				return ep;
			} else {
				if (th.startsWith(t)||t.startsWith(th)||t.equals(addr)) {
					return ep;
				} else {
					// The endpoint name is quoted, so it is matched literally, '.' included.
					StringBuilder sb = new StringBuilder(".*");
					sb.append(Pattern.quote(t));
					sb.append(".*");
					String pat = sb.toString();
					if (Pattern.matches(pat, th)) {
						return ep;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Return all of the end points in this EndPointGroup.
	 * return ArrayList of the endpoints.
	 */
	public java.util.ArrayList getAllEndPoints() {
		return this._ep_list;
	}
	
	 public void setActiveEndPoint(EndPoint ep) {
		this._active = ep;
	 }
	 
	 public EndPoint getActiveEndPoint() {
		 return this._active;
	 }
	
	
}
