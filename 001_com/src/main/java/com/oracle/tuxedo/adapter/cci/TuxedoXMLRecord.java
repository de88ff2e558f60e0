/*
 * Wraps a Tuxedo TypedXML buffer as a CCI record and gives access to its raw xmlarray bytes. The
 * byte setter swaps in a new array and, for a non-null array, sets the send size to the array's
 * length. A null array leaves the previous send size in place. Cloning copies the bytes into a
 * fresh TypedXML, so the clone can change without affecting this record.
 */
package com.oracle.tuxedo.adapter.cci;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedXML;

public class TuxedoXMLRecord extends TuxedoRecord {
	TypedXML tuxXML = null;
	
	public TuxedoXMLRecord() {
		tuxXML = new TypedXML();
	}
	
	public TuxedoXMLRecord(int length) {
		tuxXML = new TypedXML(length);
	}

	public TuxedoXMLRecord(TypedXML ca) {
		tuxXML = ca;
	}	
	
	/**
	 * This swaps the byte array and sets the buffer's send size to its length. It throws
	 * NullPointerException if the buffer has been cleared.
	 */
	public void setByteArray(byte[] ba) {
		tuxXML.xmlarray = ba;
		if (ba != null)
		    tuxXML.setSendSize(ba.length);
	}
	
	/**
	 * Returns the live array rather than a copy, so writing into it changes the buffer directly.
	 */
	public byte[] getByteArray() {
		return tuxXML.xmlarray;
	}
	
	public TypedXML getTypedXML() {
		return tuxXML;
	}
	
	public void setTypedXML(TypedXML ca) {
		tuxXML = ca;
	}
	
   /**
    * Null clears the buffer, a TypedXML replaces it, and other classes fail with TPEINVAL.
    */
   public void setTypedBuffer(TypedBuffer tb) throws TPException {
       if (tb == null)
           tuxXML = null;
       else if (tb instanceof TypedXML)
           tuxXML = (TypedXML)tb;
       else
           throw new TPException(TPException.TPEINVAL, "Invalid TypedXML.");
   }
	
	public TypedBuffer getTypedBuffer() {
	    return tuxXML;
	}
	
	public TuxedoXMLRecord clone() throws CloneNotSupportedException {
		// When tuxXML is null, the clone gets a new empty TypedXML instead of null.
		TypedXML ca = new TypedXML();
		byte[] ar = null;
		if (tuxXML != null) {
			ar = new byte[tuxXML.xmlarray.length];
			System.arraycopy(tuxXML.xmlarray, 0, ar, 0,
					tuxXML.xmlarray.length);
			ca.xmlarray = ar;
			// The send size is copied as it is, not recomputed, so a send size smaller than the
			// array survives the clone (for example 10 of 64 bytes).
			ca.setSendSize(tuxXML.getSendSize());
		}

		TuxedoXMLRecord tcr = new TuxedoXMLRecord(ca);
		tcr.setRecordName(getRecordName());
		tcr.setRecordShortDescription(getRecordShortDescription());
		return tcr;

	}
}
