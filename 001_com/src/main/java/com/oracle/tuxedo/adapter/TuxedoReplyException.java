package com.oracle.tuxedo.adapter;

import javax.resource.ResourceException;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;

/**
 * <p>Title: TuxedoReplyException</p>
 * <p>Description: The TuxedoReplyException carries the Reply object returned
 * by the Tuxedo server together with the return code and the corresponding
 * error number.</p>
 */
public class TuxedoReplyException extends ResourceException {
    /**
     * Fixed serial version. Changing it breaks deserialization of exceptions serialized with the
     * old value.
     */
    static final long serialVersionUID = -2194432086688280482L;
    private TPReplyException rply_exception = null;
	/**
	 * All numeric codes start at 0 and keep that value unless a constructor assigns them.
	 * Constructors that take no codes leave every one of them at 0.
	 */
	private int myTperrno=0;
	private int myUunixerr=0;
	private int myTpurcode=0;
	private int myTperrordetail=0;
	private int myDiagnostic=0;
	/**
	 * Has no initializer, but as an int field it starts at 0. getrevent therefore returns 0 unless
	 * the seven-argument constructor set it.
	 */
	private int myRevent;
    /**
     * Null unless one of the constructors taking a Reply was used, so getExceptionReply may return
     * null.
     */
    private Reply rplyRtn;

	/** 
	* Class default constructor.
	*/
	public TuxedoReplyException() {
		super();
		// myTperrno is still 0 at this point, so the error code is always tpstrerror(0) for this
		// constructor.
		setErrorCode(TPException.tpstrerror(myTperrno));
	}        

	/**
	 *  A constructor that assignes a specific error message to the exception.
	 * 
	 *  @param  message  the message. 
	 */
	public TuxedoReplyException(String message) {
		super(message);
		setErrorCode(TPException.tpstrerror(myTperrno));
	}

	public TuxedoReplyException(String msg, String code)
	{
		// This is the only constructor that takes the error code string as given instead of
		// deriving it from tpstrerror. All numeric codes stay 0.
		super(msg,code);
		
	}

	/**
	 * A constructor that assignes a specific error message 
	 * and cause to the exception.
	 * 
	 * @param message the detailed message.
	 * @param cause the original exception. 
     */
	public TuxedoReplyException(String message ,Throwable cause) {
		super(message, cause);
		setErrorCode(TPException.tpstrerror(myTperrno));
	}
	
	/** A constructor that assignes a specific cause
     * 
     * @param cause the original exception. 
     */
	public TuxedoReplyException(Throwable cause) {
		super(cause);
		setErrorCode(TPException.tpstrerror(myTperrno));
	}

    /**
     *  A constructor which assigns a specified tperrno value.
     *
     *  @param  err  the TPException error code;
     * @param aRplyRtn Reply object which contains the server return code and user buffer
     */
	public TuxedoReplyException(int err, Reply aRplyRtn) {
		super();

		//Set values of myTperrno
		myTperrno = err;
    	rplyRtn = aRplyRtn;
		// The error code is derived from err, the same value just stored in myTperrno, so
		// gettperrno and getErrorCode agree.
		setErrorCode(TPException.tpstrerror(err));
	} 

    /**
     *  A constructor which assigns a specified server return code and an error code.
     *
     *  @param  err  the TPException error code;
     *  @param  uerr the op system error code;
     *  @param  urcode the reply return code
     *  @param  detail the error detail
     * @param aRplyRtn Reply object which contains the user defined type, code, data
     */
	public TuxedoReplyException(int err, int uerr, int urcode, int detail,
    						Reply aRplyRtn) {
		super();

		//Set values of myTperrno,myUunixerr,myTpurcode,myTperrordetail
		myTperrno = err;
		myUunixerr = uerr;
		myTpurcode = urcode;
		myTperrordetail = detail;
		rplyRtn = aRplyRtn;
		// Diagnostic and revent are not taken here and stay 0.
		setErrorCode(TPException.tpstrerror(err));
	}

    public TuxedoReplyException(int err, int uerr, int urcode, int detail, 
            int diagnostic, int revent, Reply aRplyRtn) {
        super();

        //Set values of myTperrno, myUunixerr, myTpurcode, myTperrordetail
        myTperrno = err;
        myUunixerr = uerr;
        myTpurcode = urcode;
        myTperrordetail = detail;
        myDiagnostic = diagnostic;
        myRevent = revent;
        rplyRtn = aRplyRtn;
        setErrorCode(TPException.tpstrerror(err));
    }

    /**
     * Returns the exception reply message.
     * 
     * @return the exception reply message.
     */
	public Reply getExceptionReply() {
        return rplyRtn;  
	}

	/** 
	* Returns the error number (tperrno).
	*
	* @return int Returns the error number.
	* @see #getErrorCode
	*/
	public int gettperrno() {
		return myTperrno;
	}

	/** 
	* Returns the operating system error code.
	* 
	* @see #getErrorCode
	*/
	public int getUunixerr() {
		return myUunixerr;
	}

	/** Returns the application-defined return code.
	* 
	* @see #getErrorCode
	*/
	public int gettpurcode() {
		return myTpurcode;
	}

	/** Returns the error detail.
	* 
	* @see #getErrorCode
	*/
	public int gettperrordetail() {
		return myTperrordetail;
	}

	/** Returns the diagnostic value.
	 * 
     * @see #getErrorCode, #getrevent
	 */
	public int getdiagnostic() {
		return myDiagnostic;
	}

	/** Returns the reply event.
	 * 
     * @see #getErrorCode, #getdiagnostic
	 */
	public int getrevent() {
		return myRevent;
	}
}
