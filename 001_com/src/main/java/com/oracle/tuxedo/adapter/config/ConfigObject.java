/*
 * Tracks the lifecycle of a configuration object. Each instance carries a type code, a sequence
 * number taken from a counter shared by all instances, an optional factory name and a state. The
 * state moves from NEW to PREPARED to ACTIVATED, may go to SUSPENDED and back, and ends at
 * DEACTIVATED. Transition methods take the write lock and change state only from their allowed
 * source states, ignoring every other call, while the isObject queries take the read lock.
 * Subclasses share the protected lock pair to guard their own fields.
 */
package com.oracle.tuxedo.adapter.config;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConfigObject
{
	// Locks need for synchronizing object state updates
	protected ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();
	/**
	 * Both views come from one lock, so a subclass holding w excludes the state transitions and
	 * the isObject queries.
	 */
	protected Lock r = myLock.readLock();
	protected Lock w = myLock.writeLock();

	// Reserving lowest 4 bits for state
	public static final int OBJ_ST_NEW = 0;
	public static final int OBJ_ST_PREPARED = 0x01;
	public static final int OBJ_ST_ACTIVATED = 0x02;
	public static final int OBJ_ST_SUSPENDED = 0x03;
	public static final int OBJ_ST_DEACTIVATED = 0x04;

	protected int _state = OBJ_ST_NEW;

	// Reserving higher 4 bits for object type
	public static final int OBJ_TY_SHIFT = 28;

	// Reserving remaining low 28 bits for an object sequence number ...
	public static final int OBJ_SEQ_MASK = 0xfffffff;

	public static final int OBJ_TY_RESOURCES = 0;
	public static final int OBJ_TY_LAP = 1;
	public static final int OBJ_TY_RAP = 2;
	public static final int OBJ_TY_SESSION = 3;
	public static final int OBJ_TY_PROFILE = 4;
	public static final int OBJ_TY_IMPORT = 5;
	public static final int OBJ_TY_EXPORT = 6;

	protected int _type;
	protected int _seq;

	private static int _no = 0;
	private static Object _lock = new Object();

	protected String _factory_name = null;

	/**
	 * Each construction takes the next value of the shared counter, so the first object built gets
	 * 0 and the second gets 1; the static _lock makes the read and the increment one step across
	 * threads.
	 */
	ConfigObject(int type)
	{
		_type = type;
		synchronized (_lock)
		{
			_seq = _no ++;
		}
	}

	public void prepareObject()
	{
		w.lock();
		// Checking and setting under the write lock keeps two concurrent callers from both seeing
		// NEW; in any other state the call does nothing.
		if (_state == OBJ_ST_NEW)
		{
			_state = OBJ_ST_PREPARED;
		}
		w.unlock();
	}

	public void activateObject()
	{
		w.lock();
		// A NEW object is left NEW here, so prepareObject must come first; SUSPENDED objects can
		// be reactivated.
		if (_state == OBJ_ST_PREPARED || _state == OBJ_ST_SUSPENDED)
		{
			_state = OBJ_ST_ACTIVATED;
		}
		w.unlock();
	}

	public void suspendObject()
	{
		w.lock();
		if (_state == OBJ_ST_ACTIVATED)
		{
			_state = OBJ_ST_SUSPENDED;
		}
		w.unlock();
	}

	public void deactivateObject()
	{
		w.lock();
		// A NEW or PREPARED object is not moved to DEACTIVATED and keeps its state.
		if (_state == OBJ_ST_ACTIVATED
			|| _state == OBJ_ST_SUSPENDED)
		{
			_state = OBJ_ST_DEACTIVATED;
		}
		w.unlock();
	}

	public boolean isObjectNew()
	{
		r.lock();
		try
		{
			return (_state == OBJ_ST_NEW);
		}
		finally
		{
			r.unlock();
		}
	}

	public boolean isObjectPrepared()
	{
		r.lock();
		try
		{
			return (_state == OBJ_ST_PREPARED);
		}
		finally
		{
			r.unlock();
		}
	}

	public boolean isObjectActivated()
	{
		r.lock();
		try
		{
			return (_state == OBJ_ST_ACTIVATED);
		}
		finally
		{
			r.unlock();
		}
	}

	public boolean isObjectSuspended()
	{
		r.lock();
		try
		{
			return (_state == OBJ_ST_SUSPENDED);
		}
		finally
		{
			r.unlock();
		}
	}

	public boolean isObjectDeactivated()
	{
		r.lock();
		try
		{
			return (_state == OBJ_ST_DEACTIVATED);
		}
		finally
		{
			r.unlock();
		}
	}

	public int getObjectState()
	{
		return _state;
	}

	public int getObjectType()
	{
		return _type;
	}

	public void setFactoryName(String factory)
	{
		_factory_name = factory;
	}

	public String getFactoryName()
	{
		return _factory_name;
	}

	/**
	 * Maps a type code to a label, e.g. 5 gives "Import"; any code outside 0 to 6 gives "Unknown".
	 */
	public static String getObjectTypeString(int type)
	{
		switch (type)
		{
			case OBJ_TY_IMPORT :
				return "Import";
			case OBJ_TY_EXPORT :
				return "Export";
			case OBJ_TY_PROFILE :
				return "SessionProfile";
			case OBJ_TY_SESSION :
				return "Session";
			case OBJ_TY_RESOURCES :
				return "Resources";
			case OBJ_TY_LAP :
				return "LocalAccessPoint";
			case OBJ_TY_RAP :
				return "RemoteAccessPoint";
			default :
				return "Unknown";
		}
	}
}
