/*
 * Runs a four-token mutual authentication exchange between two domain gateways behind the atn
 * interface. One instance plays the initiator through gssInitSecContext or the acceptor through
 * gssAcceptSecContext, and each call moves the context's context_state one step on. The initiator
 * sends token 1, which holds an 8-byte random challenge, application data, a timestamp and the
 * target name, encrypted under its local password key. The acceptor replies with token 2, which
 * holds the doubled challenge and a fresh session key under its own local password; the initiator
 * then sends its name encrypted under that session key (token 3), and the acceptor answers with a
 * status string in clear (token 4). Instance fields carry the challenge, session key, timestamp
 * and chosen password pair from one step to the next, so one instance serves one exchange in
 * order, after the setters for names, passwords, security type and application data have run.
 */
package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.Utilities;
import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.config.PasswordPair;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import weblogic.wtc.jatmi.EngineSecError;
import weblogic.wtc.jatmi.TDumpByte;
import weblogic.wtc.jatmi.TPCrypt;
import weblogic.wtc.jatmi.atn;
import weblogic.wtc.jatmi.atncontext;
import weblogic.wtc.jatmi.atncred;
import weblogic.wtc.jatmi.atncredtdom;
import weblogic.wtc.jatmi.atnctxtdom;

/**
 * Keeps all per-exchange state in plain instance fields with no synchronization, so one object
 * belongs to one authentication exchange at a time.
 */
public final class atntdom101 implements atn 
{

    /**
     * Credential that every gssAcquireCred overload returns. Within this class only the
     * name-taking constructor assigns it, so with the no-argument constructor it stays null unless
     * code outside sets it.
     */
    public atncredtdom mycred;
    protected String d101_src_name;
    protected String d101_desired_name;
    protected String d101_target_name;
    protected String d101_rpasswd;
    protected String d101_lpasswd;
    protected String d101_app_passwd;
    protected String d101_mach_type;
    /**
     * Eight challenge bytes. On the initiator, sendToken1 stores each random byte doubled modulo
     * 256, which is the value token 2 must echo. On the acceptor, recvToken1 stores the raw
     * decrypted bytes, and sendToken2 doubles them.
     */
    protected byte[] d101_challenge;
    /**
     * Created by the acceptor in sendToken2 and carried inside token 2; the initiator extracts 8
     * bytes of it in recvToken2. Both sides then use it directly as key material for token 3
     * through sessionKeyToKey.
     */
    protected byte[] d101_session_key;
    protected byte[] d101_initiator;
    protected byte[] d101_acceptor;
    /**
     * Fixed 50-byte buffer, zero-filled at construction. setApplicationData overwrites only its
     * leading bytes, and the tokens carry and compare only its first 16 bytes (MAXCHAN_LEN / 3).
     */
    protected byte[] d101_app_data;
    /**
     * Holds 1 or 2, as enforced by setSecurityType. With 2, passwords come from the PasswordPair
     * fields and keys from getKey; any other value, including the default zero, uses the single
     * application password and TPCrypt.pwToKey.
     */
    protected int d101_sec_type;

    /**
     * Status the acceptor sets in recvToken3 to passed or failed; sendToken4 sends it and
     * calToken4 sizes token 4 from it.
     */
    private String d101_sec_rtn;
    private int d101_minor_status;
    private int d101_role;
    /**
     * Bytes written by the latest sendTokenN call, or -1 after a failed send; getActualPDUSendSize
     * reports it.
     */
    private int d101_odata_sz;
	private boolean traceEnabled = false;
	/**
	 * pair1 is the primary password pair and pair2 an optional second one. When pair2 is set,
	 * tokens are built and checked under both, and the receive steps swap the two when only the
	 * second matched, so later steps start from the working pair.
	 */
	private PasswordPair pair1 = null;
	private PasswordPair pair2 = null;
	/**
	 * Timestamp bytes the acceptor copies from offset 24 of token 1's cleartext and echoes at
	 * offset 32 of token 2's cleartext.
	 */
	private byte d101_timestamp[] = new byte[4];

    final static private int GSS_NAME_OBJID_SIZE = 12;
    final static private int ATNTDOM_TOKEN_TYPE_1 = 1;

    final static private int ATNTDOM_TOKEN_TYPE_2 = 2;
    final static private int ATNTDOM_TOKEN_TYPE_3 = 3;
    final static private int ATNTDOM_TOKEN_TYPE_4 = 4;
    final static private int ATNTDOM_VERSION = 2;
    final static private int ATNTDOM_VERSION_1 = 1;
    final static private int MAXNAME_LEN = 512;
	final static private int MAXCHAN_LEN = 50;
	final static private int MAXDOMAIN_LEN = 30;
    final static private int GSS_C_AF_INET = 0x2;
    /**
     * Token 1's encrypted block is 64 bytes under either security type, because
     * TOK1_ENC_DATA_LEN_AES has the same value.
     */
    final static private int TOK1_ENC_DATA_LEN = 64;
    final static private int TOK2_ENC_DATA_LEN = 72;
    final static private int TOK3_ENC_DATA_LEN = 520;
    /**
     * These sizes are multiples of 16, which e and d require because they run AES in CBC mode
     * without padding. 528 is only an upper bound for token 3, whose real cipher length is the
     * name's XDR size rounded up to 16.
     */
    final static private int TOK1_ENC_DATA_LEN_AES = 64;
    final static private int TOK2_ENC_DATA_LEN_AES = 80;
    final static private int TOK3_ENC_DATA_LEN_AES = 528;
    final static private int ERROR_TOKEN_TYPE = 1;

    final static private int ERROR_TOKEN_VERSION = 2;
    final static private int ERROR_TOKEN_CHLG = 3;
    final static private int ERROR_TOKEN_TARGET = 4;
    final static private int ERROR_TOKEN_LLEHASH = 5;
    final static private int ERROR_TOKEN_DATALEN = 6;
    final static private int ERROR_TOKEN_STRLEN = 7;
    final static private int ERROR_TOKEN_SRCNAME = 8;
    final static private int ERROR_TOKEN_RTNSTR = 9;

    final static private byte[] bPassed = {0x50, 0x41, 0x53, 0x53, 0x45, 0x44, (byte)0};
    /**
     * Status strings carried in token 4; recvToken4 accepts only an exact match with passed.
     */
    final static private String passed = "PASSED";
    final static private String failed = "FAILED";

    private static final String _module = "atntdom101";

    /**
     * Leaves mycred null and all names unset, so gssAcquireCred returns null and the names must
     * come through the setters before any token is built.
     */
    public atntdom101() 
    {
        this.traceEnabled = ntrace.isTraceEnabled(1024);
        String _method = "atntdom101";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ()");
        }

        // Initialize the AppData value to be 50 '\0'.
        d101_app_data = new byte[MAXCHAN_LEN];
        Arrays.fill(d101_app_data, (byte)0);

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10)");
        }
    }

    /**
     * Uses desired_name as the desired name and for all three name arguments of the credential.
     * The name must be non-null, since getBytes is called on it without a check.
     */
    public atntdom101(String desired_name) 
    {
        this.traceEnabled = ntrace.isTraceEnabled(1024);
        String _method = "atntdom101";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + desired_name + ")");
        }

        // Initialize the AppData value to be 50 '\0'.
        d101_app_data = new byte[MAXCHAN_LEN];
        Arrays.fill(d101_app_data, (byte)0);

        if (desired_name != null) {
            d101_desired_name = new String(desired_name);
        }

        mycred = new atncredtdom(desired_name, desired_name, desired_name.getBytes());

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10)");
        }
    }

    /**
     * Returns the credential made at construction; the argument appears only in the trace.
     */
    public atncred gssAcquireCred(String desired_name) 
    {
        String _method = "gssAcquireCred";
        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + desired_name + ") ");
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + mycred);
        }
        return mycred;
    }

    public atncred gssAcquireCred(String desired_name, String identity_proof) 
    throws EngineSecError 
    {
        String _method = "gssAcquireCred";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + desired_name + ", ***)");
        }
        // Matches against the credential's desired name, so only the name given to the constructor
        // is accepted; anything else throws before the credential is handed out.
        if (!desired_name.equals(mycred.getDesiredName())) {
            if (this.traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "*< return(10) throw EngineSecError");
            }
            throw new EngineSecError(-3003,
                "desired name <" + desired_name + "> does not match cred (" + mycred.getDesiredName() + ">");
        }

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(20) " + mycred);
        }
        return mycred;
    }

    /**
     * Applies the same name check as the overload taking a String proof.
     */
    public atncred gssAcquireCred(String desired_name, byte[] identity_proof) 
    throws EngineSecError 
    {
        String _method = "gssAcquireCred";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + desired_name + ")");
        }

        if (!desired_name.equals(mycred.getDesiredName())) {
            if (this.traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "*< return(10) throw EngineSecError");
            }
            throw new EngineSecError(-3003,
                "desired name <" + desired_name + "> does not match cred (" + mycred.getDesiredName() + ">");
        }

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(20) " + mycred);
        }
        return mycred;
    }

    public atncontext gssGetContext(atncred claimant_cred_handle, String target_name) 
    {
        // Each call returns a new context around the credential; the state machines below treat
        // context_state -1 as an exchange not yet started.
        return new atnctxtdom((atncredtdom)claimant_cred_handle);
    }

    /**
     * Drives the initiator one step per call. State 0 sends token 1 and moves to 2; state 2 reads
     * token 2 and sends token 3, moving to 4; state 4 reads token 4 and moves to 5. A send step
     * returns need_space, the reserved size from calTokenN, not the bytes written, which
     * getActualPDUSendSize reports. Completion returns 0, a too-small output buffer throws with
     * the needed size, a null input token throws, and other failures return -1.
     */
    public int gssInitSecContext(atncontext context, byte[] input_token, int input_token_size, 
        byte[] output_token) 
    throws EngineSecError 
    {
        String _method = "gssInitSecContext";
        int need_space;

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + input_token_size + ")");
        }
        atnctxtdom ctx = (atnctxtdom) context;
        switch (ctx.context_state) 
        {
            // With no break, a fresh context is marked as initiator (state 0) and builds token 1
            // in this same call.
            case -1: {
                ctx.context_state = 0;
            }
            case 0: {
                need_space = calToken1();

                // The size check uses calToken1's estimate before anything is written, so the
                // caller can retry with a buffer of the size carried in the error.
                if (output_token == null || output_token.length < need_space) {
                    if (this.traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "*< return(10) bad output_token.length");
                    }
                    throw new EngineSecError(-3005, need_space);
                }

                d101_odata_sz = sendToken1(output_token, 0);
                if (d101_odata_sz == -1) {
                    if (this.traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
                    }
                    return -1;
                }

                if (this.traceEnabled) {
                    TuxedoLogger.logDebug(_module, _method, "real output size " + d101_odata_sz);
                }
                ctx.context_state = 2;
                if (this.traceEnabled) {
                    TuxedoLogger.logTrace(_module, _method, "< return(30) need_space " + need_space);
                }
                return need_space;
            }
            case 2: {
                // input_token_size is checked only for sign; the readers parse input_token itself,
                // starting at offset 0.
                if (input_token == null || input_token_size < 0) {
                    if (this.traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "<* return(40) bad input token");
                    }
                    throw new EngineSecError(-3002, "Bad input token for init_sec_context");
                }
                // recvToken2 sets d101_session_key, which sendToken3 encrypts with, so token 3 is
                // built only after this succeeds.
                int rtn = recvToken2(input_token, 0);
                if ( rtn < 0) {
                    if (this.traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "< return(50) -1");
                    }
                    return -1;
                }

                need_space = calToken3();

                if (output_token == null || output_token.length < need_space) {
                    if (this.traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "<* return(60) bad output token");
                    }
                    throw new EngineSecError(-3005, need_space);
                }

                d101_odata_sz = sendToken3(output_token, 0);
                if (d101_odata_sz == -1) {
                    if (this.traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "< return(70) -1");
                    }
                    return -1;
                }

                ctx.context_state = 4;
                if (this.traceEnabled) {
                    TuxedoLogger.logTrace(_module, _method, "< return(80) need_space = " + need_space);
                }
                return need_space;
            }
            case 4: {
                if (input_token == null || input_token_size < 0) {
                    if (this.traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "<* return(90) bad input token");
                    }
                    throw new EngineSecError(-3002, "Bad input token for init_sec_context");
                }

                // Token 4 carries only the acceptor's status; anything other than the passed
                // string ends the exchange with -1.
                if (recvToken4(input_token, 0) < 0) {
                    if (this.traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "< return(100) -1");
                    }
                    return -1;
                }

                ctx.context_state = 5;
                if (this.traceEnabled) {
                    TuxedoLogger.logTrace(_module, _method, "<* return(110) 0");
                }
                return 0;
            }
            // States 1 and 3 belong to the acceptor and 5 is a finished exchange, so they fall
            // through to -1.
            default: {
                break;
            }
        }
        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "<* return(120) -1");
        }
        return -1;
    }

    /**
     * Drives the acceptor. From state 1 it reads token 1 and sends token 2 (state 3); from state 3
     * it reads token 3 and sends token 4 (state 5). Unlike the initiator, every call first
     * requires a non-null input token. Its tracing follows trace flag 2 through a local variable,
     * separate from the field the token helpers use.
     */
    public int gssAcceptSecContext(atncontext context, byte[] input_token, int input_token_size, 
        byte[] output_token)
    throws EngineSecError 
    {
        String _method = "gssAcceptSecContext";
        boolean traceEnabled = ntrace.isTraceEnabled(2);
        int need_space;

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + input_token_size + ")");
        }

        atnctxtdom ctx = (atnctxtdom) context;
        if (input_token == null || input_token_size < 0) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "<* return(10) bad input token");
            }
            throw new EngineSecError(-3002, "Bad input token for init_sec_context");
        }

        switch (ctx.context_state) {
            // With no break, a fresh context becomes an acceptor (state 1) and handles token 1 in
            // this same call.
            case -1: {
                ctx.context_state = 1;
            }
            case 1: {
                // recvToken1 sets d101_src_name, d101_challenge and d101_timestamp and may swap
                // the password pairs; sendToken2 reads all of these.
                int rtn = recvToken1(input_token, 0);

                if (rtn < 0) {
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
                    }
                    return -1;
                }

                need_space = calToken2();

                if (output_token == null || output_token.length < need_space) {
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "<* return(30) bad output token");
                    }
                    throw new EngineSecError(-3005, need_space);
                }

                d101_odata_sz = sendToken2(output_token, 0);
                if (d101_odata_sz < 0) {
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "< return(40) -1");
                    }
                    return -1;
                }

                if (traceEnabled) {
                    ntrace.doTrace("real output size " + d101_odata_sz);
                }
                ctx.context_state = 3;
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module, _method, "<* return(50) need_space = " + need_space);
                }
                return need_space;
            }
            case 3: {
                // On failure no token 4 is sent. recvToken3 records failed in d101_sec_rtn only
                // for a bad inner length or a name mismatch.
                if (recvToken3(input_token, 0) < 0) {
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "< return(60) -1");
                    }
                    return -1;
                }

                // Reached only after recvToken3 succeeded, so d101_sec_rtn holds passed here.
                need_space = calToken4();

                if (output_token == null || output_token.length < need_space) {
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "<* return(70) bad output token");
                    }
                    throw new EngineSecError(-3005, need_space);
                }

                d101_odata_sz = sendToken4(output_token, 0);
                if (d101_odata_sz < 0) {
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "< return(80) -1");
                    }
                    return -1;
                }

                if (traceEnabled) {
                    ntrace.doTrace("real output size " + d101_odata_sz);
                }
                ctx.context_state = 5;
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module, _method, "< return(90) 0");
                }
                return 0;
            }
            default: {
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module, _method, "< return(100) -1");
                }
                return -1;
            }
        }
    }

    /**
     * Usually smaller than the need_space the context calls return. For token 3 the estimate is
     * 548 bytes, while a 4-character name gives a 16-byte cipher block and a token of some 36
     * bytes.
     */
    public int getActualPDUSendSize() 
    {
        String _method = "getActualPDUSendSize";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ()");
            TuxedoLogger.logTrace(_module, _method, "< return(10) " +
                d101_odata_sz);
        }
        return d101_odata_sz;
    }

    /*
     * Deliver an expected output token size in bytes.
     */

    public int getEstimatedPDUSendSize(atncontext context) 
    {
        String _method = "getEstimatePDUSendSize";
        int iodatasize;

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ()");
        }
        atnctxtdom ctx = (atnctxtdom)context;

        switch (ctx.context_state) 
        {
            case -1: {
                ctx.context_state = 0;
            }
            case 0: {
                iodatasize = calToken1();
                break;
            }
            case 1: {
                iodatasize = calToken2();
                break;
            }
            case 2: {
                iodatasize = calToken3();
                break;
            }
            case 3: {
                iodatasize = 58;
                break;
            }
            default: {
                iodatasize = 0;
                break;
            }
        }

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + iodatasize);
        }
        return iodatasize;
    }

    /*
    * Deliver an expected input token size in bytes.
    */

    public int getEstimatedPDURecvSize(atncontext context) 
    {
        String _method = "getEstimatedPDURecvSize";
        int iodatasize;

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> () ");
        }
        atnctxtdom ctx = (atnctxtdom)context;

        switch (ctx.context_state) 
        {
            case -1: {
                ctx.context_state = 1;            // no break intentionally
            }
            case 1: {
                iodatasize = 2136;
                break;
            }
            case 2: {
                iodatasize = 2632;
                break;
            }
            case 3: {
                iodatasize = 3624;
                break;
            }
            case 4: {
                iodatasize = 58;
                break;
            }
            default: {
                iodatasize = 0;
                break;
            }
        }

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + iodatasize);
        }
        return iodatasize;
    }

    /**
     * Accepts only 1 and 2; any other value returns -1 and keeps the previous type.
     */
    public int setSecurityType(int sec_type)
    {
        String _method = "setSecurityType";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + sec_type + ")");
        }
        if (sec_type != 2 && sec_type != 1) {
            if (this.traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(20)  -1");
            }
            return -1;
        } else {
            d101_sec_type = sec_type;
        }

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10)  0");
        }

        return 0;
    }

    /**
     * When this is null, getSrcName falls back to the desired name. On the acceptor, recvToken1
     * later replaces this value with the name read from token 1.
     */
    public void setSrcName(String src_name) 
    {
        String _method = "setSrcName";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + src_name + ")");
        }
        this.d101_src_name = src_name;

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) ");
        }
    }

    /**
     * Local identity. It is written in clear into token 2, compared with the domain name inside
     * token 1 and with the name inside token 2, and sent encrypted in token 3.
     */
    public void setDesiredName(String desired_name) 
    {
        String _method = "setDesiredName";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + desired_name + ")");
        }
        this.d101_desired_name = desired_name;

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) ");
        }
    }

    /**
     * The initiator embeds up to 30 bytes of this name in token 1 and requires token 2's clear
     * name to equal it exactly. sendToken1 reads it without a null check, so it must be set before
     * the first token.
     */
    public void setTargetName(String target_name) 
    {
        String _method = "setTargetName";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + target_name + ")");
        }
        this.d101_target_name = target_name;

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) ");
        }
    }

    /**
     * Serves as both local and remote password whenever the security type is not 2.
     */
    public void setApplicationPasswd(String app_pw) 
    {
        String _method = "setApplicationPasswd";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (***)");
        }
        this.d101_app_passwd = app_pw;

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) ");
        }
    }

    public void setRemotePasswd(String p) {
    }

    public void setLocalPasswd(String p) {
    }

    /**
     * type 2 fills the optional second pair; any other value replaces the primary pair.
     */
    public void setPasswordPair(PasswordPair pair, int type) {

			String _method = "setPasswordPair1";

			if (this.traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "> (" + type + ")");
			}

			if (type == 2) {
				pair2 = pair;
			} else {
				pair1 = pair;
			}

			if (this.traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(10) ");
			}
    }

    /**
     * Rejects null or more than 512 bytes with -1; otherwise keeps its own copy, so later changes
     * to the caller's array are not seen here.
     */
    public int setInitiatorAddr(byte[] initiator) 
    {
        String _method = "setInitiatorAddr";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + initiator + ")");
        }
        if (initiator == null || initiator.length > MAXNAME_LEN) {
            if (this.traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) -1");
            }
            return -1;
        }

        if (ntrace.getTraceLevel() == 1000373) {
            new TDumpByte("initiator addr", initiator);
        }

        d101_initiator = new byte[initiator.length];
        System.arraycopy(initiator, 0, d101_initiator, 0, initiator.length);

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(20) 0");
        }

        return 0;
    }

    /**
     * Same length limit and copying as setInitiatorAddr.
     */
    public int setAcceptorAddr(byte[] acceptor) 
    {
        String _method = "setAcceptorAddr";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + acceptor + ")");
        }

        if (acceptor == null || acceptor.length > MAXNAME_LEN) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) -1");
            }
            return -1;
        }

        if (ntrace.getTraceLevel() == 1000373) {
            new TDumpByte("acceptor addr", acceptor);
        }

        d101_acceptor = new byte[acceptor.length];
        System.arraycopy(acceptor, 0, d101_acceptor, 0, acceptor.length);

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(20) 0");
        }
        return 0;
    }

    /**
     * Accepts up to 50 bytes and copies them over the start of the existing buffer. A shorter
     * value leaves later bytes from an earlier call in place, which matters because the first 16
     * bytes are compared: setting 20 bytes and then 10 keeps bytes 10 to 19 of the first value.
     */
    public int setApplicationData(byte[] application) 
    {
        String _method = "setApplicationData";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + application + ")");
        }

        if (application == null || application.length > MAXCHAN_LEN) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) -1");
            }
            return -1;
        }

        System.arraycopy(application, 0, d101_app_data, 0, application.length);
        if (ntrace.getTraceLevel() == 1000373) {
            new TDumpByte("application data", application);
        }

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(20) 0");
        }
        return 0;
    }

    /**
     * A null argument is ignored, so an earlier machine type stays.
     */
    public void setMachineType(String mtype) 
    {
        String _method = "getMachineType";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + mtype + ")");
        }
        if (mtype != null) {
            this.d101_mach_type = mtype;
        }

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) 0");
        }
    }

    /**
     * Picks the password for slot 1 or 2. With security type 2, slot 1 comes from pair1, which
     * must be set, and slot 2 from pair2 or null. Otherwise slot 1 is the application password and
     * slot 2 is null. Senders encrypt with these, so they must match the peer's remote passwords.
     */
    private String getLocalPasswd(int type) {

			if (d101_sec_type == 2) {
				if (type == 2) {
					if (pair2 != null) {
						return pair2.getLocalPassword();
					} else {
						return null;
					}
				} else {
					return pair1.getLocalPassword();
				}
			} else {
				if (type == 2) {
					return null;
				} else {
					return d101_app_passwd;
				}
			}
    }

    protected String getLocalPasswd() {

			return getLocalPasswd(1);
    }

    /**
     * Mirror of getLocalPasswd using the remote side of each pair; the receive steps decrypt with
     * these.
     */
    private String getRemotePasswd(int type) {

			if (d101_sec_type == 2) {
				if (type == 2) {
					if (pair2 != null) {
						return pair2.getRemotePassword();
					} else {
						return null;
					}
				} else {
					return pair1.getRemotePassword();
				}
			} else {
				if (type == 2) {
					return null;
				} else {
					return d101_app_passwd;
				}
			}
    }

    protected String getRemotePasswd() {

			return getRemotePasswd(1);
    }

    /**
     * Falls back to the desired name, so an initiator that set only its own name still fills token
     * 1's source name.
     */
    protected String getSrcName() {

	if (d101_src_name != null) {
		return d101_src_name;
	} else {
		return d101_desired_name;
	}
    }

    protected String getTargetName() {

	if (d101_target_name != null) {
		return d101_target_name;
	} else {
		return d101_desired_name;
	}
    }

    /**
     * Upper bound for token 1: four header ints, the XDR size of the source name, then two
     * length-prefixed 64-byte blocks. The second block is counted even without pair2 because
     * sendToken1 always writes one. With a 4-character name taking 8 XDR bytes, the total is 16 +
     * 8 + 68 + 68 = 160.
     */
    private  int calToken1() 
    {
        String _method = "calToken1";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ()");
        }

        int size = 0;

	/* token type, token version, source name length, target name length */
	size += 4*4;

	size += Utilities.xdr_length_string(getSrcName());

	/* encrypted data */
	size += 4;
	if (d101_sec_type == 2) {
		size += TOK1_ENC_DATA_LEN_AES;
	} else {
		size += TOK1_ENC_DATA_LEN;
	}

	/* second set of encrypted data */
	size += 4 + TOK1_ENC_DATA_LEN;

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + size);
        }
        return size;
    }

    /**
     * Four header ints, the desired name's XDR size, and a length word plus 80 cipher bytes,
     * matching sendToken2's layout.
     */
    private  int calToken2() 
    {
        String _method = "calToken2";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ()");
        }
        int size = 0;

		/* token type, token version, initiator addr length, acceptor addr length */
		size += 4*4;

		size += Utilities.xdr_length_string(d101_desired_name);

		size += 4;
		size += TOK2_ENC_DATA_LEN_AES;

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + size);
        }

        return size;
    }

    /**
     * Token 3's real size depends on the padded name length, so this reserves the maximum: 16
     * header bytes plus a length word and 528 bytes, 548 in all.
     */
    private  int calToken3() 
    {
        String _method = "calToken3";

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ()");
        }

        int size = 0;

	size += 4*4;
	size += 4 + TOK3_ENC_DATA_LEN_AES;

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + size);
        }
        return size;
    }

    /**
     * Four header ints plus the XDR size of the status string, which recvToken3 must already have
     * set.
     */
    private  int calToken4() 
    {
        String _method = "calToken4";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ()");
        }

        int size = 0;

	/* token type, token version, NULL reserved, NULL reserved */
	size += 4*4;

	size += Utilities.xdr_length_string(d101_sec_rtn); 

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + size);
        }
        return size;
    }

    /**
     * Builds token 1 at offset in out and returns the bytes written, or -1 if anything throws. The
     * 64-byte cleartext holds 8 random challenge bytes, 16 application-data bytes at offset 8, a
     * 4-byte timestamp at 24 and up to 30 bytes of the target name at 28, with the rest zero. It
     * is encrypted with the primary local password key and, when pair2 is set, again with the
     * second, so an acceptor holding either password can read it.
     */
    private int sendToken1(byte[] out, int offset) 
    {
	byte[] key1;
	byte[] key2;
	byte[] plain_text;
	byte[] cipher_text1;
	byte[] cipher_text2;
        String _method = "sendToken1";
	int o;
 
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ( out.length " + out.length + "," + offset + ") " + d101_desired_name);
        }

	try {
		o = 0;
		plain_text = new byte[TOK1_ENC_DATA_LEN];
		SecureRandom r = new SecureRandom();
		d101_challenge = new byte[64/8];

		Arrays.fill(plain_text, (byte)0);
		for (int i = 0; i < 64/8; i++) {

			int ri = r.nextInt(256);
			plain_text[i] = (byte)ri;
			// The stored challenge is the random byte doubled modulo 256, the value the acceptor
			// must return: a random 0x41 is sent and 0x82 is expected.
			d101_challenge[i] = (byte)((ri << 1) % 0x100);
		}

		/* application data */
		if (d101_app_data != null) {
			// Copies 16 of the 50 application-data bytes, the same count the acceptor compares.
			System.arraycopy(d101_app_data, 0, plain_text, 8, 16);
		}
		// Write the timestamp 
		byte[] tcomp = getTime();
		o = 24;
		System.arraycopy(tcomp, 0, plain_text, o, tcomp.length);

		/* domain name */
		byte[] id = d101_target_name.getBytes();
		o += tcomp.length;
		int i = id.length;
		if (i > MAXDOMAIN_LEN) {
			i = MAXDOMAIN_LEN;
		}
		System.arraycopy(id, 0, plain_text, o, i);

		// o now marks where the token starts, so offset - o gives the written length.
		o = offset;
	    if (ntrace.getTraceLevel() == 1000373) {
	    	dsession.printDump("plain_text", plain_text);
		    dsession.printDump("reply challenge", d101_challenge);
	    }

		cipher_text1 = new byte[TOK1_ENC_DATA_LEN];
		cipher_text2 = null;

		key1 = null;
		key2 = null;

		/* encrypt the plain_text */
		key1 = pwToKey(getLocalPasswd(1));
		if (traceEnabled) {
			TuxedoLogger.logDebug(_module, _method, "use password to create secret key");
			if (ntrace.getTraceLevel() == 1000373) {
				dsession.printDump("secret key 1", key1);
			}
		} 
		// Without pair2 the second block stays zero-filled but is still written behind a zero
		// length word, so token 1 always has both blocks.
		cipher_text2 = new byte[TOK1_ENC_DATA_LEN];
		if (pair2 != null) {
			key2 = pwToKey(getLocalPasswd(2));
			cipher_text2 = e(key2, plain_text);
	    	if (traceEnabled) {
				TuxedoLogger.logDebug(_module, _method, "use 2nd password to create secret key");
	    		if (ntrace.getTraceLevel() == 1000373) {
					dsession.printDump("secret key 2", key2);
		        }
				dsession.printDump("cipher text 2", cipher_text2);
			}
		} else {
			Arrays.fill(cipher_text2, (byte)0);
		}
		cipher_text1 = e(key1, plain_text);
	    if (traceEnabled) {
			dsession.printDump("cipher text 1", cipher_text1);
		}

		/* token type */
		offset += Utilities.baWriteInt(ATNTDOM_TOKEN_TYPE_1, out, offset);

		/* token version */
		offset += Utilities.baWriteInt(ATNTDOM_VERSION, out, offset);

		/* source machine name */
		offset += Utilities.baWriteInt(0, out, offset);

		/* target machine name */
		offset += Utilities.baWriteInt(0, out, offset);

		/* source name */
		String srcName = getSrcName();
		if (srcName != null) {
			offset += Utilities.baWriteXdrString(out, offset, srcName);
		} else {
			offset += Utilities.baWriteInt(0, out, offset);
		}

		offset += Utilities.baWriteInt(TOK1_ENC_DATA_LEN, out, offset);
		offset += Utilities.baWriteXdrBOpaque(out, offset, cipher_text1, 0, TOK1_ENC_DATA_LEN);

		if (pair2 != null) {
			offset += Utilities.baWriteInt(TOK1_ENC_DATA_LEN, out, offset);
			offset += Utilities.baWriteXdrBOpaque(out, offset, cipher_text2, 0, TOK1_ENC_DATA_LEN);
		} else {
			offset += Utilities.baWriteInt(0, out, offset);
			offset += Utilities.baWriteXdrBOpaque(out, offset, cipher_text2, 0, TOK1_ENC_DATA_LEN);
		}
 
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + (offset - o));
        }
	} catch (Exception e) {
            Object objs[] = new Object[1];
            objs[0] = ATNTDOM_TOKEN_TYPE_1;
            TuxedoLogger.logWarning(_module, _method, "TJA_0159", objs);
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
            }
            return -1;
	}
        return offset - o;
    }

    /**
     * Acceptor reply built after recvToken1. The 80-byte cleartext holds the doubled challenge at
     * 0, 8 session-key bytes at 8, 16 application-data bytes at 16, the echoed timestamp at 32 and
     * up to 30 bytes of the initiator's name at 36. It is encrypted with local password 1, which
     * after a swap in recvToken1 belongs to the pair that matched.
     */
    private int sendToken2(byte[] out, int offset) 
    {
	int o;
	byte[] key;
	byte[] clear_text; 
	byte[] cipher_text;
	String _method = "sendToken2";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + offset + ") " + d101_desired_name);
        }

	try {
		o = offset;
		clear_text = new byte[TOK2_ENC_DATA_LEN_AES];
		cipher_text = new byte[TOK2_ENC_DATA_LEN_AES];
        TDumpByte td = new TDumpByte();

		Arrays.fill(clear_text, (byte)0);

		for (int i = 0; i < 64/8; i++) {

			// Doubling yields the value sendToken1 stored; the byte cast keeps the low 8 bits. A
			// received 0x41 goes back as 0x82, and a negative byte such as 0xC1 also yields 0x82,
			// as on the initiator side.
			clear_text[i] = (byte)((d101_challenge[i] << 1) % 0x100);
		}

		TPCrypt cipher = new TPCrypt();
		byte[] key1 = new byte[64/8];
		byte[] tmpkey = cipher.randKey();
		d101_session_key = new byte[tmpkey.length];
		// Only the first 8 bytes go into the token, and the initiator rebuilds an 8-byte key from
		// them.
		System.arraycopy(tmpkey, 0, d101_session_key, 0, tmpkey.length);   
		System.arraycopy(d101_session_key, 0, clear_text, 8, 64/8);
		System.arraycopy(d101_app_data, 0, clear_text, 8+64/8, 128/8);
		// Echoes the four timestamp bytes recvToken1 took from offset 24 of token 1.
		clear_text[32] = d101_timestamp[0];
		clear_text[33] = d101_timestamp[1];
		clear_text[34] = d101_timestamp[2];
		clear_text[35] = d101_timestamp[3];

		byte[] src_id = d101_src_name.getBytes();
		int n = src_id.length;
		if (n > MAXDOMAIN_LEN) {
			n = MAXDOMAIN_LEN;
		}
		// Offset 8+24+4 = 36 follows the challenge, session key, application data and timestamp;
		// the initiator compares this slot with its own desired name.
		System.arraycopy(src_id, 0, clear_text, 8+24+4, n);

        if (ntrace.getTraceLevel() == 1000373) {
            td.printDump("clear_text", clear_text);
        }
	    if (traceEnabled) {
			TuxedoLogger.logDebug(_module, _method, "sending dom " + getSrcName());
	    }
		key = pwToKey(getLocalPasswd(1));
	    if (traceEnabled) {
			TuxedoLogger.logDebug(_module, _method, "use password to create secret key");
	    	if (ntrace.getTraceLevel() == 1000373) {
				td.printDump("secret key", key1);
	    	}
		}
		cipher_text = e(key, clear_text);
        if (ntrace.getTraceLevel() == 1000373) {
            td.printDump("cipher_text", cipher_text);
        }

		offset += Utilities.baWriteInt(ATNTDOM_TOKEN_TYPE_2, out, offset);
		offset += Utilities.baWriteInt(ATNTDOM_VERSION, out, offset);
		offset += Utilities.baWriteInt(0, out, offset);
		offset += Utilities.baWriteInt(0, out, offset);
		// The desired name travels in clear, and the initiator checks it against its target name
		// before any decryption.
		offset += Utilities.baWriteXdrString(out, offset, d101_desired_name);
		offset += Utilities.baWriteInt(TOK2_ENC_DATA_LEN_AES, out, offset);
		offset += Utilities.baWriteXdrBOpaque(out, offset, cipher_text, 0, TOK2_ENC_DATA_LEN_AES);

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< return(10) " + (offset - o));
		}
	} catch (Exception e) {
	    e.printStackTrace();
		Object objs[] = new Object[1];
		objs[0] = ATNTDOM_TOKEN_TYPE_2;
		TuxedoLogger.logWarning(_module, _method, "TJA_0159", objs);
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
		}
		return -1;
	}
	return (offset - o);
    }

    /**
     * Initiator's third token: its desired name in XDR form, zero-padded to a multiple of 16 and
     * encrypted under the session key from token 2. A 4-character name takes 8 XDR bytes, padded
     * to 16; a 13-character name takes 20, padded to 32. The token carries version 1 and the
     * padded length.
     */
    private int sendToken3(byte[] out, int offset) 
    {
	int o;
	int len;
	byte[] clear_text;
	byte[] buffer;
	byte[] cipher_text;
	byte[] key;
    String _method = "sendToken3";

    if (traceEnabled) {
        TuxedoLogger.logTrace(_module, _method, "> (" + offset + ") " + d101_desired_name);
    }

	try {
		o = offset;
		len = 0;
		clear_text = new byte[TOK3_ENC_DATA_LEN_AES];
        TDumpByte td = new TDumpByte();

		Arrays.fill(clear_text, (byte)0);
		len = Utilities.baWriteXdrString(clear_text, 0, d101_desired_name);

        if (ntrace.getTraceLevel() == 1000373) {
            td.printDump("clear_text", clear_text);
        }
		// pad to the AES block size
		int i = ((len + 15) / 16) * 16;
		buffer = new byte[i];
		cipher_text = new byte[i];

		Arrays.fill(buffer, (byte)0);
		System.arraycopy(clear_text, 0, buffer, 0, len);
		key = sessionKeyToKey(d101_session_key);
		cipher_text = e(key, buffer);
        if (ntrace.getTraceLevel() == 1000373) {
            td.printDump("encrypted sending_dom", cipher_text);
        }
		offset += Utilities.baWriteInt(ATNTDOM_TOKEN_TYPE_3, out, offset);
		offset += Utilities.baWriteInt(ATNTDOM_VERSION_1, out, offset);
		offset += Utilities.baWriteInt(0, out, offset);
		offset += Utilities.baWriteInt(0, out, offset);
        // The padded length is written as the block size, and recvToken3 rebuilds it from the
        // inner name length to validate the decryption.
        offset += Utilities.baWriteInt(i, out, offset);
        offset += Utilities.baWriteXdrBOpaque(out, offset, cipher_text, 0, i);

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + (offset - o));
        }
	} catch (Exception e) {
        Object objs[] = new Object[1];
        objs[0] = ATNTDOM_TOKEN_TYPE_3;
        TuxedoLogger.logWarning(_module, _method, "TJA_0159", objs);
        e.printStackTrace();
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
        }
		return -1;
	}
	return (offset - o);
    }

    /**
     * Writes the fixed header and d101_sec_rtn in clear; it is reached only after recvToken3
     * succeeded.
     */
    private int sendToken4(byte[] out, int offset) 
    {
	int o;
    String _method = "sendToken4";

    if (traceEnabled) {
        TuxedoLogger.logTrace(_module, _method, "> () " + d101_desired_name);
    }
	try {
		o = offset;
		offset += Utilities.baWriteInt(ATNTDOM_TOKEN_TYPE_4, out, offset);
		offset += Utilities.baWriteInt(ATNTDOM_VERSION, out, offset);
		offset += Utilities.baWriteInt(0, out, offset);
		offset += Utilities.baWriteInt(0, out, offset);
		offset += Utilities.baWriteXdrString(out, offset, d101_sec_rtn);

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + (offset - o));
        }
	} catch (Exception e) {
        Object objs[] = new Object[1];
        objs[0] = ATNTDOM_TOKEN_TYPE_4;
        TuxedoLogger.logWarning(_module, _method, "TJA_0159", objs);
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
        }
		return  -1;
	}
	return  offset - o;
    }

    /**
     * Parses and checks token 1 on the acceptor, returning the offset after the part consumed or
     * -1. Type and version must match exactly, and the first block length must be 64. A second
     * block is read only when its length word is positive, and it must then also be 64. Each local
     * slot's remote password is tried against each received block until one decrypts to the
     * expected application data and desired name. Warnings are logged only after the last
     * combination fails.
     */
    private int recvToken1(byte[] in, int offset) 
    {
		byte[] cipher_text;
		byte[] clear_text;
		byte[] cipher_text2;
		byte[] key;
		boolean outcome;

		String _method = "recvToken1";

	    if (this.traceEnabled) {
    	    TuxedoLogger.logTrace(_module, _method, "> (" + offset + ") " + d101_desired_name);
        }

		try {
			cipher_text = new byte[TOK1_ENC_DATA_LEN];
			TDumpByte td = new TDumpByte();
	    
			// Read type of the token
			int type = Utilities.baReadInt(in, offset);
			offset += 4;

			// read a version of the token
			int version = Utilities.baReadInt(in, offset);
			offset += 4;

			// source machine name length
			int unused = Utilities.baReadInt(in, offset);
			offset += 4;

			// source machine name 
			unused = Utilities.baReadInt(in, offset);
			offset += 4;

	    	if (type != ATNTDOM_TOKEN_TYPE_1) {
				Object objs[] = new Object[2];
				objs[0] = ATNTDOM_TOKEN_TYPE_1;
				objs[1] = type;
				TuxedoLogger.logWarning(_module, _method, "TJA_0160", objs);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(10) return -1");
				}
				return -1;
			}

			if (version != ATNTDOM_VERSION) {
				Object objs[] = new Object[1];
				objs[0] = version;
				TuxedoLogger.logWarning(_module, _method, "TJA_0161", objs);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
				}
				return -1;
			}

			/* source name */
			d101_src_name = Utilities.baReadXdrString(in, offset);
			offset += 4;
			if (d101_src_name != null) {
				offset += Utilities.roundup4(d101_src_name.length());
			}

			/* length of first token */
			int len = Utilities.baReadInt(in, offset);
			offset += 4;
			if (len != TOK1_ENC_DATA_LEN) {
				Object objs[] = new Object[2];
				objs[0] = ATNTDOM_TOKEN_TYPE_1;
				objs[1] = len;
				TuxedoLogger.logWarning(_module, _method, "TJA_0162", objs);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
				}
				return -1;
			}

			offset += Utilities.baReadXdrBOpaque(cipher_text, 0, in, offset, TOK1_ENC_DATA_LEN);

			int auth_cnt = 1;

			/* length of the second token */
			int len2 = Utilities.baReadInt(in, offset);
			clear_text = new byte[TOK1_ENC_DATA_LEN];
			cipher_text2 = new byte[TOK1_ENC_DATA_LEN];
			offset += 4;
			// A zero length means the initiator had no second password. The zero-filled block that
			// follows is then not read, and the returned offset stops before it.
			if (len2 > 0) {
				if (len2 != TOK1_ENC_DATA_LEN) {
                    Object objs[] = new Object[2];
                    objs[0] = ATNTDOM_TOKEN_TYPE_1;
                    objs[1] = len2;
                    TuxedoLogger.logWarning(_module, _method, "TJA_0163", objs);
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_module, _method, "< return(30) -1");
                    }
					return -1;
				}
				auth_cnt = 2;
				offset += Utilities.baReadXdrBOpaque(cipher_text2, 0, in, offset, TOK1_ENC_DATA_LEN);
			}

			int cnt = 1;
			if (pair2 != null)
				cnt = 2;
			
			d101_challenge = new byte[64/8];
			// Token 1 carries the initiator's target name, so it must equal this side's desired
			// name, compared over at most 30 bytes.
			byte[] id = d101_desired_name.getBytes();
			outcome = false;

			int n  = id.length;
			if ( n > MAXDOMAIN_LEN ) {
				n = MAXDOMAIN_LEN;
			}

			// try every local password against every received token
			for (int i = 0; i < cnt; i++) {

				// Decryption uses remote passwords because the peer encrypted with its local ones.
				// i selects slot 1 or 2 and j the received block, so both pairs and both blocks
				// give four combinations; for instance i=1, j=0 matches when the peer's primary
				// password equals this side's second pair.
				key = pwToKey(getRemotePasswd(i+1));
				for (int j = 0; j < auth_cnt; j++) {

					byte[] src;
					if (j == 0) {
						src = cipher_text;
					} else {
						src = cipher_text2;
					}

					/* decrypt */
					clear_text = d(key, src);
		        	if (ntrace.getTraceLevel() == 1000373) {
						td.printDump("clear_text", clear_text);
		    	    }

					// Each attempt overwrites the challenge before its checks; the value kept is
					// the one from the attempt that returns.
					System.arraycopy(clear_text, 0, d101_challenge, 0, 64/8);
                    if (traceEnabled && ntrace.getTraceLevel() == 1000373) {
                        td.printDump("challenge", d101_challenge);
                    }

					/* application data */
					outcome = compareIt(clear_text, 64/8, d101_app_data, 0, MAXCHAN_LEN / 3);
					if (!outcome) {
						if (i == cnt - 1 && j == auth_cnt - 1) {
							TuxedoLogger.logWarning(_module, _method, "TJA_0164", null);
							if (traceEnabled) {
								TuxedoLogger.logTrace(_module, _method, "< return(40) -1");
							}
							return -1;
						}
					} else {
						// get the time in
						d101_timestamp[0] = clear_text[24];
						d101_timestamp[1] = clear_text[25];
						d101_timestamp[2] = clear_text[26];
						d101_timestamp[3] = clear_text[27];

						/* domain name */
						outcome = compareIt(clear_text, 24+4, id, 0, n);
						if (!outcome) {
							if (i == cnt -1 && j == auth_cnt - 1) {
								Object objs[] = new Object[1];
								objs[0] = new String(clear_text, 24+4, MAXDOMAIN_LEN);
								TuxedoLogger.logWarning(_module, _method, "TJA_0165", objs);
								if (traceEnabled) {
									TuxedoLogger.logTrace(_module, _method, "< return(60) -1");
								}
								return -1;
							}
						} else {
							// Swapping when the match came from the second local slot makes
							// getLocalPasswd(1) in sendToken2 use that pair.
							if (i != 0 && pair2 != null) {
								// swap the password pair
								PasswordPair t = pair1;
								pair1 = pair2;
								pair2 = t;
							}
							if (traceEnabled) {
								TuxedoLogger.logTrace(_module, _method, "< return(50) " + offset);
							}
							// Returns an offset, not a byte count; gssAcceptSecContext only tests
							// it for sign.
							return offset;
						}
					}
				}
			}
		} catch (Exception e) {
			Object objs[] = new Object[2];
			objs[0] = ATNTDOM_TOKEN_TYPE_1;
			objs[1] = e.getMessage();
			TuxedoLogger.logWarning(_module, _method, "TJA_0166", objs);
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(70) -1");
			}
			return -1;
		}
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(80) -1");
        }
		return -1;
    }

    /**
     * Initiator-side check of token 2. It requires type 2, a clear name equal to d101_target_name
     * and an 80-byte cipher block, then decrypts with remote password 1 and, if pair2 is set, 2. A
     * key is accepted when the first 8 bytes equal the stored doubled challenge, bytes 16 to 31
     * equal the application data and the bytes from 36 equal the local desired name.
     */
    private int recvToken2(byte[] in, int offset) 
    {
		byte[] cipher_text  = new byte[TOK2_ENC_DATA_LEN_AES];
		byte[] clear_text = new byte[TOK2_ENC_DATA_LEN_AES];
		byte[] chlg;
		byte[] n;
		byte[] m;
		byte[] fingerprint = new byte[MAXCHAN_LEN];
		int type;
		String _method = "recvToken2";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + offset + ") " + d101_desired_name);
        }

		try {
			int i = 0;
            TDumpByte td = new TDumpByte();
			chlg = new byte[64/8];
			d101_session_key = new byte[64/8];

			// read in the token type
			type = Utilities.baReadInt(in, offset);
			offset += 4;

			// read in the version number 
			int version = Utilities.baReadInt(in, offset);
			offset += 4;

			// read in the acceptor machine address length
			int unused = Utilities.baReadInt(in, offset);
			offset += 4;

			// read in the acceptor machine address
			unused = Utilities.baReadInt(in, offset);
			offset += 4;

			if (type != ATNTDOM_TOKEN_TYPE_2) {
				Object objs[] = new Object[2];
				objs[0] = ATNTDOM_TOKEN_TYPE_2;
				objs[1] = type;
				TuxedoLogger.logWarning(_module, _method, "TJA_0160", objs);
				
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(10) -1");
				}
				return -1;
			}

			/* get desired_name */
			String target = Utilities.baReadXdrString(in, offset);
			offset += 4;
			if (target != null) {
				offset += Utilities.roundup4(target.length());
			}

			// The name is compared before any decryption, so a reply naming another domain fails
			// without trying any key.
			if (!target.equals(d101_target_name)) {
				Object objs[] = new Object[2];
				objs[0] = target;
				objs[1] = d101_target_name;
				TuxedoLogger.logWarning(_module, _method, "TJA_0167", objs);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
				}
				return -1;
			}
				    
			/* get the second token, cipher text */
			int len = Utilities.baReadInt(in, offset);
			offset += 4;
			if (len != TOK2_ENC_DATA_LEN_AES) {
				Object objs[] = new Object[2];
				objs[0] = ATNTDOM_TOKEN_TYPE_2;
				objs[1] = len;
				TuxedoLogger.logWarning(_module, _method, "TJA_0162", objs);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(30) -1");
				}
				return -1;

			}
			offset += Utilities.baReadXdrBOpaque(cipher_text, 0, in, offset, TOK2_ENC_DATA_LEN_AES);

			/*
			* compare desired_name
			*/

			int auth_cnt = 1;
			if (pair2 != null)
				auth_cnt = 2;
				
			m = d101_desired_name.getBytes();
			n = m;

			int count = m.length;
			if (count > MAXDOMAIN_LEN) {
				count = MAXDOMAIN_LEN;
			}

			byte[] key1;
			for (i = 0; i < auth_cnt; i++) {

				/* decrypt the key */
				key1 = pwToKey(getRemotePasswd(i+1));
				clear_text = d(key1, cipher_text);
	        	if (ntrace.getTraceLevel() == 1000373) {
					td.printDump("clear_text", clear_text);
	        	}

				System.arraycopy(clear_text, 0, chlg, 0, 64/8);
				// A challenge mismatch on slot 1 moves on to slot 2 when pair2 is set; only the
				// last slot logs and fails.
				if (!Arrays.equals(chlg, d101_challenge)) {
					if (i >= auth_cnt - 1) {
						TuxedoLogger.logWarning(_module, _method, "TJA_0168", null);
						if (traceEnabled) {
							TuxedoLogger.logTrace(_module, _method, "< return(40) -1");
						}
						return -1;
					}
				} else {
					/* get the session key */
					System.arraycopy(clear_text, 64/8, d101_session_key, 0, 64/8);
                    if (ntrace.getTraceLevel() == 1000373) {
                        td.printDump("session_key", d101_session_key);
                    }

					System.arraycopy(clear_text, 8+64/8, fingerprint, 0, MAXCHAN_LEN / 3);
					boolean outcome = compareIt(fingerprint, 0, d101_app_data, 0, MAXCHAN_LEN/ 3);
					if (!outcome) {
						if (i >= auth_cnt - 1) {
							TuxedoLogger.logWarning(_module, _method, "TJA_0169", null);
							if (traceEnabled) {
								TuxedoLogger.logTrace(_module, _method, "< return(50) -1");
							}
							return -1;
						}
					} else {
						// comparing machine_id
						outcome = compareIt(clear_text, 8+24+4, n, 0, count);
						if (!outcome) {
							if (i >= auth_cnt - 1) {
								Object objs[] = new Object[1];
								objs[0] = new String(clear_text, 8+24+4, MAXDOMAIN_LEN);
								TuxedoLogger.logWarning(_module, _method, "TJA_0170", objs);
								if (traceEnabled) {
									TuxedoLogger.logTrace(_module, _method, "< return(70) -1");
								}
								return -1;
							}
						} else {
							// As in recvToken1, a match on the second slot swaps the pairs so
							// later steps start from the pair that worked.
							if (pair2 != null) {
								if (i != 0) {
									// swap the password pair
									PasswordPair t = pair1;
									pair1 = pair2;
									pair2 = t;
								}
							}
							if (traceEnabled) {
								TuxedoLogger.logTrace(_module, _method, "< return(60) " + offset);
							}
							return offset;
						}
					}
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
			Object objs[] = new Object[2];
			objs[0] = ATNTDOM_TOKEN_TYPE_2;
			objs[1] = e.getMessage();
			TuxedoLogger.logWarning(_module, _method, "TJA_0166", objs);
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(80) -1");
			}
			return  -1;
		}
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< return (90) -1");
		}
		return  -1;
    }

    /**
     * Acceptor check of token 3. It requires type 3 and a length that is a multiple of 16,
     * decrypts with the session key, and then requires the decrypted XDR name to equal
     * getSrcName(), the name read from token 1. It records passed or failed in d101_sec_rtn for
     * token 4; a wrong type or an exception returns -1 without changing it.
     */
    private int recvToken3(byte[] in, int offset) 
    {
		int len;
		int type;
		byte[] cipher_text;
		byte[] clear_text;
		byte[] key;
        String _method = "recvToken3";

    	if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + offset + ") " + d101_desired_name);
        }

		try {
			cipher_text = new byte[TOK3_ENC_DATA_LEN_AES];
            TDumpByte td = new TDumpByte();

			// read in the token type 
			type = Utilities.baReadInt(in, offset);
			offset += 4;

			// read in the version number 
			int version = Utilities.baReadInt(in, offset);
			offset += 4;

			// read in the acceptor machine address length
			int unused = Utilities.baReadInt(in, offset);
			offset += 4;

			// read in the acceptor machine address
			unused = Utilities.baReadInt(in, offset);
			offset += 4;

			if (type != ATNTDOM_TOKEN_TYPE_3) {
				Object objs[] = new Object[2];
				objs[0] = ATNTDOM_TOKEN_TYPE_3;
				objs[1] = type;
				TuxedoLogger.logWarning(_module, _method, "TJA_0160", objs);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(10) -1");
				}
				return -1;
			}

			/* get the length of the token, should be 16 bytes alignment */

			len = Utilities.baReadInt(in, offset);
			offset += 4;

			if ((len % 16) != 0) {
				Object objs[] = new Object[2];
				objs[0] = ATNTDOM_TOKEN_TYPE_3;
				objs[1] = len;
				TuxedoLogger.logWarning(_module, _method, "TJA_0162", objs);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
				}
				return -1;
			}
			// d decrypts the whole 528-byte buffer, but only the leading len bytes came from the
			// token, and only the name inside them is read.
			offset += Utilities.baReadXdrBOpaque(cipher_text, 0, in, offset, len);

			/*
			* decrypt the token and use session_key as encrypt key
			*/
			key = sessionKeyToKey(d101_session_key);

			clear_text = d(key, cipher_text);
            if (ntrace.getTraceLevel() == 1000373) {
                td.printDump("clear_text", clear_text);
            }

			// read in sending domain

			int ilen = Utilities.baReadInt(clear_text, 0);
            // The stated name length must fit the block, and the length plus its 4-byte length
            // word, rounded up to 16, must give exactly len. For ilen 4, (8 + 15) / 16 * 16 = 16,
            // so len must be 16.
            if (ilen < 0 || (ilen > (len - 4)) ||
            (((((ilen + 4) + 15) / 16) * 16)!= len)) {
                Object objs[] = new Object[1];
                objs[0] = ilen;
                TuxedoLogger.logWarning(_module, _method, "TJA_0171", objs);
                d101_sec_rtn = failed;
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module, _method, "< return(30) -1");
                }
                return -1;
            }
			String sending_dom = Utilities.baReadXdrString(clear_text, 0);
			String src_name = getSrcName();

			if (!src_name.equals(sending_dom)) {

				d101_sec_rtn = failed;
				Object objs[] = new Object[2];
				objs[0] = sending_dom;
				objs[1] = src_name;
				TuxedoLogger.logWarning(_module, _method, "TJA_0172", objs);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(40) -1");
				}
				return -1;
			} else {
				d101_sec_rtn = passed;
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module, _method, "< return(50)" + offset);
                }
				return offset;
			}
		} catch (Exception e) {
			Object objs[] = new Object[2];
			objs[0] = ATNTDOM_TOKEN_TYPE_3;
			objs[1] = e.getMessage();
			TuxedoLogger.logWarning(_module, _method, "TJA_0166", objs);
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(60) -1");
			}
			return  -1;
		}
    }

    /**
     * Initiator reads the acceptor's status in clear and accepts only the exact passed string. It
     * returns the offset just past the string: for passed starting at 0, that is 16 header bytes +
     * 8 rounded name bytes + 4 length bytes = 28.
     */
    private int recvToken4(byte[] in, int offset) 
    {
		int type;
		String rtn_str;
		String _method = "recvToken4";

        if (this.traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + offset + ") " + d101_desired_name);
        }

		try {
			// read in the token type 

			type = Utilities.baReadInt(in, offset);
			offset += 4;

			// read in the version number 
			 
			int version = Utilities.baReadInt(in, offset);
			offset += 4;

			// read in the acceptor machine address length
			int unused = Utilities.baReadInt(in, offset);
			offset += 4;

			// read in the acceptor machine address
			unused = Utilities.baReadInt(in, offset);
			offset += 4;

			if (type != ATNTDOM_TOKEN_TYPE_4) {
				Object objs[] = new Object[2];
				objs[0] = ATNTDOM_TOKEN_TYPE_4;
				objs[1] = type;
				TuxedoLogger.logWarning(_module, _method, "TJA_0160", objs);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(10) -1");
				}
				return -1;
			}

			/* read in return string */
			rtn_str = Utilities.baReadXdrString(in, offset);
                if (traceEnabled) {
                    if (rtn_str == null)
                        TuxedoLogger.logDebug(_module, _method, "rtn_str is null");
                    else
                        TuxedoLogger.logTrace(_module, _method, "rtn_str " + rtn_str + ", length " + rtn_str.length());
                }

			if (rtn_str == null || !rtn_str.equals(passed)) {
				TuxedoLogger.logWarning(_module, _method, "TJA_0173", null);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
				}
				return -1;
			}

			offset += Utilities.roundup4(rtn_str.length());
			offset += 4; // need to count the length too
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return (30) " + offset);
            }
			return offset;
		} catch (Exception e) {
			Object objs[] = new Object[2];
			objs[0] = ATNTDOM_TOKEN_TYPE_4;
			objs[1] = e.getMessage();
			TuxedoLogger.logWarning(_module, _method, "TJA_0166", objs);
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(20) -1");
			}
			return  -1;
		}
    }

	/**
	* generate composite key (digest of the key material)
	*/

	private byte[] compositeKey(byte[] mat, int style) throws Exception {

        String _method = "compositeKey";
		MessageDigest digest;

		byte m[] = null;

		try
		{
			if (style == 0)
			{
				digest = MessageDigest.getInstance("MD5");
			}
			else if (style == 1)
			{
				digest = MessageDigest.getInstance("SHA-1");
			}
			else
			{
				digest = MessageDigest.getInstance("SHA-256");
				m = new byte[32];
			}
			digest.reset();

			digest.update(mat);
			m = digest.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
		    if (traceEnabled) {
    			TuxedoLogger.logDebug(_module, _method, "NoSuchAlgorithmException: " + e.getMessage());
			}
			throw e;
		}
		catch (GeneralSecurityException e)
		{
		    if (traceEnabled) {
    			TuxedoLogger.logDebug(_module, _method, "GeneralSecurityException: " + e.getMessage());
		    }
			throw e;
		}
		catch (Exception e)
		{
		    if (traceEnabled) {
    			TuxedoLogger.logDebug(_module, _method, "Exception: " + e.getMessage());
		    }
			throw e;
		}

		return m;
	}

	/*
	* Forces each byte of the key to odd parity.
	*/
	private void fp(byte k[])
	{
		int  b;
		int  j;
		int  p;

		for (int i = 0; i < k.length; i++)
		{
			b = k[i];
			p = 0;
			for (j = 0; j < 8; j++)
			{
				// Only the low eight bits of each byte are examined, so sign extension does not
				// matter. Bit 0 is flipped when the count of set bits is even: 0x03 (two bits)
				// becomes 0x02, and 0x07 stays.
				p ^= ((b) & 1);
				b >>= 1;
			}

			if (p != 1)
			{
				k[i] ^= 0x1;
			}
		}

		return;
	}

	/*
	* create a key based on the password
	*/

	private byte[] pwToKey(String materials) throws Exception
	{
		if (d101_sec_type == 2) {
			return getKey(materials.getBytes());
		}

		byte[] km = new byte[8];
		TPCrypt cipher = new TPCrypt();

		cipher.pwToKey(materials, km);

		return km;
	}

	/**
	 * Builds 24 bytes of key material. Bytes 0 to 15 are the MD5 digest of the password with odd
	 * parity applied; bytes 16 to 23 are the first 8 bytes of the MD5 digest of a folded 8-byte
	 * form of the password, again with odd parity.
	 */
	private byte[] getKey(byte[] ma) throws Exception
	{
		byte b;

        String _method = "getKey";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (" + ma + ")");
        }

		boolean forward = true;

		byte ck[] = compositeKey(ma, 0);
		fp(ck);
		byte[] k = new byte[24];
		System.arraycopy(ck, 0, k, 0, 16);

        int l = ma.length;
		int c;
		// c is how many password bytes get folded: never more than 32, and otherwise rounded up to
		// a whole multiple of 8 with zero bytes, so 5 gives 8, 0 gives 8, 16 stays 16 and 30 gives
		// 32.
		if (l > 32) {
			c = 32;
		}
		else if (l == 0 || l % 8 != 0) {
			c = 8*(l/8 + 1);
		} else c = l;
		if (traceEnabled) {
			TuxedoLogger.logDebug(_module, _method, "c = " + c);
		}
		
		byte[] bits = new byte[64];
		byte[] data = new byte[32];

		Arrays.fill(data, (byte)0);
		Arrays.fill(bits, (byte)0);

		if (l != 0) {
			System.arraycopy(ma, 0, data, 0, Math.min(l, data.length));
		}

		// fold 7 bits of each byte into the bit buffer, reversing direction every 8 bytes
		for (int i = 1, ix = 0; i <= c; i++)
		{
			// A group of 8 bytes spreads 56 bits over bits[0..55]. The first group runs forward
			// and leaves ix at 56; the next runs back from 55 to 0, XORing onto the first, and so
			// on, so up to four groups collapse into 56 bits.
			b = data[i-1];
			for (int j = 0; j < 7; j++)
			{
				if (forward) {
					bits[ix++] ^= (byte)(b & 1);
				} else {
					ix--;
					bits[ix] ^= (byte)(b & 1);
				}
				b >>= 1;
			}
			
			if (i % 8 == 0) {
				forward = !forward;
			}
		}

		byte[] folded = new byte[8];
		for (int i = 0, ix = 0; i < 8; i++)
		{
			b = 0;
			for (int j = 0; j < 7; j++)
			{
				// Each output byte takes 7 folded bits in positions 1 to 7, leaving bit 0 for fp
				// to set parity.
				b |= (bits[ix++] << (j+1));
			}
			folded[i] = b;
		}

		fp(folded);
		ck = compositeKey(folded, 0);
		fp(ck);
		System.arraycopy(ck, 0, k, 16, 8);
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) " + k);
        }
		return k;
	}

	/**
	 * Encrypts with AES in CBC mode without padding. The MD5 digest of the key material is the
	 * 16-byte IV and its SHA-256 digest a 256-bit AES key, so both sides derive the same IV from
	 * the shared key and no IV is sent. The input length must be a multiple of 16.
	 */
	private byte[] e(byte[] k, byte[] in) throws Exception
	{

		byte[] iv = compositeKey(k, 0);
		byte[] rk = compositeKey(k, 2);

		// AES/CBC encryption
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

		SecretKeySpec keySpec = new SecretKeySpec(rk, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

		return cipher.doFinal(in);
	}

	/**
	 * Inverse of e with the same derived key and IV. A wrong key still returns bytes, which is why
	 * the receive steps check known fields in the result.
	 */
	private byte[] d(byte[] k, byte[] in) throws Exception
	{
		byte[] iv = compositeKey(k, 0);
		byte[] rk = compositeKey(k, 2);

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		SecretKeySpec keySpec = new SecretKeySpec(rk, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

		return cipher.doFinal(in);
	}

	/**
	 * Current time in whole seconds since the epoch, truncated to 32 bits and laid out most
	 * significant byte first: 0x12345678 becomes 12 34 56 78.
	 */
	private byte[] getTime()
	{
		long ct = System.currentTimeMillis() / 1000;
		int it = (int)ct;
		byte bt[] = new byte[4];

		bt[3] = (byte)it;
		it >>= 8;

		bt[2] = (byte)it;
		it >>= 8;

		bt[1] = (byte)it;
		it >>= 8;

		bt[0] = (byte)it;

		return bt;
	}

	/**
	 * Returns the session key array itself, not a copy; e and d hash it, so its raw bytes serve as
	 * key material.
	 */
	private byte[] sessionKeyToKey(byte[] k) throws Exception
	{

		return k;
	}

	/**
	 * Returns false rather than throwing when either range runs past its array, and true when len
	 * is 0; otherwise it compares byte by byte. With off1 28 and len 30, a1 must be at least 58
	 * bytes long, which the 64-byte token 1 cleartext satisfies.
	 */
	private boolean compareIt(byte[] a1, int off1, byte[] a2, int off2, int len)
	{
        String _method = "compareIt";
        if (traceEnabled) {
    		TuxedoLogger.logDebug(_module, _method, "> (off1 = " + off1 + ", off2 = " + off2 + ")");
        }

		int l1, l2;

		if ((l1 = off1 + len) > a1.length) {
			return false;
		}
		if ((l2 = off2 + len) > a2.length) {
			return false;
		}

		for (int i = 0; i < len; i++) {
			if (a1[off1 + i] != a2[off2 + i]) {
				return false;
			}
		}

		return true;
	}

}
