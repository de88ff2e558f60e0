package com.oracle.tuxedo.adapter.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the sessions of one link, keyed by session name and kept in insertion order, so snapshots
 * list sessions in the order they were added.
 */
public class SessionLink extends ConfigObject
{
	protected String _name;
	protected LinkedHashMap<String, DMSession> _map;

	public SessionLink(String name, int type)
	{
		super(type);

		_name = name;
		_map = new LinkedHashMap<String, DMSession>();
	}

	/**
	 * public add a session to the link
	 * 
	 * @param session
	 *            - input, the session to be added
	 */
	public void addSessionToLink(DMSession session)
	{
		if (session == null)
			return;

		String key = session.getSessionName();

		w.lock();
		// A duplicate session name keeps the session already stored and silently drops the new
		// one. The lock is released on this early path as well.
		if (_map.containsKey(key)) {
			w.unlock();
			return;
		}

		_map.put(key, session);	// put one session into map based on the session name as key
		w.unlock();
	}

	/**
	 * public get one session in the link by its name
	 * 
	 * @param name
	 *            - input, the session name
	 * @return the session with the given name. If none found, return null
	 */
	public DMSession getSessionByNameFromLink(String name)
	{
		DMSession s = null;

		r.lock();
		if (_map.containsKey(name)) {
			s = _map.get(name);
		}
		r.unlock();

		return s;
	}

	/**
	 * public get all sessions in the link
	 * 
	 * @return an array of all sessions in the link, or null if the link is empty
	 */
	public DMSession[] getAllSessionsFromLink()
	{
		DMSession[] sessions = null;

		r.lock();

		// Returns null rather than an empty array when there are no sessions. The copy is taken
		// under the lock, so callers can walk it while the map changes.
		if (!_map.isEmpty()) {	// need to capture the snap shot
			@SuppressWarnings("unchecked")
			Object[] entries = _map.entrySet().toArray();

			sessions = new DMSession[entries.length];
			for (int i = 0; i < entries.length; i++) {
				sessions[i] = (DMSession) ((Map.Entry) entries[i]).getValue();
			}
		}
		r.unlock();

		return sessions;
	}

	/**
	 * public remove all sessions from the link
	 * 
	 * no input or output
	 */
	public void removeAllSessionsFromLink()
	{
		w.lock();
		if (!_map.isEmpty()) {
			_map.clear();
		}
		w.unlock();
	}

	/**
	 * public remove a session from the link by its name
	 * 
	 * @parm sname - a session name
	 */
	public void removeSessionFromLinkByName(String sname)
	{
		w.lock();
		// A null or empty name does nothing.
		if (sname != null && sname.length() != 0 && !_map.isEmpty()) {
			_map.remove(sname);
		}
		w.unlock();
	}

	/**
	 * public remove a specific session from the link
	 * 
	 * @param session
	 *            - the session to be removed
	 */
	public void removeSessionFromLink(DMSession session)
	{
		if (session != null) {
			removeSessionFromLinkByName(session.getSessionName());
		}
	}

	/**
	 * public get a string representation of the link
	 * 
	 * @return a string representation of the link
	 */
	public String getSessionLinkString()
	{
		StringBuilder sb = new StringBuilder(_name + " SessionLink(");

		// For a link named L1 holding sessions a and b this gives "L1 SessionLink(a, b)", and "L1
		// SessionLink()" when the link is empty.
		DMSession sa[] = getAllSessionsFromLink();
		if (sa != null) {
			for (int i = 0; i < sa.length; i++) {
				if (i == 0)
					sb.append(sa[i].getSessionName());
				else
					sb.append(", " + sa[i].getSessionName());
			}
		}
		sb.append(")");

		return sb.toString();
	}
}
