package com.oracle.tuxedo.adapter.cci;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedMBString;

/**     TuxedoMBStringRecord is a subclass of TuxedoRecord.
 *      This record wraps a TypedMBString.
 * <p>Returning message of byte[] is without converting the backing byte[].
 */
public class TuxedoMBStringRecord extends TuxedoRecord {

	static final long serialVersionUID = -549433387552032394L;
        TypedMBString tuxMBString = null;

	/**     Constructs an instance with no space reserved for this byte[].
	 */
        public TuxedoMBStringRecord()
	{
                tuxMBString = new TypedMBString();
	}

	/**     constructs an instance with array of given capacity.
	    @param	capacity	the capacity (size) of the byte array.
	 */
	public TuxedoMBStringRecord(int capacity)
	{
                tuxMBString = new TypedMBString(capacity);
	}

	/**     constructs an instance with the String given.
	    @param	input	String used to construct the TypedMBString.
	 */
	public TuxedoMBStringRecord(String input)
	{
                tuxMBString = new TypedMBString(input);
	}

	/**     Constructs an instance from a copy of the TypedMBString given.
	    @param	b	the TypedMBString.
	 */
	public TuxedoMBStringRecord(TypedMBString b)
	{
                // Builds a new TypedMBString from b, so this record does not hold b itself.
                tuxMBString = new TypedMBString(b);
	}

	/**     Sets the contents of the TypedMBString from byte array given.
	    @param	ba	The byte array to set.
	 */
	public void setBytes(byte[] ba)
	{
		tuxMBString.setBytes(ba);
		return;
	}

	/**     Gets the contents of the TypedMBString as a byte array.
	 *      This will return the raw contents with no modification of the bytes.
	 */
	public byte[] getBytes()
	{
		return tuxMBString.getBytes();
	}

	/**     Gets the contents of the TypedMBString.
	 */
	public TypedMBString getTypedMBString()
	{
                return tuxMBString;
	}

	/**     Set the contents of this record.
	    @param	b	the TypedMBString to set.
	 */
	public void setTypedMBString(TypedMBString b)
	{
                // Stores the given buffer itself, unlike the TypedMBString constructor above.
                tuxMBString = b;
                return;
	}

	/**     set the TypedBuffer to this record. 
	    @param	tb	TypedBuffer.
	    @exception	TPException	if tb is not a TypedMBString.
	 */
	@Override
	public void setTypedBuffer(TypedBuffer tb) throws TPException
	{
		// null is accepted and clears the record; any other buffer type raises TPEINVAL.
		if( tb == null || tb instanceof TypedMBString )
		{
			tuxMBString = (TypedMBString)tb;
			return;
		}

		throw new TPException(TPException.TPEINVAL, "Invalid TypedMBString.");
	}

	/**     gets the handle to the TypedBuffer for this record.
	    @return	TypedBuffer.
	 */
	@Override
	public TypedBuffer getTypedBuffer()
	{
		return tuxMBString;
	}

	/**
	 * Copies the bytes into a new array so the clone never shares a byte array with this record.
	 * The record name and short description are carried over.
	 */
	@Override
	public TuxedoMBStringRecord clone() throws CloneNotSupportedException
	{
		       TypedMBString mb = new TypedMBString();
		       byte[] ar = null;  /* array reference */
		       byte[] ba = null;
		       
		       // A null buffer or null contents give a clone holding an empty TypedMBString.
		       if (tuxMBString != null) {
		    	   ar = tuxMBString.getBytes();
		    	   if (ar != null) {
		    	       ba = new byte[ar.length];
		    	       // An empty array needs no copy but is still set, so the clone keeps a
		    	       // zero-length value.
		    	       if (ar.length != 0) {
		    	    	   System.arraycopy(ar, 0, ba, 0, ar.length);
		    	       }
		    	       mb.setBytes(ba);
		    	   }
		       }
		       TuxedoMBStringRecord tmr =  new TuxedoMBStringRecord(mb);
		       tmr.setRecordName(this.getRecordName());
		       tmr.setRecordShortDescription(this.getRecordShortDescription());
		       return(tmr);
		    }
}
