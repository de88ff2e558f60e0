package com.oracle.tuxedo.adapter.net;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.IOException;

/**
 * Receiving task associated with the SSLConnectionContext.
 *
 */
public class SimpleSSLReceiverTask extends Thread {

	private SSLConnectionContext ctx;

	private volatile boolean goon = true; // cleared by shutdown() to stop reading

	/** Module name. */
	private static final String _module = "SimpleSSLReceiverTask";

	private boolean traceEnabled = false;

	/**
	 * Constructor.
	 * @param ctx SSLConnectionContext for the receiving task.
	 */
	public SimpleSSLReceiverTask(SSLConnectionContext ctx) {
		String _method = "SimpleSSLReceiverTask";

		traceEnabled = ntrace.isTraceEnabled(128);

		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method, "> ()");
		this.ctx = ctx;
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method, "< return(10)");
	}

	public void shutdown() {
		this.goon = false;
	}

	/**
	 * Reads from the context until shut down; a read failure while
	 * still running is logged and the context is closed.
	 */
	@Override
	public void run() {
		String _method = "run";
		IOException old_ioe = null;

		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method, "> ()");
		try {
			while (this.goon) {
				if (traceEnabled)
					TuxedoLogger.logDebug(_module, _method, 
						"start ctx.read() ");
				ctx.read();
			}
		} catch (IOException e) {
			old_ioe = e;
		}

		if (this.goon) {
			Object[] objs = new Object[2];
			objs[0] = ctx.toString();
			objs[1] = old_ioe.getMessage();
			TuxedoLogger.logWarning(_module, _method,
				"TJA_0145", objs);
			ctx.close(NetworkCM.CLOSE_FORCED);
		}

		ctx = null;
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method, "< return(10)");
	}
};
