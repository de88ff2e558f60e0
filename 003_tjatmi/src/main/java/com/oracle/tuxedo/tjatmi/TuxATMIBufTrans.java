/*
 * Converts Tuxedo typed buffers from weblogic.wtc.jatmi to and from raw byte arrays. To serialize,
 * the buffer writes itself through _tmpresend into an in-memory DataOutputStream, and the
 * collected bytes are returned. To deserialize, createTypedBufFromType first builds an empty
 * buffer of the named type; view-like types go through createVIEWVIEW32TypedBuffer, which looks up
 * a view class by its subtype name. The empty buffer is then filled by _tmpostrecv from a
 * DataInputStream over the array. All methods are static and share no mutable state, and each
 * failure is printed and rethrown as a TuxATMITPException with code TPESYSTEM.
 */
package com.oracle.tuxedo.tjatmi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedMBString;
import weblogic.wtc.jatmi.TypedString;
import weblogic.wtc.jatmi.TypedXML;
import weblogic.wtc.jatmi.TypedXOctet;
import weblogic.wtc.jatmi.ViewHelper;

/**
 * Holds only static helpers and package-private type-name constants, so other classes in this
 * package can compare buffer type names against the same strings used here.
 */
public class TuxATMIBufTrans
{

	/**
	 * These names are matched case-sensitively with String.equals in createTypedBufFromType, so a
	 * type given as "string" or "Fml32" is not recognised and falls into the unknown-type branch.
	 */
	static final String CARRAY_STRING = "CARRAY";
	static final String STRING_STRING = "STRING";
	static final String FML_STRING = "FML";
	static final String VIEW_STRING = "VIEW";
	static final String X_OCTET_STRING = "X_OCTET";
	static final String X_C_TYPE_STRING = "X_C_TYPE";
	static final String X_COMMON_STRING = "X_COMMON";
	static final String FML32_STRING = "FML32";
	static final String VIEW32_STRING = "VIEW32";
	static final String XML_STRING = "XML";
	static final String MBSTRING_STRING = "MBSTRING";
	/**
	 * FFML32 has no buffer class of its own; createTypedBufFromType builds a TypedFML32 for it
	 * exactly as for FML32.
	 */
	static final String FFML32_STRING = "FFML32";


    /**
     * Builds an empty view buffer by asking a fresh ViewHelper for an instance of the view named
     * viewName. It serves the VIEW, VIEW32, X_COMMON and X_C_TYPE types. It returns a non-null
     * buffer or throws: a null name, a null lookup result and any Throwable each end in TPESYSTEM.
     */
    private static TypedBuffer createVIEWVIEW32TypedBuffer(
	    String viewName)
	    throws TuxATMITPException
    {
	Class cls = null;
	TypedBuffer typedBuf = null;
	TuxJDebug.debug( 5,
		"> TuxATMIBufTrans.createVIEWVIEW32TypedBuffer(" + viewName
			+ ")...");
	// The view name arrives as the buffer subtype; without it there is nothing to look up, so the
	// method fails before ViewHelper is touched.
	if (null == viewName) {
	    String errMsg = new String("No view name for view class");// TODO
								      // i18n
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createVIEWVIEW32TypedBuffer(10): throw TuxATMITPException. {"
			    + errMsg + "}.");
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	}

	try {
	    typedBuf = (new weblogic.wtc.jatmi.ViewHelper()).newViewInstance(viewName);
	    // A null result from newViewInstance is treated as "no class for this view name"; it is
	    // written to the user log with the name before the exception is raised.
	    if (null == typedBuf) {
		TuxATMITrace.userLog( 56, 137, viewName);
		String errMsg = new String("Failed to find class  "
			+ viewName);
		TuxJDebug
			.debug( 5,
				"< TuxATMIBufTrans.createVIEWVIEW32TypedBuffer(30). {"
					+ errMsg + "}.");
		throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM,
			errMsg);
	    }
	} catch (java.lang.InstantiationException e) {
	    e.printStackTrace();
	    String errMsg = new String("Failed to create obj for class "
		    + viewName + ". (" + e.getMessage() + ").");
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createVIEWVIEW32TypedBuffer(50) "
			    + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	} catch (java.lang.IllegalAccessException e) {
	    e.printStackTrace();
	    String errMsg = new String("Failed to create obj for class "
		    + viewName + ". (" + e.getMessage() + ").");
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createVIEWVIEW32TypedBuffer(70) "
			    + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	} catch (Throwable ex) {
	    ex.printStackTrace();
	    String errMsg = new String("Failed to create obj for class "
		    + viewName + ". (" + ex.getMessage() + ").");
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createVIEWVIEW32TypedBuffer(90) "
			    + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	}
	TuxJDebug.debug( 5,
		"< TuxATMIBufTrans.createVIEWVIEW32TypedBuffer(120) return {"
			+ typedBuf + "}.");
	return typedBuf;
    }// End of createVIEWVIEW32TypedBuffer

    /**
     * Maps a type name to a new, empty buffer of the matching class. The subtype is used only by
     * the view-like types, encType only by MBSTRING, fml16Tbls only by FML and fml32Tbls only by
     * FML32 and FFML32. Every branch either returns an object or throws, so the result is never
     * null.
     */
    private static TypedBuffer createTypedBufFromType(String type,
	    String subtype, String encType, FldTbl[] fml16Tbls, FldTbl[] fml32Tbls)
	    throws TuxATMITPException
    {
	TypedBuffer TypedBuf = null;
	TuxJDebug.debug( 5,
		"> TuxATMIBufTrans.createTypedBufFromType(" + type + ", "
			+ subtype + ", " + encType + ", ...)...");
	// A null type is rejected here, before any equals call, so the branch chain below can never
	// hit a NullPointerException.
	if (type == null) {
	    String errMsg = new String("Invalid buffer type");// TODO i18n
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(10) " + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	}

	TuxJDebug.debug( 5,
		"  TuxATMIBufTrans.createTypedBufFromType(20) type=" + type
			+ ", subtype=" + subtype);

	// For example, type "FML32" with fml32Tbls null takes the FML32 branch and returns new
	// TypedFML32() with no tables, while type "VIEW" with subtype null ends in the TPESYSTEM
	// thrown by createVIEWVIEW32TypedBuffer.
	if (type.equals( STRING_STRING))
	{
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(40) return STRING");
	    return (TypedBuffer) (new TypedString());
	} else if (type.equals( CARRAY_STRING)) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(60) return CARRAY");
	    return (TypedBuffer) (new TypedCArray());
	} else if (type.equals( FML_STRING)) {
	    // When a table array is supplied it goes to the constructor; with null the no-argument
	    // constructor is used, so callers may always pass null.
	    if (fml16Tbls != null) {
		TuxJDebug.debug( 5,
			"< TuxATMIBufTrans.createTypedBufFromType(100) return FML");
		return (TypedBuffer) (new TypedFML( fml16Tbls));
	    } else {
		TuxJDebug.debug( 5,
			"< TuxATMIBufTrans.createTypedBufFromType(120) return FML");
		return (TypedBuffer) (new TypedFML());
	    }
	} else if (type.equals( FML32_STRING)) {
	    if (fml32Tbls != null) {
		TuxJDebug.debug( 5,
			"< TuxATMIBufTrans.createTypedBufFromType(140) return FML32");
		return (TypedBuffer) (new TypedFML32( fml32Tbls));
	    } else {
		TuxJDebug.debug( 5,
			"< TuxATMIBufTrans.createTypedBufFromType(160) return FML32");
		return (TypedBuffer) (new TypedFML32());
	    }
	} else if (type.equals( FFML32_STRING)) {
	    if (fml32Tbls != null) {
		TuxJDebug.debug( 5,
			"< TuxATMIBufTrans.createTypedBufFromType(180) return FFML32");
		return (TypedBuffer) (new TypedFML32( fml32Tbls));
	    } else {
		TuxJDebug.debug( 5,
			"< TuxATMIBufTrans.createTypedBufFromType(200) return FFML32");
		return (TypedBuffer) (new TypedFML32());
	    }
	} else if (type.equals( VIEW_STRING)) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(220) return VIEW("
			    + subtype + ")");
	    return createVIEWVIEW32TypedBuffer( subtype);
	} else if (type.equals( VIEW32_STRING)) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(240) return VIEW32("
			    + subtype + ")");
	    return createVIEWVIEW32TypedBuffer( subtype);
	} else if (type.equals( XML_STRING)) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(260) return XML");
	    return (TypedBuffer) (new TypedXML());
	} else if (type.equals( X_OCTET_STRING)) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(280) return X_OCTET");
	    return (TypedBuffer) (new TypedXOctet());
	} else if (type.equals( X_COMMON_STRING)) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(300) return X_COMMON");
	    return createVIEWVIEW32TypedBuffer( subtype);
	} else if (type.equals( X_C_TYPE_STRING)) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(320) return X_C_TYPE");
	    return createVIEWVIEW32TypedBuffer( subtype);
	} else if (type.equals( MBSTRING_STRING)) {
	    TypedMBString mbStr = new TypedMBString();
	    // A null encType leaves TypedMBString with whatever encoding its constructor set, rather
	    // than setting a null encoding.
	    if (null != encType) {
		mbStr.setMBEncoding( encType);
	    }

	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(340) return MBSTRING");
	    return (TypedBuffer) mbStr;
	} else {
	    String errMsg = new String("Unknown passed buffer type");// TODO
								     // i18n
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.createTypedBufFromType(370) " + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	}

    }

    /**
     * Returns the serialized form of typedBuf, with the layout decided by the buffer class's
     * _tmpresend. A null buffer gives null rather than an exception, so callers must check for
     * null before using the result's length.
     */
    public static byte[] transJavaTypedBufferToByteArray(TypedBuffer typedBuf)
	    throws TuxATMITPException
    {

	TuxJDebug.debug( 5,
		"> TuxATMIBufTrans.transJavaTypedBufferToByteArray(" + typedBuf
			+ ")...");
	if (null != typedBuf) {
	    // Dump the content of the passed in typedBuffer into
	    // ByteArrayOutputStream->DataOutputStream.
	    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	    DataOutputStream dataOutputStream = new DataOutputStream( byteStream);
	    byte[] ba = null;

	    TuxJDebug.debug( 5,
		    "  TuxATMIBufTrans.transJavaTypedBufferToByteArray(type "
			    + typedBuf.getType() + ", subtype "
			    + typedBuf.getSubtype() + ")");

	    try {
		// DataOutputStream adds no buffering of its own and writes straight into byteStream. That
		// is why toByteArray, taken after _tmpresend returns, already holds every byte without a
		// flush.
		typedBuf._tmpresend( dataOutputStream);

		// size() counts the bytes written so far, so the value traced here equals the length of
		// the array returned below.
		TuxJDebug.debug( 5,
			"  TuxATMIBufTrans.transJavaTypedBufferToByteArray(4): "
				+ dataOutputStream.toString() + ", SIZE "
				+ dataOutputStream.size());

		// Fetch the byte array of the serialized buffer.
		ba = byteStream.toByteArray();

	    } catch (TPException e) {
		e.printStackTrace();
		String errMsg = new String("Failed to call _tmpresend ("
			+ e.getMessage() + ")");// TODO i18n
		TuxJDebug
			.debug( 5,
				"< TuxATMIBufTrans.transJavaTypedBufferToByteArray(10) "
					+ errMsg);
		throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	    } catch (IOException e) {
		e.printStackTrace();
		String errMsg = new String(
			"IO error for calling _tmpresend (" + e.getMessage()
				+ ")");// TODO i18n
		TuxJDebug
			.debug( 5,
				"< TuxATMIBufTrans.transJavaTypedBufferToByteArray(30) "
					+ errMsg);
		throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	    } catch (Throwable e) {
		e.printStackTrace();
		String errMsg = new String(
			"Exception occured for calling _tmpresend ("
				+ e.getMessage() + ")");// TODO i18n
		TuxJDebug
			.debug( 5,
				"< TuxATMIBufTrans.transJavaTypedBufferToByteArray(50) "
					+ errMsg);
		throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	    }

	    TuxJDebug
		    .debug( 5,
			    "< TuxATMIBufTrans.transJavaTypedBufferToByteArray(100) returns "
				    + ba.length);
	    return ba;
	}

	TuxJDebug.debug( 5,
		"< TuxATMIBufTrans.transJavaTypedBufferToByteArray(130) returns NULL");
	return null;
    }// End of transJavaTypedBufferToByteArray

    /**
     * The inverse of transJavaTypedBufferToByteArray: type, subType, encType and the tables must
     * describe the kind of buffer that produced the bytes. The whole array is treated as content.
     * A null array gives null, while a zero-length array is still passed to _tmpostrecv.
     */
    public static TypedBuffer transByteArrayToJavaTypedBuffer(byte[] buffer,
	    String type, String subType, String encType, FldTbl[] fml16Tbls,
	    FldTbl[] fml32Tbls) throws TuxATMITPException
    {
	TuxJDebug.debug( 5,
		"> TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(buffer length: "
			+ (buffer == null ? "null" : String.valueOf( buffer.length))
			+ ", type: " + type + ", subType: "
			+ subType + ", encType: " + encType + ")");
	// The null-array check comes before the type check, so a null array with a null type returns
	// null instead of throwing.
	if (buffer == null) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(10)");
	    return null;
	}

	// Sanity check
	if (type == null) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(30)");
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM);
	}

	// Create Java Buffer based on type and subType.
	TypedBuffer rtTypedBuffer = null;
	// Unknown or incomplete type descriptions already throw inside the helper, so execution
	// continues here only with an empty buffer of the requested kind.
	rtTypedBuffer = createTypedBufFromType( type, subType, encType, fml16Tbls, fml32Tbls);

	if (rtTypedBuffer == null) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(50)");
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM);
	}

	// Now use the created empty instance to call tmpostrecv to set the
	// content.
	ByteArrayInputStream bais = new ByteArrayInputStream( buffer);
	// Wrap bais in a DataInputStream for _tmpostrecv.
	DataInputStream dis = new DataInputStream( bais);
	try {
	    // The whole array length is given as the data size; use the overload that takes len when
	    // only part of the array holds the message.
	    rtTypedBuffer._tmpostrecv( dis, buffer.length);
	} catch (java.io.IOException eIO) {
	    eIO.printStackTrace();
	    String errMsg = new String("IO error when calling _tmpostrecv. ("
		    + eIO + ").");// TODO i18n
	    TuxJDebug
		    .debug( 5,
			    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(70) "
				    + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	} catch (TPException eTP) {
	    eTP.printStackTrace();
	    String errMsg = new String("Failed to call _tmpostrecv, (" + eTP
		    + ").");// TODO i18n
	    TuxJDebug
		    .debug( 5,
			    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(90) "
				    + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	} catch (Throwable ex) {
	    ex.printStackTrace();
	    String errMsg = new String("Failed to call _tmpostrecv, (" + ex
		    + ").");// TODO i18n
	    TuxJDebug
		    .debug( 5,
			    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(110) "
				    + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	}

	TuxJDebug
		.debug( 5,
			"< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(160) returns ");

	return rtTypedBuffer;
    }

    // A version with the valid length passed
    public static TypedBuffer transByteArrayToJavaTypedBuffer(byte[] buffer,
	    int len, String type, String subType, String encType,
	    FldTbl[] fml16Tbls, FldTbl[] fml32Tbls) throws TuxATMITPException
    {
	TuxJDebug.debug( 5,
		"> TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(buffer length: "
			+ (buffer == null ? "null" : String.valueOf( buffer.length))
			+ ", spec len: " + len + ", type: "
			+ type + ", subType: " + subType + ", encType: "
			+ encType + ")");
	// A len of zero is treated like a null array and returns null before the type check, so no
	// exception is raised even when type is null.
	if (buffer == null || 0 == len) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(10)");
	    return null;
	}

	// Sanity check
	if (type == null) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(30)");
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM);
	}

	// Create Java Buffer based on type and subType.
	TypedBuffer rtTypedBuffer = null;
	rtTypedBuffer = createTypedBufFromType( type, subType, encType, fml16Tbls, fml32Tbls);

	if (rtTypedBuffer == null) {
	    TuxJDebug.debug( 5,
		    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(50)");
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM);
	}

	// Now use the created empty instance to call tmpostrecv to set the
	// content.
	ByteArrayInputStream bais = new ByteArrayInputStream( buffer);
	// Wrap bais in a DataInputStream for _tmpostrecv.
	DataInputStream dis = new DataInputStream( bais);
	try {
	    // Only len is reported as the message size, so bytes past it in the array are not declared
	    // as content to the buffer.
	    rtTypedBuffer._tmpostrecv( dis, len);
	} catch (java.io.IOException eIO) {
	    eIO.printStackTrace();
	    String errMsg = new String("IO error when calling _tmpostrecv. ("
		    + eIO + ").");// TODO i18n
	    TuxJDebug
		    .debug( 5,
			    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(70) "
				    + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	} catch (TPException eTP) {
	    eTP.printStackTrace();
	    String errMsg = new String("Failed to call _tmpostrecv, (" + eTP
		    + ").");// TODO i18n
	    TuxJDebug
		    .debug( 5,
			    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(90) "
				    + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	} catch (Throwable ex) {
	    ex.printStackTrace();
	    String errMsg = new String("Failed to call _tmpostrecv, (" + ex
		    + ").");// TODO i18n
	    TuxJDebug
		    .debug( 5,
			    "< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(110) "
				    + errMsg);
	    throw new TuxATMITPException( TuxATMIExceptionCode.TPESYSTEM, errMsg);
	}

	TuxJDebug
		.debug( 5,
			"< TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(160) returns ");

	return rtTypedBuffer;
    }

} // End of class TuxATMIBufTrans
