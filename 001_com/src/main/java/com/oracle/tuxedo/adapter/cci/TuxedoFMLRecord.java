package com.oracle.tuxedo.adapter.cci;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedFML;

public class TuxedoFMLRecord extends TuxedoRecord {

   static final long serialVersionUID=8001263192212564769L;
   
   /**
    * Stays null until set or supplied by a constructor, so getTypedBuffer may return null.
    */
   TypedFML	tuxFML=null;
      
   /**
    *  Constructor for zero parameter. Leaves the TypedFML buffer unset.
    */
   public TuxedoFMLRecord()
   {

   }

   /**
    *  Constructor for one parameter. Allocate a TuxedoTypedFML object
    *  from weblogic.wtc.jatmi.FldTbl[].
    */
   public TuxedoFMLRecord(FldTbl[] ftl)
   {
   	tuxFML=new TypedFML(ftl);
   }

   /**
    *  Constructor for one parameter. Allocate a TuxedoTypedFML object
    *  from weblogic.wtc.jatmi.FldTbl.
    */
   public TuxedoFMLRecord(FldTbl ft)
   {
   	tuxFML=new TypedFML(ft);
   }
      
   /**
    *  Constructor for one parameter. Allocate a TuxedoTypedFML object
    *  from weblogic.wtc.jatmi.TypedFML.
    */
   public TuxedoFMLRecord(TypedFML ft)   
   {
   	// Wraps a new TypedFML built from ft rather than ft itself, whereas setFML keeps the caller's
   	// object.
   	tuxFML=new TypedFML(ft);			
   }

   /**
    * Set the TypedFML object.
    */
   public void setFML(TypedFML ft)
   {
   	tuxFML=ft;
   }

   /**
    * Get the TypedFML object.
    */
   public TypedFML getFML()
   {
   	return tuxFML;
   }

   /**
    * Set the tuxedo buffer.
    */
   public void setTypedBuffer(TypedBuffer tb) throws TPException
   {

      // Null is accepted and clears the buffer. Any other buffer type is rejected with TPEINVAL
      // and leaves the current buffer unchanged.
      if(tb != null)
      {
         if(!(tb instanceof TypedFML))
         {
   		throw new TPException(TPException.TPEINVAL, "Invalid TypedFML.");
         }
      }  
                  
      tuxFML=(TypedFML)tb;        
   }
   
   /**
    * Get the tuxedo buffer.
    */
    public TypedBuffer getTypedBuffer()
    {    
      return tuxFML;
    }

    public TuxedoFMLRecord clone() throws CloneNotSupportedException
    {
      TuxedoFMLRecord newObj;

      // A record without a buffer clones to an empty record that keeps the name and description.
      if (tuxFML == null) {
          newObj = new TuxedoFMLRecord();
          newObj.setRecordName(getRecordName());
          newObj.setRecordShortDescription(
            getRecordShortDescription());
          return newObj;
       }
       
       TypedFML newTypedFML=new TypedFML(tuxFML);
       // The constructor builds yet another TypedFML from newTypedFML, so the clone never shares a
       // buffer object with this record.
       newObj=new TuxedoFMLRecord(newTypedFML);
 

       newObj.setRecordName(getRecordName());
       newObj.setRecordShortDescription(
            getRecordShortDescription());
       

       return newObj;
    }
}
