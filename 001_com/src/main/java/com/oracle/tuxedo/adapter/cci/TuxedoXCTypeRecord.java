/*
 * Wraps a Tuxedo TypedXCType buffer as a CCI record. A record created from a view name looks the
 * view up through the ViewHelper singleton and keeps the result only when it is a TypedXCType.
 * Clone deep-copies the buffer through a Java serialization round trip, so the two records do not
 * share buffer state. Name and description are copied onto the clone.
 */
package com.oracle.tuxedo.adapter.cci;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedXCType;
import weblogic.wtc.jatmi.ViewHelper;

public class TuxedoXCTypeRecord extends TuxedoRecord
{
    static final long serialVersionUID = -6465406320125465795L;
    TypedXCType tuxXCType			= null;
    String viewname					= null;
    
    public TuxedoXCTypeRecord()
    {
    }
    
    public TuxedoXCTypeRecord(String viewname)
    {
        // Set first, so the name is kept even when no buffer is found.
        this.viewname = viewname;
        ViewHelper vh = ViewHelper.getInstance();
        try
        {
            TypedBuffer tb = vh.newViewInstance(viewname);
            if (tb == null)
                return;
            // A lookup that returns null, returns another buffer class, or throws leaves tuxXCType
            // null, because the exception is discarded.
            if (tb instanceof TypedXCType)
                tuxXCType = (TypedXCType)tb;
        }
        catch (Exception e) {}
    }
    
    public TuxedoXCTypeRecord(TypedXCType xc) { 
        tuxXCType = xc;
    }

    public void setXCType(TypedXCType xc) {
        tuxXCType = xc;
    }
    
    public TypedXCType getXCType() {
        return tuxXCType;
    }

    /**
     * Null clears the buffer, a TypedXCType replaces it, and any other class is rejected with
     * TPEINVAL.
     */
    public void setTypedBuffer(TypedBuffer tb) throws TPException
    {
       if (tb == null)
           tuxXCType = null;
       else if (tb instanceof TypedXCType)
           tuxXCType = (TypedXCType)tb;
       else
           throw new TPException(TPException.TPEINVAL, "Invalid TypedXCType.");
    }
    
    public TypedBuffer getTypedBuffer() {
        return tuxXCType;
    }
    
    public TuxedoXCTypeRecord clone() throws CloneNotSupportedException {
    	TuxedoXCTypeRecord txr = null;
    	// An empty record is cloned without serialization, carrying over only name and
    	// description.
    	if(tuxXCType == null){
	    	txr = new TuxedoXCTypeRecord();
	    	txr.setRecordName(getRecordName());
	    	txr.setRecordShortDescription(getRecordShortDescription());
	    	return txr;
    	}
		
		TypedXCType cpy = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			// Writing the object to an in-memory stream and reading it back yields a separate copy
			// of the whole object graph.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(tuxXCType);		
			byte[] ba = bos.toByteArray();
			oos.close();
			bos.close();
			
			ByteArrayInputStream bis = new ByteArrayInputStream(ba);
			ObjectInputStream ois = new ObjectInputStream(bis);
			cpy = (TypedXCType)ois.readObject();
			ois.close();
			bis.close();
	    	
    	}catch(Exception e){
			// Any failure while copying is rethrown as CloneNotSupportedException, and only the
			// cause's message is kept.
			throw new CloneNotSupportedException(e.getMessage());
    	}
    	txr = new TuxedoXCTypeRecord(cpy);
    	txr.setRecordName(getRecordName());
    	txr.setRecordShortDescription(getRecordShortDescription());
    	return txr;
    }
}
