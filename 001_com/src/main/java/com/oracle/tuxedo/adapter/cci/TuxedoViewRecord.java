/*
 * Wraps a Tuxedo TypedView buffer as a CCI record. Given a view name, the constructor asks the
 * ViewHelper singleton for a fresh instance of that view and keeps it only if it is a TypedView.
 * Clone produces an independent buffer by serializing the view to a byte array and deserializing
 * it into a new object. The record name and description are carried over unchanged.
 */
package com.oracle.tuxedo.adapter.cci;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedView;
import weblogic.wtc.jatmi.ViewHelper;

public class TuxedoViewRecord extends TuxedoRecord
{
    static final long serialVersionUID = -4735716285054159295L;
    TypedView tuxView				= null;
    String viewname					= null;
    
    public TuxedoViewRecord()
    {
    }
    
    public TuxedoViewRecord(String viewname)
    {
        // Kept even if the lookup below yields nothing, so the name survives a failed lookup.
        this.viewname = viewname;
        ViewHelper vh = ViewHelper.getInstance();
        try
        {
            TypedBuffer tb = vh.newViewInstance(viewname);
            if (tb == null)
                return;
            // Any exception, a null result or a buffer of another class leaves tuxView null, so
            // the record may hold no buffer after construction.
            if (tb instanceof TypedView)
                tuxView = (TypedView)tb;
        }
        catch (Exception e) {}
    }
    
    public TuxedoViewRecord(TypedView view)
    {
        tuxView = view;
    }

    public void setView(TypedView view)
    {
        tuxView = view;
    }
    
    public TypedView getView()
    {
        return tuxView;
    }

    /**
     * Null clears the view, a TypedView replaces it, and other buffer classes raise TPEINVAL.
     */
    public void setTypedBuffer(TypedBuffer tb) throws TPException
    {
       if (tb == null)
           tuxView = null;
       else if (tb instanceof TypedView)
           tuxView = (TypedView)tb;
       else
           throw new TPException(TPException.TPEINVAL, "Invalid TypedView.");
    }
    
    public TypedBuffer getTypedBuffer()
    {
        return tuxView;
    }
    
    public TuxedoViewRecord clone() throws CloneNotSupportedException {
    	TuxedoViewRecord tvr = null;

    	// A record without a buffer is copied by building an empty one, skipping serialization
    	// entirely.
    	if(tuxView == null){
	    	tvr = new TuxedoViewRecord();
	    	tvr.setRecordName(getRecordName());
	    	tvr.setRecordShortDescription(getRecordShortDescription());
	    	return tvr;
		}
		
		TypedView cpy = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			// Serializing and reading back gives a deep copy, so later changes to either view do
			// not affect the other.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(tuxView);		
			byte[] ba = bos.toByteArray();
			oos.close();
			bos.close();
			
			ByteArrayInputStream bis = new ByteArrayInputStream(ba);
			ObjectInputStream ois = new ObjectInputStream(bis);
			cpy = (TypedView)ois.readObject();
			ois.close();
			bis.close();
	    	
		}catch(Exception e){
			// Failures during the copy, such as a class that is not serializable, surface as
			// CloneNotSupportedException with the cause's message.
			throw new CloneNotSupportedException(e.getMessage());
		}
    	tvr = new TuxedoViewRecord(cpy);
    	tvr.setRecordName(getRecordName());
    	tvr.setRecordShortDescription(getRecordShortDescription());
    	return tvr;
    }
}
