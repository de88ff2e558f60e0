/*
 * Wraps a Tuxedo TypedView32 buffer as a CCI record. A record built from a view name asks the
 * ViewHelper singleton for a new instance of that view and keeps it only when it is a TypedView32.
 * Cloning makes a deep copy by writing the view through Java serialization and reading it back.
 * The clone's buffer therefore shares no objects with the source record.
 */
package com.oracle.tuxedo.adapter.cci;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedView32;
import weblogic.wtc.jatmi.ViewHelper;

public class TuxedoView32Record extends TuxedoRecord
{
    static final long serialVersionUID = -4399876642215656002L;
    TypedView32 tuxView			= null;
    String viewname				= null;
    
    public TuxedoView32Record()
    {
    }
    
    public TuxedoView32Record(String viewname)
    {
        // The name is stored before the lookup, so it stays set even when no buffer is created.
        this.viewname = viewname;
        ViewHelper vh = ViewHelper.getInstance();
        try
        {
            TypedBuffer tb = vh.newViewInstance(viewname);
            if (tb == null)
                return;
            // A null result, an instance of another view class, or any exception from
            // newViewInstance all leave tuxView null. Callers should therefore check getView32
            // before using the buffer.
            if (tb instanceof TypedView32)
                tuxView = (TypedView32)tb;
        }
        catch (Exception e) {}
    }
    
    public TuxedoView32Record(TypedView32 view)
    {
        tuxView = view;
    }

    public void setView32(TypedView32 view)
    {
        tuxView = view;
    }
    
    public TypedView32 getView32()
    {
        return tuxView;
    }

    /**
     * Null clears the buffer, a TypedView32 replaces it, and anything else fails with TPEINVAL.
     */
    public void setTypedBuffer(TypedBuffer tb) throws TPException
    {
       if (tb == null)
           tuxView = null;
       else if (tb instanceof TypedView32)
           tuxView = (TypedView32)tb;
       else
           throw new TPException(TPException.TPEINVAL, "Invalid TypedView32.");
    }
    
    public TypedBuffer getTypedBuffer()
    {
        return tuxView;
    }
    
    public TuxedoView32Record clone() throws CloneNotSupportedException {
    	TuxedoView32Record tvr = null;
		// With no buffer there is nothing to serialize, so an empty record holding only the name
		// and description is returned.
		if(tuxView == null){
	    	tvr = new TuxedoView32Record();
	    	tvr.setRecordName(getRecordName());
	    	tvr.setRecordShortDescription(getRecordShortDescription());
	    	return tvr;
		}
		
		TypedView32 cpy = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			// The serialize-then-deserialize round trip requires the TypedView32 and everything it
			// references to be serializable.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(tuxView);		
			byte[] ba = bos.toByteArray();
			oos.close();
			bos.close();
			
			ByteArrayInputStream bis = new ByteArrayInputStream(ba);
			ObjectInputStream ois = new ObjectInputStream(bis);
			cpy = (TypedView32)ois.readObject();
			ois.close();
			bis.close();
		}catch(Exception e){
			// Any I/O or class-loading failure in the round trip is reported as
			// CloneNotSupportedException, keeping only the cause's message.
			throw new CloneNotSupportedException(e.getMessage());
		}
    	tvr = new TuxedoView32Record(cpy);
    	tvr.setRecordName(getRecordName());
    	tvr.setRecordShortDescription(getRecordShortDescription());

    	return tvr;
    }
}
