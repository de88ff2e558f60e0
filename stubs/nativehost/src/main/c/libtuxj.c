/*
 * Stand-in for libtuxj, the native library of the server process that hosts the
 * com.oracle.tuxedo.tjatmi runtime (TuxJSysEngine.loadLibrary loads it as "tuxj").
 *
 * It implements every native method of the runtime's classes and keeps nothing itself:
 * each one calls up into the static method of the same name and descriptor in
 * com.oracle.tuxedo.tjatmi.NativeHostAtmi (the stand-in host's Java part), which does the
 * ATMI work. registerNatives is a no-op; JNI binds the other natives by their names.
 * Built by the Maven build of stubs/nativehost with gcc into target/libtuxj.so.
 */
#include <jni.h>
#include <stddef.h>

#define HOST_CLASS "com/oracle/tuxedo/tjatmi/NativeHostAtmi"

static jclass hostClass;

static jclass host_class(JNIEnv *env)
{
	if (NULL == hostClass) {
		jclass c = (*env)->FindClass(env, HOST_CLASS);
		if (NULL == c) {
			return NULL;
		}
		hostClass = (jclass)(*env)->NewGlobalRef(env, c);
	}
	return hostClass;
}

/* calls the Java method of the same name and descriptor and hands its result back */
#define UP(type, kind, name, sig, ...) \
	static jmethodID mid; \
	jclass c = host_class(env); \
	if (NULL == c || (NULL == mid && NULL == (mid = (*env)->GetStaticMethodID(env, c, name, sig)))) \
		return (type)0; \
	return (type)(*env)->CallStatic##kind##Method(env, c, mid, ##__VA_ARGS__)

#define UP_VOID(name, sig, ...) \
	static jmethodID mid; \
	jclass c = host_class(env); \
	if (NULL == c || (NULL == mid && NULL == (mid = (*env)->GetStaticMethodID(env, c, name, sig)))) \
		return; \
	(*env)->CallStaticVoidMethod(env, c, mid, ##__VA_ARGS__)

/* TuxATMIBufCnv */
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_FvftosT0(JNIEnv *env, jclass cls, jbyteArray buffer, jstring vname, jlong flags)
{
	UP(jobject, Object, "FvftosT0", "([BLjava/lang/String;J)Lweblogic/wtc/jatmi/TypedView;", buffer, vname, flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_Fvftos32T0(JNIEnv *env, jclass cls, jbyteArray buffer, jstring vname, jlong flags)
{
	UP(jobject, Object, "Fvftos32T0", "([BLjava/lang/String;J)Lweblogic/wtc/jatmi/TypedView32;", buffer, vname, flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_FvstofT0(JNIEnv *env, jclass cls, jbyteArray buffer, jstring vname, jint mode, jlong flags)
{
	UP(jobject, Object, "FvstofT0", "([BLjava/lang/String;IJ)Lweblogic/wtc/jatmi/TypedFML;", buffer, vname, mode, flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_Fvstof32T0(JNIEnv *env, jclass cls, jbyteArray buffer, jstring vname, jint mode, jlong flags)
{
	UP(jobject, Object, "Fvstof32T0", "([BLjava/lang/String;IJ)Lweblogic/wtc/jatmi/TypedFML32;", buffer, vname, mode, flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_FvstofT1(JNIEnv *env, jclass cls, jbyteArray fmlBuffer, jbyteArray viewBuffer, jstring vname, jint mode, jlong flags)
{
	UP(jobject, Object, "FvstofT1", "([B[BLjava/lang/String;IJ)Lweblogic/wtc/jatmi/TypedFML;", fmlBuffer, viewBuffer, vname, mode, flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_Fvstof32T1(JNIEnv *env, jclass cls, jbyteArray fmlBuffer, jbyteArray viewBuffer, jstring vname, jint mode, jlong flags)
{
	UP(jobject, Object, "Fvstof32T1", "([B[BLjava/lang/String;IJ)Lweblogic/wtc/jatmi/TypedFML32;", fmlBuffer, viewBuffer, vname, mode, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_FerrorT0(JNIEnv *env, jclass cls)
{
	UP(jint, Int, "FerrorT0", "()I");
}
JNIEXPORT jstring JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_FstrerrorT0(JNIEnv *env, jclass cls, jint ferror)
{
	UP(jstring, Object, "FstrerrorT0", "(I)Ljava/lang/String;", ferror);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_Ferror32T0(JNIEnv *env, jclass cls)
{
	UP(jint, Int, "Ferror32T0", "()I");
}
JNIEXPORT jstring JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_Fstrerror32T0(JNIEnv *env, jclass cls, jint ferror32)
{
	UP(jstring, Object, "Fstrerror32T0", "(I)Ljava/lang/String;", ferror32);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMIBufCnv_registerNatives(JNIEnv *env, jclass cls)
{
}

/* TuxATMItmbbp */
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmbbp_getBBPoptions0(JNIEnv *env, jclass cls)
{
	UP(jint, Int, "getBBPoptions0", "()I");
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmbbp_getBBPsectype0(JNIEnv *env, jclass cls)
{
	UP(jint, Int, "getBBPsectype0", "()I");
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmbbp_setBBPaaa_1flagOAM0(JNIEnv *env, jclass cls)
{
	UP_VOID("setBBPaaa_flagOAM0", "()V");
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmbbp_registerNatives(JNIEnv *env, jclass cls)
{
}

/* TuxATMItmcall */
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmcall_tpcall0(JNIEnv *env, jclass cls, jstring serv, jobject tuxReqst, jlong flag)
{
	UP(jobject, Object, "tpcall0", "(Ljava/lang/String;Lcom/oracle/tuxedo/tjatmi/TuxATMITuxedoRequest;J)Lcom/oracle/tuxedo/tjatmi/TuxATMITuxedoReply;", serv, tuxReqst, flag);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmcall_tpacall0(JNIEnv *env, jclass cls, jstring serv, jobject tuxReqst, jlong flag)
{
	UP(jint, Int, "tpacall0", "(Ljava/lang/String;Lcom/oracle/tuxedo/tjatmi/TuxATMITuxedoRequest;J)I", serv, tuxReqst, flag);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmcall_tpgetrply0(JNIEnv *env, jclass cls, jint callDescriptor, jlong flag)
{
	UP(jobject, Object, "tpgetrply0", "(IJ)Lcom/oracle/tuxedo/tjatmi/TuxATMITuxedoReply;", callDescriptor, flag);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmcall_tpcancel0(JNIEnv *env, jclass cls, jint callDescriptor)
{
	UP(jint, Int, "tpcancel0", "(I)I", callDescriptor);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmcall_registerNatives(JNIEnv *env, jclass cls)
{
}

/* TuxATMItmctl */
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmctl_tpsblktime0(JNIEnv *env, jclass cls, jint blktime, jlong flags)
{
	UP(jint, Int, "tpsblktime0", "(IJ)I", blktime, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmctl_tpgblktime0(JNIEnv *env, jclass cls, jlong flags)
{
	UP(jint, Int, "tpgblktime0", "(J)I", flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmctl_tpsprio0(JNIEnv *env, jclass cls, jint prio, jlong flags)
{
	UP(jint, Int, "tpsprio0", "(IJ)I", prio, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmctl_tpgprio0(JNIEnv *env, jclass cls)
{
	UP(jint, Int, "tpgprio0", "()I");
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmctl_tpsetctxt0(JNIEnv *env, jclass cls, jobject ctxt, jlong flags)
{
	UP(jint, Int, "tpsetctxt0", "(Lcom/oracle/tuxedo/tjatmi/TPCONTEXT;J)I", ctxt, flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmctl_tpgetctxt0(JNIEnv *env, jclass cls, jlong flags)
{
	UP(jobject, Object, "tpgetctxt0", "(J)Lcom/oracle/tuxedo/tjatmi/TPCONTEXT;", flags);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmctl_registerNatives(JNIEnv *env, jclass cls)
{
}

/* TuxATMItmevt */
JNIEXPORT jlong JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmevt_tpsubscribe0(JNIEnv *env, jclass cls, jobject subscribe, jobject ctl, jlong flags)
{
	UP(jlong, Long, "tpsubscribe0", "(Lcom/oracle/tuxedo/tjatmi/TPSUBSCRIBE;Lcom/oracle/tuxedo/tjatmi/TPEVCTL;J)J", subscribe, ctl, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmevt_tpunsubscribe0(JNIEnv *env, jclass cls, jlong subscription, jlong flags)
{
	UP(jint, Int, "tpunsubscribe0", "(JJ)I", subscription, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmevt_tppost0(JNIEnv *env, jclass cls, jstring eventname, jobject request, jlong flags)
{
	UP(jint, Int, "tppost0", "(Ljava/lang/String;Lcom/oracle/tuxedo/tjatmi/TuxATMITuxedoRequest;J)I", eventname, request, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmevt_tpnotify0(JNIEnv *env, jclass cls, jobject cltid, jobject request, jlong flags)
{
	UP(jint, Int, "tpnotify0", "(Lcom/oracle/tuxedo/tjatmi/CLIENTID;Lcom/oracle/tuxedo/tjatmi/TuxATMITuxedoRequest;J)I", cltid, request, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmevt_tpbroadcast0(JNIEnv *env, jclass cls, jobject bcast, jobject request, jlong flags)
{
	UP(jint, Int, "tpbroadcast0", "(Lcom/oracle/tuxedo/tjatmi/TPBROADCAST;Lcom/oracle/tuxedo/tjatmi/TuxATMITuxedoRequest;J)I", bcast, request, flags);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmevt_registerNatives(JNIEnv *env, jclass cls)
{
}

/* TuxATMItmmsg */
JNIEXPORT jlong JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmmsg_getMhdrFlags0(JNIEnv *env, jclass cls)
{
	UP(jlong, Long, "getMhdrFlags0", "()J");
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmmsg_registerNatives(JNIEnv *env, jclass cls)
{
}

/* TuxATMItmque */
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmque_tpenqueue0(JNIEnv *env, jclass cls, jstring qspace, jstring qname, jobject qctl, jobject request, jlong flags)
{
	UP(jint, Int, "tpenqueue0", "(Ljava/lang/String;Ljava/lang/String;Lcom/oracle/tuxedo/tjatmi/TPQCTL;Lcom/oracle/tuxedo/tjatmi/TuxATMITuxedoRequest;J)I", qspace, qname, qctl, request, flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmque_tpdequeue0(JNIEnv *env, jclass cls, jstring qspace, jstring qname, jobject qctl, jlong flags)
{
	UP(jobject, Object, "tpdequeue0", "(Ljava/lang/String;Ljava/lang/String;Lcom/oracle/tuxedo/tjatmi/TPQCTL;J)Lcom/oracle/tuxedo/tjatmi/TuxATMITuxedoReply;", qspace, qname, qctl, flags);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmque_registerNatives(JNIEnv *env, jclass cls)
{
}

/* TuxATMItmsrv */
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsrv_registerNatives(JNIEnv *env, jclass cls)
{
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsrv_tpappthrinit0(JNIEnv *env, jclass cls, jobject tpinit, jlong flags)
{
	UP(jint, Int, "tpappthrinit0", "(Lcom/oracle/tuxedo/tjatmi/TPINIT;J)I", tpinit, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsrv_tpappthrterm0(JNIEnv *env, jclass cls, jlong flags)
{
	UP(jint, Int, "tpappthrterm0", "(J)I", flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsrv_tpforward0(JNIEnv *env, jclass cls, jstring svcname, jobject data, jlong flags)
{
	UP(jint, Int, "tpforward0", "(Ljava/lang/String;Lcom/oracle/tuxedo/tjatmi/TuxATMITuxedoRequest;J)I", svcname, data, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsrv_tpadvertise0(JNIEnv *env, jclass cls, jstring svcname, jstring clsname, jstring methodnm, jlong flags)
{
	UP(jint, Int, "tpadvertise0", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)I", svcname, clsname, methodnm, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsrv_tpunadvertise0(JNIEnv *env, jclass cls, jstring svcname, jlong flags)
{
	UP(jint, Int, "tpunadvertise0", "(Ljava/lang/String;J)I", svcname, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsrv_tpregadmcmd0(JNIEnv *env, jclass cls, jstring command, jstring clsname, jstring methodnm, jlong flags)
{
	UP(jint, Int, "tpregadmcmd0", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)I", command, clsname, methodnm, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsrv_tpunregadmcmd0(JNIEnv *env, jclass cls, jstring command, jlong flags)
{
	UP(jint, Int, "tpunregadmcmd0", "(Ljava/lang/String;J)I", command, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsrv_haveOutstandingMesssages0(JNIEnv *env, jclass cls, jlong flags)
{
	UP(jint, Int, "haveOutstandingMesssages0", "(J)I", flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsrv_isFwdServciceExisting0(JNIEnv *env, jclass cls, jstring svcnm, jlong ivkflags, jlong flags)
{
	UP(jint, Int, "isFwdServciceExisting0", "(Ljava/lang/String;JJ)I", svcnm, ivkflags, flags);
}

/* TuxATMItmsys */
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsys_registerNatives(JNIEnv *env, jclass cls)
{
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsys_getTuxAppContext0(JNIEnv *env, jclass cls)
{
	UP(jobject, Object, "getTuxAppContext0", "()Lcom/oracle/tuxedo/tjatmi/TuxAppContext;");
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmsys_setServerProperty0(JNIEnv *env, jclass cls, jstring key, jstring val, jlong flags)
{
	UP(jint, Int, "setServerProperty0", "(Ljava/lang/String;Ljava/lang/String;J)I", key, val, flags);
}

/* TuxATMItmtran */
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_tpbegin0(JNIEnv *env, jclass cls, jlong trntime, jlong flags)
{
	UP(jint, Int, "tpbegin0", "(JJ)I", trntime, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_tpcommit0(JNIEnv *env, jclass cls, jlong flags)
{
	UP(jint, Int, "tpcommit0", "(J)I", flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_tpabort0(JNIEnv *env, jclass cls, jlong flags)
{
	UP(jint, Int, "tpabort0", "(J)I", flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_tpsuspend0(JNIEnv *env, jclass cls, jlong flags)
{
	UP(jobject, Object, "tpsuspend0", "(J)Lcom/oracle/tuxedo/tjatmi/TPTRANID;", flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_tpresume0(JNIEnv *env, jclass cls, jobject trnid, jlong flags)
{
	UP(jint, Int, "tpresume0", "(Lcom/oracle/tuxedo/tjatmi/TPTRANID;J)I", trnid, flags);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_tpgetlev0(JNIEnv *env, jclass cls)
{
	UP(jint, Int, "tpgetlev0", "()I");
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_tpscmt0(JNIEnv *env, jclass cls, jlong flags)
{
	UP(jint, Int, "tpscmt0", "(J)I", flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_getTPTRANID0(JNIEnv *env, jclass cls, jlong handle)
{
	UP(jobject, Object, "getTPTRANID0", "(J)Lcom/oracle/tuxedo/tjatmi/TPTRANID;", handle);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_isTransactionAlive0(JNIEnv *env, jclass cls, jlong handle)
{
	UP(jint, Int, "isTransactionAlive0", "(J)I", handle);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_setRollbackOnly0(JNIEnv *env, jclass cls, jlong handle)
{
	UP(jint, Int, "setRollbackOnly0", "(J)I", handle);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_setRollbackAsTimeout0(JNIEnv *env, jclass cls, jlong handle)
{
	UP(jint, Int, "setRollbackAsTimeout0", "(J)I", handle);
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_setTransactionTimeLeft0(JNIEnv *env, jclass cls, jobject trnid, jlong timeLeft, jlong flags)
{
	UP(jint, Int, "setTransactionTimeLeft0", "(Lcom/oracle/tuxedo/tjatmi/TPTRANID;JJ)I", trnid, timeLeft, flags);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmtran_registerNatives(JNIEnv *env, jclass cls)
{
}

/* TuxATMItmutil */
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_tperrno0(JNIEnv *env, jclass cls)
{
	UP(jint, Int, "tperrno0", "()I");
}
JNIEXPORT jint JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_tperrordetail0(JNIEnv *env, jclass cls, jlong flags)
{
	UP(jint, Int, "tperrordetail0", "(J)I", flags);
}
JNIEXPORT jstring JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_tpstrerror0(JNIEnv *env, jclass cls, jint tperrno)
{
	UP(jstring, Object, "tpstrerror0", "(I)Ljava/lang/String;", tperrno);
}
JNIEXPORT jstring JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_tpstrerrordetail0(JNIEnv *env, jclass cls, jlong tperrdetail, jlong flags)
{
	UP(jstring, Object, "tpstrerrordetail0", "(JJ)Ljava/lang/String;", tperrdetail, flags);
}
JNIEXPORT jlong JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_tpurcode0(JNIEnv *env, jclass cls)
{
	UP(jlong, Long, "tpurcode0", "()J");
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_tmdebug0(JNIEnv *env, jclass cls, jint level, jstring msg)
{
	UP_VOID("tmdebug0", "(ILjava/lang/String;)V", level, msg);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_tmjdebug0(JNIEnv *env, jclass cls, jint level, jstring msg)
{
	UP_VOID("tmjdebug0", "(ILjava/lang/String;)V", level, msg);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_tmjtrcStart0(JNIEnv *env, jclass cls, jstring funcName, jint traceLevel, jstring msg)
{
	UP_VOID("tmjtrcStart0", "(Ljava/lang/String;ILjava/lang/String;)V", funcName, traceLevel, msg);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_tmjtrcEnd0(JNIEnv *env, jclass cls, jstring funcName, jint traceLevel, jint rtn)
{
	UP_VOID("tmjtrcEnd0", "(Ljava/lang/String;II)V", funcName, traceLevel, rtn);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_userlog0(JNIEnv *env, jclass cls, jstring msg)
{
	UP_VOID("userlog0", "(Ljava/lang/String;)V", msg);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_userlog1(JNIEnv *env, jclass cls, jstring msg)
{
	UP_VOID("userlog1", "(Ljava/lang/String;)V", msg);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_userlogCatMsg0(JNIEnv *env, jclass cls, jint logLevel, jint catSetNo, jint catMsgNo, jstring format, jstring arg1, jstring arg2, jstring arg3, jstring arg4)
{
	UP_VOID("userlogCatMsg0", "(IIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", logLevel, catSetNo, catMsgNo, format, arg1, arg2, arg3, arg4);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_SET_1TPERRNO0(JNIEnv *env, jclass cls, jint tperrno)
{
	UP_VOID("SET_TPERRNO0", "(I)V", tperrno);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_SET_1TPERRORDETAIL0(JNIEnv *env, jclass cls, jlong tperrdetail)
{
	UP_VOID("SET_TPERRORDETAIL0", "(J)V", tperrdetail);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_SET_1TMJERRNO0(JNIEnv *env, jclass cls, jint tmjerrno)
{
	UP_VOID("SET_TMJERRNO0", "(I)V", tmjerrno);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmutil_registerNatives(JNIEnv *env, jclass cls)
{
}

/* TuxATMItmxfml */
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmxfml_tpxmltofmlT0(JNIEnv *env, jclass cls, jbyteArray data, jstring vfile, jstring rtag, jlong flags)
{
	UP(jobject, Object, "tpxmltofmlT0", "([BLjava/lang/String;Ljava/lang/String;J)Lweblogic/wtc/jatmi/TypedFML;", data, vfile, rtag, flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmxfml_tpxmltofml32T0(JNIEnv *env, jclass cls, jbyteArray data, jstring vfile, jstring rtag, jlong flags)
{
	UP(jobject, Object, "tpxmltofml32T0", "([BLjava/lang/String;Ljava/lang/String;J)Lweblogic/wtc/jatmi/TypedFML32;", data, vfile, rtag, flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmxfml_tpfmltoxmlT0(JNIEnv *env, jclass cls, jbyteArray fdata, jstring vfile, jstring rtag, jlong flags)
{
	UP(jobject, Object, "tpfmltoxmlT0", "([BLjava/lang/String;Ljava/lang/String;J)Lweblogic/wtc/jatmi/TypedXML;", fdata, vfile, rtag, flags);
}
JNIEXPORT jobject JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmxfml_tpfml32toxmlT0(JNIEnv *env, jclass cls, jbyteArray fdata, jstring vfile, jstring rtag, jlong flags)
{
	UP(jobject, Object, "tpfml32toxmlT0", "([BLjava/lang/String;Ljava/lang/String;J)Lweblogic/wtc/jatmi/TypedXML;", fdata, vfile, rtag, flags);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxATMItmxfml_registerNatives(JNIEnv *env, jclass cls)
{
}

/* TuxJDebug */
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxJDebug_tuxjdebug0(JNIEnv *env, jclass cls, jint dbglvl, jstring msg)
{
	UP_VOID("tuxjdebug0", "(ILjava/lang/String;)V", dbglvl, msg);
}
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxJDebug_tuxjLdebug0(JNIEnv *env, jclass cls, jint dbglvl, jstring filename)
{
	UP_VOID("tuxjLdebug0", "(ILjava/lang/String;)V", dbglvl, filename);
}

/* TuxMetaTcmUtil */
JNIEXPORT void JNICALL Java_com_oracle_tuxedo_tjatmi_TuxMetaTcmUtil_registerNatives(JNIEnv *env, jclass cls)
{
}
JNIEXPORT jchar JNICALL Java_com_oracle_tuxedo_tjatmi_TuxMetaTcmUtil_getCharFromMetaTcm0(JNIEnv *env, jclass cls, jint fldid, jint occurrence)
{
	UP(jchar, Char, "getCharFromMetaTcm0", "(II)C", fldid, occurrence);
}
JNIEXPORT jstring JNICALL Java_com_oracle_tuxedo_tjatmi_TuxMetaTcmUtil_getStringFromMetaTcm0(JNIEnv *env, jclass cls, jint fldid, jint occurrence)
{
	UP(jstring, Object, "getStringFromMetaTcm0", "(II)Ljava/lang/String;", fldid, occurrence);
}
JNIEXPORT jbyteArray JNICALL Java_com_oracle_tuxedo_tjatmi_TuxMetaTcmUtil_getCArrayFromMetaTcm0(JNIEnv *env, jclass cls, jint fldid, jint occurrence)
{
	UP(jbyteArray, Object, "getCArrayFromMetaTcm0", "(II)[B", fldid, occurrence);
}
JNIEXPORT jlong JNICALL Java_com_oracle_tuxedo_tjatmi_TuxMetaTcmUtil_getLongFromMetaTcm0(JNIEnv *env, jclass cls, jint fldid, jint occurrence)
{
	UP(jlong, Long, "getLongFromMetaTcm0", "(II)J", fldid, occurrence);
}
JNIEXPORT jshort JNICALL Java_com_oracle_tuxedo_tjatmi_TuxMetaTcmUtil_getShortFromMetaTcm0(JNIEnv *env, jclass cls, jint fldid, jint occurrence)
{
	UP(jshort, Short, "getShortFromMetaTcm0", "(II)S", fldid, occurrence);
}
JNIEXPORT jfloat JNICALL Java_com_oracle_tuxedo_tjatmi_TuxMetaTcmUtil_getFloatFromMetaTcm0(JNIEnv *env, jclass cls, jint fldid, jint occurrence)
{
	UP(jfloat, Float, "getFloatFromMetaTcm0", "(II)F", fldid, occurrence);
}
JNIEXPORT jdouble JNICALL Java_com_oracle_tuxedo_tjatmi_TuxMetaTcmUtil_getDoubleFromMetaTcm0(JNIEnv *env, jclass cls, jint fldid, jint occurrence)
{
	UP(jdouble, Double, "getDoubleFromMetaTcm0", "(II)D", fldid, occurrence);
}
