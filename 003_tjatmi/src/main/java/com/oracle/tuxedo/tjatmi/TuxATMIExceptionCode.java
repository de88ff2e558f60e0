package com.oracle.tuxedo.tjatmi;

//
// This interface defines the error code constants used by TJATMI exceptions.
//
public interface TuxATMIExceptionCode {

	/** The value returned in case of no error. */
	int TPMINVAL = 0;

	/** The transaction was marked for rollback and could not be committed. */
	int TPEABORT = TPMINVAL + 1;

	/** The specified descriptor parameter does not refer to an active connection, 
	 * or a conversational reply has already been received. 
	 */
	int TPEBADDESC = TPMINVAL + 2;

	/** A blocking condition occurred and TPBLOCK was specified in the flags parameter. */
	int TPEBLOCK = TPMINVAL + 3;

	/** An invalid value has been specified in one of the call's arguments. */
	int TPEINVAL = TPMINVAL + 4;

	/** Either an internal blocking condition existed 
	 * or a client reached a configured limit. 
	 */
	int TPELIMIT = TPMINVAL + 5;

	/** The request service is not known by TUXEDO. */
	int TPENOENT = TPMINVAL + 6;

	/** The TUXEDO system encountered an operating system error. */
	int TPEOS = TPMINVAL + 7;

	/** The caller does not have the appropriate permission or credentials to perform the operation. */
	int TPEPERM = TPMINVAL + 8;

	/** The function was called in an improper context. */
	int TPEPROTO = TPMINVAL + 9;

	/** The server is unable to perform the requested service. */
	int TPESVCERR = TPMINVAL + 10;

	/** The requested service returned TPFAIL. */
	int TPESVCFAIL = TPMINVAL + 11;

	/** A TUXEDO system error occurred. */
	int TPESYSTEM = TPMINVAL + 12;

	/** A timeout occurred. */
	int TPETIME = TPMINVAL + 13;

	/** A transaction error occurred. */
	int TPETRAN = TPMINVAL + 14;

	/** A signal was received. */
	int TPGOTSIG = TPMINVAL + 15;

	/** A resource manager error occurred. */
	int TPERMERR = TPMINVAL + 16;

	/** A specified typed buffer was invalid. */
	int TPEITYPE = TPMINVAL + 17;

	/** The requested service returned with a type in the data argument that was not 
	 * prepared to receive, or had a subtype that was not recognized. 
	 */
	int TPEOTYPE = TPMINVAL + 18;

	/** An invalid release string was encountered. */
	int TPERELEASE = TPMINVAL + 19;

	/** A transaction could not be committed completely. */
	int TPEHAZARD = TPMINVAL + 20;

	/** A transaction has been heuristically committed or rolled back. */
	int TPEHEURISTIC = TPMINVAL + 21;

	/** An unsolicited event took place */
	int TPEEVENT = TPMINVAL + 22;

	/** A name conflicts with one that is already in use. */
	int TPEMATCH = TPMINVAL + 23;

	/** The operation failed; the reason is given in the diagnostic value. */
	int TPEDIAGNOSTIC = TPMINVAL + 24;

	/** An administrative (MIB) request failed. */
	int TPEMIB = TPMINVAL + 25;

	/** Upper bound of the TP error code range. */
	int TPMAXVAL = TPMINVAL + 26;

	/** tpreturn() was called while a reply is still outstanding.*/
	final static int TPERTNOUTRPLY = 2001;

	/** tpforward() was called while a reply is still outstanding.*/
	final static int TPEFWDOUTRPLY = 2002;

	/** tpforward() target service is not available.*/
	final static int TPEFWDNOENT = 2003;

	//
	// TPED values.
	//
	/** This minimum value is only used for defining the range  
	 * of distinguished TPED values and has no meaning to Tuxedo.
	 * @see #TPED_MAXVAL
	 */
	final static int TPED_MINVAL = 0;

	/** The operation timed out. */
	final static int TPED_SVCTIMEOUT = TPED_MINVAL + 1;

	/** The client is terminated or not attached. */
	final static int TPED_TERM = TPED_MINVAL + 2;

	/** No unsolicited message handler is set. */
	final static int TPED_NOUNSOLHANDLER = TPED_MINVAL + 3;

	/** The client does not exist. */
	final static int TPED_NOCLIENT = TPED_MINVAL + 4;

	/** A domain was unreachable. */
	final static int TPED_DOMAINUNREACHABLE = TPED_MINVAL + 5;

	/** The client was disconnected. */
	final static int TPED_CLIENTDISCONNECTED = TPED_MINVAL + 6;

	/** A caller does not have valid credential or permission.*/
	final static int TPED_PERM = TPED_MINVAL + 7;

	/** Internal error in an OTS transaction.*/
	final static int TPED_OTS_INTERNAL = TPED_MINVAL + 8;

	/** A certificate was invalid.*/
	final static int TPED_INVALID_CERTIFICATE = TPED_MINVAL + 9;

	/** Digital signature error. */
	final static int TPED_INVALID_SIGNATURE = TPED_MINVAL + 10;

	/** Decryption failed. */
	final static int TPED_DECRYPTION_FAILURE = TPED_MINVAL + 11;

	/** An invalid context was used. */
	final static int TPED_INVALIDCONTEXT = TPED_MINVAL + 12;

	/** Invalid XA transaction. */
	final static int TPED_INVALID_XA_TRANSACTION = TPED_MINVAL + 13;

	/** The specified multi-byte buffer was invalid or could not be converted from one encoding to another. */
	final static int TPED_MBCONV = TPED_MINVAL + 14;

	/** Decoding failed.*/
	final static int TPED_DECUTCM_FAILURE = TPED_MINVAL + 15;

	/** SEC_GROUP_FORBIDDEN. */
	final static int TPED_GROUP_FORBIDDEN = TPED_MINVAL + 16;

	/** SEC_RDMA_MSGQDAEMON */
	final static int TPED_RDMA_MSGQDAEMON = TPED_MINVAL + 17;

	/** SEC_RDMA_INVALIDQUEUE */
	final static int TPED_RDMA_INVALIDQUEUE = TPED_MINVAL + 18;

	/** SEC_RDMA_NOMEMORY */
	final static int TPED_RDMA_NOMEMORY = TPED_MINVAL + 19;

	/** Upper bound of the TPED value range. */
	final static int TPED_MAXVAL = TPED_MINVAL + 20;

	//
	// TJATMI's QM values  
	//
	/** Success */
	final static int QMNONE = 0;

	/** Incorrect usage */
	final static int QMEINVAL = -1;

	/** Invalid rmid */
	final static int QMEBADRMID = -2;

	/** Queue space not open */
	final static int QMENOTOPEN = -3;

	/** Transaction protocol error */
	final static int QMETRAN = -4;

	/** Invalid message identifier. */
	final static int QMEBADMSGID = -5;

	/** System error */
	final static int QMESYSTEM = -6;

	/** Operating system error  */
	final static int QMEOS = -7;

	/** Generic error for operation aborted */
	final static int QMEABORTED = -8;

	/** Protocol error */
	final static int QMEPROTO = -9;

	/** Invalid queue name */
	final static int QMEBADQUEUE = -10;

	/** No message found */
	final static int QMENOMSG = -11;

	/** Queue is in use */
	final static int QMEINUSE = -12;

	/** No more storage available */
	final static int QMENOSPACE = -13;

	/** Invalid version */
	final static int QMERELEASE = -14;

	/** Invalid handle */
	final static int QMEINVHANDLE = -15;

	/** Sharing violation */
	final static int QMESHARE = -16;
}
