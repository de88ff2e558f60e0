/*
 * Wraps a Tuxedo TypedString as a CCI record, so callers can work either with plain Java strings
 * or with the typed buffer directly. Setting a string builds a new TypedString instead of changing
 * the one already held, so a TypedString fetched earlier keeps its old text.
 */
package com.oracle.tuxedo.adapter.cci;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedString;

public class TuxedoStringRecord extends TuxedoRecord {
    static final long serialVersionUID = 7207553431156650711L;
    TypedString tuxString = null;
    
    public TuxedoStringRecord() {
        tuxString = new TypedString();
    }
    
    public TuxedoStringRecord(int capacity) {
        tuxString = new TypedString(capacity);
    }

    public TuxedoStringRecord(String str) {
        tuxString = new TypedString(str);
    }
    
    public TuxedoStringRecord(TypedString str) {
        tuxString = str;
    }
    
    public void setString(String str) {
        tuxString = new TypedString(str);
    }
    
    /**
     * Throws NullPointerException once the buffer has been cleared through setTypedBuffer(null).
     */
    public String getString() {
        return tuxString.toString();
    }
    
    public TypedString getTypedString() {
        return tuxString;
    }
    
    public void setTypedString(TypedString str) {
        tuxString = str;
    }

   /**
    * Null clears the buffer, a TypedString replaces it, and any other buffer class is rejected
    * with TPEINVAL.
    */
   public void setTypedBuffer(TypedBuffer tb) throws TPException {
       if (tb == null)
           tuxString = null;
       else if (tb instanceof TypedString)
           tuxString = (TypedString)tb;
       else
           throw new TPException(TPException.TPEINVAL, "Invalid TypedString.");
    }
    
    public TypedBuffer getTypedBuffer() {
        return tuxString;
    }
    
    /**
     * The clone wraps the very same TypedString object, so both records share one buffer. Only the
     * name and description are copied across.
     */
    public TuxedoStringRecord clone() throws CloneNotSupportedException {
    	TuxedoStringRecord tsr = new TuxedoStringRecord(tuxString);
    	tsr.setRecordName(getRecordName());
    	tsr.setRecordShortDescription(getRecordShortDescription());
    	return tsr;
    }
}
