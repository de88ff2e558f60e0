/*
 * Represents a local access point. The constructor turns each configured network address into its
 * own single-address endpoint group. It picks SSL or plain-socket accept handling depending on
 * whether an identity key store is configured, and builds a listener over the groups.
 * startListener opens the listening sockets only when the object is activated and has mapped
 * sessions. shutdown removes all sessions, tears down the accept context if it is listening, and
 * deactivates the object. The SSL getters read key-store settings from the bean and decrypt stored
 * passphrases with the supervisor's encryption service.
 */
package com.oracle.tuxedo.adapter.config;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.net.ConnectionAcceptContext;
import com.oracle.tuxedo.adapter.net.SSLAcceptContext;
import com.oracle.tuxedo.adapter.net.SSLSocketUtils;
import com.oracle.tuxedo.adapter.net.SocketAcceptContext;
import com.oracle.tuxedo.adapter.tdom.OatmialListener;
import com.oracle.tuxedo.adapter.tja.TJAService;
import com.oracle.tuxedo.common.EncryptionService;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;
import com.oracle.tuxedo.utils.TuxedoLogger;

import javax.net.ssl.SSLSocketFactory;

import weblogic.wtc.jatmi.TPException;

public class DMLocalAccessPoint extends SessionLink
{
	private String _name;
	private String _id;

	// a list of EndPointGroup ...
	private EndPointGroup _epgs[] = null;

	private EndPointGroup _active_epg;

	private DMLocalAccessPointBean _bean;

	private boolean _shutdown = false;
	/**
	 * Set by a successful startListener and cleared by informListenerClosed; shutdown tears down
	 * the accept context only while this is true.
	 */
	private boolean _is_listening = false;

	private OatmialListener _oatmial;

	private boolean _useSSL = false;
	private ConnectionAcceptContext _ctx = null;
	private EncryptionService _es = null;
	private SSLSocketFactory _sf = null;

	private static final String _moduleName = "DMLocalAccessPoint";
	private boolean traceEnabled = false;
	/**
	 * These start at the opposite extremes so the first profile seen in
	 * determineSSLEncryptionStrength replaces both; if no profile is seen they become 0 and 256.
	 */
	private int _sslMin = Integer.MAX_VALUE;
	private int _sslMax = Integer.MIN_VALUE;
	
	private String _i_id = null;
	private String _i_name = null;

	private int _features = 0;
	
	public DMLocalAccessPoint(DMLocalAccessPointBean bean) throws TPException
	{
		super(bean.getAccessPointName(), OBJ_TY_LAP);
		String _methodName = "DMLocalAccessPoint";
		
		traceEnabled = ntrace.isTraceEnabled(16);
		
		if (traceEnabled)
			TuxedoLogger.logTrace(_moduleName, _methodName, "> (" + bean.getAccessPointName() + ")");

		// Endpointgroups ....
		String[] nwa = bean.getNetworkAddress();
		// A null or empty address list leaves _epgs null, so no listener is built and
		// hasListeningAddress returns false.
		if (nwa != null && nwa.length != 0)
		{
			_epgs = createEndPointGroups(nwa);
		}

		_bean = bean;

		_name = bean.getAccessPointName();

		_id = bean.getAccessPointId();
		// Without a configured id, the access point name doubles as the id.
		if (_id == null)
			_id = _name;

		String identityKeyStore = bean.getIdentityKeyStore();
		// A non-null identity key store switches the access point to SSL and fetches the
		// encryption service that the passphrase getters use for decryption.
		if (null != identityKeyStore) 
		{
			_useSSL = true;
			TuxedoAdapterSupervisor supervisor;
			supervisor = TuxedoAdapterSupervisor.getInstance();
			_es = supervisor.getEncryptionService();
		}
		
		if (traceEnabled) 
		{
			TuxedoLogger.logDebug(_moduleName, _methodName, "_useSSL = " + _useSSL);
		}
		// The listener exists only when there are endpoint groups; the accept context is built
		// either way and receives a null listener otherwise.
		if (_epgs != null)
		{
			_oatmial = new OatmialListener(TJAService.getTimerService(), this, TJAService.getUnknownTxidRply(), _epgs);
		}

		if (_useSSL)
		{
			_ctx = new SSLAcceptContext(this,_oatmial);
			// The factory receives this object, whose key-store getters return null until _bean
			// and _useSSL are set, so both assignments must stay above this call.
			_sf = SSLSocketUtils.getSocketFactory(this, _bean.getMutualAuthenticationRequired());
		}
		else
			_ctx = new SocketAcceptContext(this,_oatmial);

		if (traceEnabled)
			TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10)");
	}

	public void shutdown()
	{
		String _methodName = "shutdown";

		if (traceEnabled)
			TuxedoLogger.logTrace(_moduleName, _methodName, "> (" + _name + ")");

		// A repeated call returns at once.
		if (_shutdown) {
			if (traceEnabled)
				TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10)");
			return;
		}

		_shutdown = true;

		w.lock();

		removeAllSessionsFromLink();

		// Context, listener, bean and encryption service are dropped only if a listener was
		// running; otherwise they stay, though the SSL getters still return null because _shutdown
		// is set.
		if (_is_listening && _ctx != null)
		{
			_ctx.shutdown();

			_ctx = null;
			_oatmial = null;
			_bean = null;
			_es = null;
		}

		_shutdown = true;

		deactivateObject();

		w.unlock();

		if (traceEnabled)
			TuxedoLogger.logTrace(_moduleName, _methodName, "< return(20)");

		return;
	}

	public String getAccessPointName()
	{
		return _name;
	}

	public String getAccessPointId()
	{
		return _id;
	}

	public boolean startListener() throws TPException
	{
		String _methodName = "startListener";
		if (traceEnabled)
			TuxedoLogger.logTrace(_moduleName, _methodName, "> () name = " + _name);

		// Listening starts only when the object is activated, not already listening and has at
		// least one mapped session; in every other case the current flag is returned unchanged, so
		// the caller can call again after linking sessions.
		if (isObjectActivated())
		{
			if (traceEnabled)
			{
				TuxedoLogger.logDebug(_moduleName, _methodName, "object is activated");
				TuxedoLogger.logDebug(_moduleName, _methodName, "_is_listening = " + _is_listening + ", _map.isEmpty() = " + _map.isEmpty());
			}

			if (!_is_listening && !_map.isEmpty())
			{
				if (traceEnabled)
					TuxedoLogger.logDebug(_moduleName, _methodName, "start listener ...");

				// A false result leaves _is_listening false, so a later call tries again.
				if (_ctx.listening(_epgs)) 
				{
					if (traceEnabled)
						TuxedoLogger.logDebug(_moduleName, _methodName, "listener started");
					_is_listening = true;
				}
				else
				{
					if (traceEnabled)
						TuxedoLogger.logDebug(_moduleName, _methodName, "failed to start listener");
				}
			}
		}
		else
		{
			if (traceEnabled)
				TuxedoLogger.logDebug(_moduleName, _methodName, "object is NOT activated");
		}

		if (traceEnabled)
			TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10) " + _is_listening);

		return _is_listening;
	}

	public boolean isListening()
	{
		return _is_listening;
	}

	/**
	 * Clearing the flag lets a later startListener open the sockets again.
	 */
	public void informListenerClosed()
	{
		_is_listening = false;
	}

	public boolean hasListeningAddress()
	{
		if (_epgs == null)
			return false;
		else
			return true;
	}

	/**
	 * Builds one group per address, each holding that single address; e.g. three entries with an
	 * empty second one give an array of length 3 whose slot 1 is null.
	 */
	private EndPointGroup[] createEndPointGroups(String[] epgs_string) throws TPException
	{
		EndPointGroup[] epg = new EndPointGroup[epgs_string.length];
		if (epgs_string == null || epgs_string.length == 0)
			throw new TPException(TPException.TPEINVAL, "Bad LocalAccessPoint(" + _name + ") network address");

		for (int i=0; i<epgs_string.length; ++i)
		{
			epg[i] = null;
			if (epgs_string[i] != null && epgs_string[i].length() != 0)
			{
				String[] epgs = new String[1];
				epgs[0] = epgs_string[i];
				epg[i] = new EndPointGroup(epgs);
			}
		}
		return epg;
	}

	public void setActiveEndPointGroup(EndPointGroup epg)
	{
		_active_epg = epg;
	}

	/**
	 * Scans the linked sessions in the order getAllSessionsFromLink gives them and returns the
	 * first whose remote access point has this host configured. It returns null after shutdown or
	 * deactivation, or when no session matches.
	 */
	public DMSession getRemoteSessionByHostName(String host, String addr)
	{
		String _methodName = "getRemoteSessionByHostName";
		DMSession rc = null;
			
		if (traceEnabled)
			TuxedoLogger.logTrace(_moduleName, _methodName, "> (host = " + host + ", LAP = " + _name + ")");
		if (_shutdown || isObjectDeactivated())
		{
			if (traceEnabled)
				TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10) null");
			return null;
		}
		DMSession[] sessions = getAllSessionsFromLink();
		if (traceEnabled)
			TuxedoLogger.logDebug(_moduleName, _methodName, "number of session = " + sessions.length);
		if (sessions.length > 0)
		{
			for (int i=0; i < sessions.length; ++i)
			{
				if ((sessions[i]).getRemoteAccessPoint().isHostConfigured(host, addr))
				{
					rc = sessions[i];
					break;
				}
			}
		}

		if (traceEnabled)
			TuxedoLogger.logTrace(_moduleName, _methodName, "< return(20) " + rc);

		return rc;
	}

	/**
	 * Widens the range over the profiles of all linked sessions, e.g. profiles 40..128 and 56..256
	 * give 40 and 256. Sessions without a profile are skipped. The fields are not reset here, so
	 * results build on those of earlier calls.
	 */
	public void determineSSLEncryptionStrength()
	{
		DMSession[] sessions = getAllSessionsFromLink();

		if (sessions.length > 0)
		{
			for (int i=0; i < sessions.length; ++i)
			{
				DMSessionProfile pro = sessions[i].getSessionProfile();
				if (pro != null)
				{
					int minV = pro.getMinEncryptBits();
					int maxV = pro.getMaxEncryptBits();
					
					if (minV < _sslMin)
						_sslMin = minV;
					if (maxV > _sslMax)
						_sslMax = maxV;
				}
			}
		}

		if (_sslMin == Integer.MAX_VALUE)
			_sslMin = 0;
		if (_sslMax == Integer.MIN_VALUE)
			_sslMax = 256;

		return;
	}

	public int getGuessedSSLMinEncryptionStrength()
	{
		return _sslMin;
	}

	public int getGuessedSSLMaxEncryptionStrength()
	{
		return _sslMax;
	}

	public String getIdentityKeyStore()
	{
		DMLocalAccessPointBean b = _bean;
		// Reading _bean into a local first means a concurrent shutdown that nulls the field cannot
		// take effect between the null check and the use.
		if (_shutdown || b == null || !_useSSL)
			return null;
		return b.getIdentityKeyStore();
	}

	public String getIdentityKeyStorePassphrase() throws TuxedoEncryptionServiceException
	{
		String enc;
		DMLocalAccessPointBean b = _bean;
		if (_shutdown || b == null || !_useSSL)
			return null;
		enc = b.getIdentityKeyStorePassphraseEncrypted();
		// Passphrases are stored encrypted; without a stored value or an encryption service the
		// result is null.
		if (enc != null && _es != null)
			return _es.decryptString(enc);
		else
			return null;
	}

	public String getPrivateKeyAlias()
	{
		DMLocalAccessPointBean b = _bean;
		if (_shutdown || b == null || !_useSSL)
			return null;
		return b.getPrivateKeyAlias();
	}

	public String getPrivateKeyPassphrase() throws TuxedoEncryptionServiceException
	{
		String enc;
		DMLocalAccessPointBean b = _bean;
		if (_shutdown || b == null || !_useSSL)
			return null;
		enc = b.getPrivateKeyPassphraseEncrypted();
		if (enc != null && _es != null)
			return _es.decryptString(enc);
		else
			return null;
	}

	public String getTrustKeyStore()
	{
		DMLocalAccessPointBean b = _bean;
		if (_shutdown || b == null || !_useSSL)
			return null;
		return b.getTrustKeyStore();
	}

	public String getTrustKeyStorePassphrase() throws TuxedoEncryptionServiceException
	{
		String enc;
		DMLocalAccessPointBean b = _bean;
		if (_shutdown || b == null || !_useSSL)
			return null;
		enc = b.getTrustKeyStorePassphraseEncrypted();
		if (enc != null && _es != null)
			return _es.decryptString(enc);
		else
			return null;
	}

	public boolean getMutualAuthenticationRequired()
	{
		return _bean.getMutualAuthenticationRequired();
	}

	public boolean useSSL()
	{
		return _useSSL;
	}

	public SSLSocketFactory getSSLSocketFactory()
	{
		return _sf;
	}

	public void setFactoryName(String name)
	{
		_factory_name = name;
		
		// When the id equals the name, the derived name is reused as the id, so both come out
		// identical; a null factory restores the plain name and id.
		if ( name != null )
		{
			_i_name = ConfigurationManager.getInternalName(_name, _factory_name);
			if ( _name.equals(_id) )
				_i_id = _i_name;
			else
				_i_id = ConfigurationManager.getInternalName(_id, _factory_name);
		}
		else
		{
			_i_id = _id;
			_i_name = _name;
		}
	}

	public String[] getNetworkAddress()
	{
		return _bean.getNetworkAddress();
	}
	
	public String getInternalName()
	{
		return _i_name;
	}
	
	public String getInternalId()
	{
		return _i_id;
	}

	public void setFeatures(int fea)
	{
		_features = fea;
	}
	
	public int getFeatures()
	{
		return _features;
	}
}
