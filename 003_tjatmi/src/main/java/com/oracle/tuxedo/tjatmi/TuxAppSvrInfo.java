package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.clsutils.ClassMethodInfo;

/**
 * TuxAppSvrInfo - Information of a Tuxedo application server class: its service methods
 * and which tpsvrinit/tpsvrdone/tpsvrthrinit/tpsvrthrdone entry points it provides
 * (0 = absent, 1 = present, 2 = present and static).
 * @see TPSVCINFO
 * @see ClassMethodInfo
 *
 */
public class TuxAppSvrInfo {
	// signature for the service entry point
	static final String	TUXJ_SRVC_METHOD_SIGNATURE	=	"(Lcom/oracle/tuxedo/tjatmi/TPSVCINFO;)V";
	/**
	 * These are JVM descriptors. Init variants must return int, done variants return void, and the
	 * argument forms take a String array.
	 */
	static final String	TUXJ_SRVR_INIT_SIGNATURE	=	"()I";// Program needs return value
	static final String	TUXJ_SRVR_INITARG_SIGNATURE	=	"([Ljava/lang/String;)I"; // Program needs return value
	static final String	TUXJ_SRVR_DONE_SIGNATURE	=	"()V";
	static final String	TUXJ_SRVR_THRINIT_SIGNATURE	=	"()I"; // Program needs return value
	static final String	TUXJ_SRVR_THRINITARG_SIGNATURE	=	"([Ljava/lang/String;)I"; // Program needs return value
	static final String	TUXJ_SRVR_THRDONE_SIGNATURE	=	"()V";

	/**
	 * Each entry point flag is 0 when absent, 1 when present and 2 when present and static.
	 * toString() depends on these exact values.
	 */
	public  	String	svrClsName;
	public	int	svrInit;
	public	int	svrArgInit;
	public	int	svrDone;
	public	int	svrThrInit;
	public	int	svrArgThrInit;
	public	int	svrThrDone;
	// The service methods of the server class.

	public ClassMethodInfo[] svcMethods;

	TuxAppSvrInfo() {
		svrClsName  =   null;
		svcMethods  =   null;
		svrInit =   0;
		svrArgInit  =   0;
		svrDone =   0;
		svrThrInit  =   0;
		svrArgThrInit   =   0;
		svrThrDone  =   0;
	}

	TuxAppSvrInfo(String clsName) {
		if (null != clsName) {
			// The name is copied, and null stays null, which prints as "null" in toString().
			svrClsName  =   new String(clsName);
		} else {
			svrClsName  =   null;
		}
		svcMethods  =   null;
		svrInit =   0;
		svrArgInit  =   0;
		svrDone =   0;
		svrThrInit  =   0;
		svrArgThrInit   =   0;
		svrThrDone  =   0;
	}

	public String toString() {
		StringBuilder str   =   new StringBuilder("{ name: ");
		str.append(svrClsName + ", SVCs[ ");
		// A null method list prints as an empty "SVCs[ ]".
		if (null != svcMethods)
			for (ClassMethodInfo clsM: svcMethods)
				str.append(clsM.getMethodName() + " ");
		str.append("] ");
		// Absent entry points print as "0". The six slots follow a fixed order that differs from
		// the field order, with tpsvrdone second.
		str.append(((svrInit >= 1) ? "tpsvrinit()" : "0") + ((svrInit == 2) ? "[static] " : " "));
		str.append(((svrDone >= 1) ? "tpsvrdone()" : "0") + ((svrDone == 2) ? "[static] " : " "));
		str.append(((svrArgInit >= 1) ? "tpsvrinit(String...)" : "0") + ((svrArgInit == 2) ? "[static] " : " "));
		str.append(((svrThrInit >= 1) ? "tpsvrthrinit() " : "0") + ((svrThrInit == 2) ? "[static] " : " "));
		str.append(((svrArgThrInit >= 1) ? "tpsvrthrinit(String...)" : "0") + ((svrArgThrInit == 2) ? "[static] " : " "));
		str.append(((svrThrDone >= 1) ? "tpsvrthrdone()" : "0") + ((svrThrDone == 2) ? "[static] " : " "));
		str.append("}");
		return str.toString();
	}
}
