/*
 * Wraps a Tuxedo TypedXOctet buffer as a CCI record exposing its raw carray bytes. Setting a byte
 * array replaces carray and, when the array is non-null, sets the send size to its length. A null
 * array keeps whatever send size was there. The clone receives its own copy of the bytes in a new
 * TypedXOctet, so neither record sees the other's changes.
 */
package com.oracle.tuxedo.adapter.cci;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedXOctet;

public class TuxedoXOctetRecord extends TuxedoRecord {
	static final long serialVersionUID = -702989602895756226L;
	TypedXOctet tuxXOctet = null;
	
	public TuxedoXOctetRecord() {
		tuxXOctet = new TypedXOctet();
	}
	
	public TuxedoXOctetRecord(int length) {
		tuxXOctet = new TypedXOctet(length);
	}

	public TuxedoXOctetRecord(TypedXOctet ca) {
		tuxXOctet = ca;
	}	
	
	/**
	 * A 16-byte array, for example, sets the send size to 16. Throws NullPointerException if the
	 * buffer was cleared.
	 */
	public void setByteArray(byte[] ba) {
		tuxXOctet.carray = ba;
		if (ba != null)
		    tuxXOctet.setSendSize(ba.length);
	}
	
	/**
	 * Returns the live array, not a copy, so edits to it are edits to the buffer.
	 */
	public byte[] getByteArray() {
		return tuxXOctet.carray;
	}
	
	public TypedXOctet getTypedXOctet() {
		return tuxXOctet;
	}
	
	public void setTypedXOctet(TypedXOctet ca) {
		tuxXOctet = ca;
	}
	
   /**
    * Null clears the buffer, a TypedXOctet replaces it, and any other class is rejected with
    * TPEINVAL.
    */
   public void setTypedBuffer(TypedBuffer tb) throws TPException {
       if (tb == null)
           tuxXOctet = null;
       else if (tb instanceof TypedXOctet)
           tuxXOctet = (TypedXOctet)tb;
       else
           throw new TPException(TPException.TPEINVAL, "Invalid TypedXOctet.");
   }
	
	public TypedBuffer getTypedBuffer() {
	    return tuxXOctet;
	}
	
	public TuxedoXOctetRecord clone() throws CloneNotSupportedException {
		// If tuxXOctet is null, the clone holds a new empty TypedXOctet rather than null.
		TypedXOctet ca = new TypedXOctet();
		byte[] ar = null;
		if (tuxXOctet != null) {
			ar = new byte[tuxXOctet.carray.length];
			System.arraycopy(tuxXOctet.carray, 0, ar, 0,
					tuxXOctet.carray.length);
			ca.carray = ar;
			// The source send size is copied unchanged, so a partially used array keeps its
			// shorter send size in the clone.
			ca.setSendSize(tuxXOctet.getSendSize());
		}

		TuxedoXOctetRecord tcr = new TuxedoXOctetRecord(ca);
		tcr.setRecordName(getRecordName());
		tcr.setRecordShortDescription(getRecordShortDescription());
		return tcr;

	}
}
