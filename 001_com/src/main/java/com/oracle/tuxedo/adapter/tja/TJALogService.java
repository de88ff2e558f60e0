package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.intf.LogService;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.utils.TuxedoLogger;

/**
 * Implements read access to logging information in the TC layer.
 */
public final class TJALogService implements LogService {

	/**
	 * Static, so setTraceLevel on any instance changes the level every instance compares against.
	 * At -1, no level threshold is met.
	 */
	private static int level = -1;

	private boolean GwtEx = false;
	private boolean JatmiEx = false;
	private boolean WtcConfig = false;
	private boolean WtcTdomPdu = false;
	private boolean WtcUData = false;
	private boolean net = false;
	private boolean buffer = false;
	private boolean xa = false;
	private boolean sec = false;
	private boolean crypto = false;
	private boolean session = false;
	private boolean routing = false;
	private boolean perf = false;

	public static final int NET_EX = 128;
	public static final int BUF_EX = 256;
	public static final int XA_EX = 512;
	public static final int SEC_EX = 1024;
	public static final int CRYPTO = 2048;
	public static final int SESSION = 4096;
	public static final int ROUTING = 8192;
	public static final int JATMI_EX = 4;
	public static final int PERF = 16384;

	/**
	 * Constructs a TJALogService, reading the debug switches from the adapter
	 * supervisor.
	 * 
	 */
	public TJALogService() {
		// The switches are copied once here. Later changes in the supervisor are not seen by this
		// instance.
		TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
		GwtEx = supervisor.isDebugAdapterEnabled();
		JatmiEx = supervisor.isDebugJatmiEnabled();
		WtcConfig = supervisor.isDebugConfigEnabled();
		WtcTdomPdu = supervisor.isDebugPduEnabled();
		WtcUData = supervisor.isDumpDataEnabled();
		net = supervisor.isDebugNetEnabled();
		buffer = supervisor.isDebugBufferEnabled();
		xa = supervisor.isDebugXaEnabled();
		sec = supervisor.isDebugSecEnabled();
		session = supervisor.isDebugSessionEnabled();
		routing = supervisor.isDebugRoutingEnabled();
		perf = supervisor.isDebugPerfEnabled();
		return;
	}

	/**
	 * Sets the global trace level.
	 * 
	 * @param l
	 *            : the trace level as an integer.
	 */
	public void setTraceLevel(int l) {
		level = l;
		return;
	}

	/**
	 * Writes a trace message unconditionally.
	 * 
	 * @param text
	 *            : the message to trace
	 */
	public void doTrace(String text) {
		TuxedoLogger.logTrace("", "", text);
	}
	
	/**
	 * Writes a trace message if its type is enabled; type 1000000 is also
	 * logged as information.
	 *
	 * @param type : the type of the report
	 * @param text : the message to trace
	 */
	public void doTrace(int type, String text) {
		if (typeStatus(type)) {
			TuxedoLogger.logTrace("", "", text);
		}
		// Checked separately from typeStatus, so a type 1000000 message can be written both as
		// trace and as information.
		if (type == 1000000) {
			TuxedoLogger.logInformation("","", text);
		} 
		return;
	}
	
	/**
	 * Writes a trace message if its type is enabled; the level is ignored.
	 *
	 * @param level : not in use
	 * @param type : the type of the report
	 * @param str : the message to trace
	 */
	public void doTrace(int level, int type, String str) {
		if (typeStatus(type)) {
			TuxedoLogger.logTrace("", "", str);
		}
		return;
	}
	
	/**
	 * Tells whether trace/debugging information of a particular type is
	 * requested, so that callers can skip building trace output otherwise.
	 * 
	 * @param l
	 *            : the trace type as an integer.
	 * @return boolean
	 */
	public boolean isTraceEnabled(int l) {

		// The level-style values 55000 and 25000 are mapped onto types 4 and 2 so that they share
		// the checks below.
		if (l == 55000) {
			l = 4;
		} else if (l == 25000) {
			l = 2;
		}

		// Matches one exact type only. A mask with several bits hits no case and returns false;
		// masks go through isMixedTraceEnabled.
		switch (l) {
			case 2 :
				if (GwtEx) {
					return true;
				}
				// Only types 2 and 4 also consult the global level here.
				if (level >= 25000) {
					return true;
				}
				break;
			case 4 :
				if (JatmiEx) {
					return true;
				}
				if (level >= 55000) {
					return true;
				}
				break;
			case 16 :
				if (WtcConfig) {
					return true;
				}
				break;
			case 32 :
				if (WtcTdomPdu) {
					return true;
				}
				break;
			case 64 :
				if (WtcUData) {
					return true;
				}
				break;
			case NET_EX :
				if (net) {
					return true;
				}
				break;
			case BUF_EX :
				if (buffer) {
					return true;
				}
				break;
			case XA_EX :
				if (xa) {
					return true;
				}
				break;
			case SEC_EX :
				if (sec) {
					return true;
				}
				break;
			case CRYPTO :
				if (crypto) {
					return true;
				}
				break;
			case SESSION :
				if (session) {
					return true;
				}
				break;
			case ROUTING :
				if (routing) {
					return true;
				}
				break;
				case PERF :
				if (perf) {
					return true;
				}
				break;
			default :
				break;
		}

		return false;
	}
	
	/**
	 * Tells whether any of the trace types in the given mask is enabled.
	 * 
	 * @param type
	 *            : the trace type mask as an integer.
	 * @return boolean
	 */
	public boolean isMixedTraceEnabled(int type) {
		return typeStatus(type);
	}
	
	/**
	 * True as soon as any type whose bit is set in the mask is enabled. The tests run in order and
	 * the first hit returns.
	 */
	private boolean typeStatus(int type) {
		if ((type & 4) == 4) {
			if (JatmiEx) {
				return true;
			}
			if (level >= 55000) {
				return true;
			}
		}
		// Matches the single bit 2, or a mask with every bit of 25000 set.
		if ((type & 2) == 2 || (type & 25000) == 25000) {
			if (GwtEx) {
				return true;
			}
			if (level >= 25000) {
				return true;
			}
		}
		if ((type & 16) == 16) {
			if (WtcConfig) {
				return true;
			}
			// Here a global level at or above 16, 32 or 64 also enables that type, which
			// isTraceEnabled does not do.
			if (level >= 16) {
				return true;
			}
		}
		if ((type & 32) == 32) {
			if (WtcTdomPdu) {
				return true;
			}
			if (level >= 32) {
				return true;
			}
		}
		if ((type & 64) == 64) {
			if (WtcUData) {
				return true;
			}
			if (level >= 64) {
				return true;
			}
		}
		if ((type & NET_EX) == NET_EX) {
			if (net) {
				return true;
			}
		}
		if ((type & BUF_EX) == BUF_EX) {
			if (buffer) {
				return true;
			}
		}
		if ((type & XA_EX) == XA_EX) {
			if (xa) {
				return true;
			}
		}
		if ((type & SEC_EX) == SEC_EX) {
			if (sec) {
				return true;
			}
		}
		if ((type & CRYPTO) == CRYPTO) {
			if (crypto) {
				return true;
			}
		}
		if ((type & SESSION) == SESSION) {
			if (session) {
				return true;
			}
		}
		if ((type & ROUTING) == ROUTING) {
			if (routing) {
				return true;
			}
		}
		if ((type & PERF) == PERF) {
			if (perf) {
				return true;
			}
		}
		return false;
	}

}
