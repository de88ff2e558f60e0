/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: one authentication mechanism of domain sessions, driven as
 * an exchange of tokens. The connecting side calls gssInitSecContext and the accepting side
 * gssAcceptSecContext, each with the token received (none for the first initiate) and a buffer
 * for the token to send; both return a positive number while more tokens follow, 0 when the
 * context is established and -1 when authentication failed. getActualPDUSendSize gives the length
 * of the token just written. atntdom65, gwt.atntdom80 and the adapter's atntdom101 implement it.
 */
package weblogic.wtc.jatmi;

public interface atn
{
	atncred gssAcquireCred(String desiredName);

	atncred gssAcquireCred(String desiredName, String identityProof) throws EngineSecError;

	atncred gssAcquireCred(String desiredName, byte[] identityProof) throws EngineSecError;

	atncontext gssGetContext(atncred cred, String targetName) throws EngineSecError;

	int gssInitSecContext(atncontext context, byte[] inputToken, int inputTokenSize,
		byte[] outputToken) throws EngineSecError;

	int gssAcceptSecContext(atncontext context, byte[] inputToken, int inputTokenSize,
		byte[] outputToken) throws EngineSecError;

	int getActualPDUSendSize();

	int getEstimatedPDUSendSize(atncontext context);

	int getEstimatedPDURecvSize(atncontext context);

	int setSecurityType(int type);

	void setSrcName(String name);

	void setDesiredName(String name);

	void setTargetName(String name);

	void setApplicationPasswd(String password);

	void setLocalPasswd(String password);

	void setRemotePasswd(String password);

	int setInitiatorAddr(byte[] addr);

	int setAcceptorAddr(byte[] addr);

	int setApplicationData(byte[] data);

	void setMachineType(String type);
}
