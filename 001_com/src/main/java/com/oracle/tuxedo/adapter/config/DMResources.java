/*
 * Builds the runtime resource settings from a DMResourcesBean. The constructor passes the view
 * class names to ConfigUtils.setViewTables, resolves the field table class names into FldTbl
 * arrays, and takes the encryption service from the adapter supervisor. Getters then read from the
 * bean or from those arrays until shutdown, after which they return null.
 */
package com.oracle.tuxedo.adapter.config;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.common.EncryptionService;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;
import com.oracle.tuxedo.utils.TuxedoLogger;

import weblogic.wtc.jatmi.FldTbl;

/**
 * A JavaBean that has tuxedoadapterlib related configuration elements  
 * 
 */
public class DMResources {
	private DMResourcesBean myBean = null;
	private boolean shutdown = false;
	private FldTbl[] _f16Classes = null;
	private FldTbl[] _f32Classes = null;
	private EncryptionService _es = null;
	private final static String _module = "DMResources";

	public DMResources(DMResourcesBean bean) {
		boolean traceEnabled = ntrace.isTraceEnabled(16);
		final String _method = "DMResources";
		if (traceEnabled) TuxedoLogger.logTrace(_module,_method,"> ("+bean+")");
		// A null bean leaves every field null, so all getters return null and
		// getApplicationPassword finds no ciphertext.
		if (bean == null) {	//sanity check.
			if (traceEnabled) TuxedoLogger.logTrace(_module,_method,"< return(10)");
			return;
		}
		myBean = bean;
		ConfigUtils.setViewTables(bean.getViewFile16Classes());
		ConfigUtils.setViewTables(bean.getViewFile32Classes());
		_f16Classes = ConfigUtils.getFldTblClasses(bean.getFieldTable16Classes());
		_f32Classes = ConfigUtils.getFldTblClasses(bean.getFieldTable32Classes());

		TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
		_es = supervisor.getEncryptionService();

		if (traceEnabled) TuxedoLogger.logTrace(_module,_method,"< return(20)");
	}

	/**
	 * Only sets the flag and drops the bean; the field table arrays and the encryption service
	 * stay referenced, but the getters stop returning them.
	 */
	public void shutdown() {
		shutdown = true;
		myBean = null;
	}

	public FldTbl[] getFieldTable16Classes() {
		if (shutdown)
			return null;
		return _f16Classes; 
	}
	
	public FldTbl[] getFieldTable32Classes() {
		if (shutdown)
			return null;
		return _f32Classes;
	}

	public String getApplicationPasswordEncrypted() {
		return (shutdown || myBean == null ? null : myBean.getApplicationPasswordEncrypted());
	}
	
	public String getTpusrFile() {
		return (shutdown || myBean == null ? null : myBean.getTpusrFile());
	}
	
	public String getRemoteMBEncoding() {
		return (shutdown || myBean == null ? null : myBean.getRemoteMBEncoding());
	}
	
	public String getMbEncodingMapFile() {
		return (shutdown || myBean == null ? null : myBean.getMbEncodingMapFile());
	}

	public String getApplicationPassword() {
		if (shutdown || myBean == null) 
			return null;

		String ciphertext = myBean.getApplicationPasswordEncrypted();

		// Decryption needs both the stored ciphertext and an encryption service; without either,
		// the password is reported as null.
		if (ciphertext == null || _es == null)
			return null; 

		try {
			return _es.decryptString(ciphertext);
		}
		catch(TuxedoEncryptionServiceException e) {
			return null;
		}
	}
	
	/**
	 * Not configurable: always 60, regardless of the bean or the shutdown state.
	 */
	public int getAbandonTimeoutSeconds() {
		return 60;	//fixed.
	}

}
