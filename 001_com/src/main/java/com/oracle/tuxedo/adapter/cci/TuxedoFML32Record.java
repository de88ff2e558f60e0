package com.oracle.tuxedo.adapter.cci;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedFML32;

public class TuxedoFML32Record extends TuxedoRecord {

   static final long serialVersionUID=4131180108570806001L;
   
   /**
    * Stays null until set or supplied by a constructor, so getTypedBuffer may return null.
    */
   TypedFML32	tuxFML32=null;
   
   /**
    *  Constructor for zero parameter. Leaves the TypedFML32 buffer unset.
    */
   public TuxedoFML32Record()
   {

   }

   /**
    *  Constructor for one parameter. Allocate a TuxedoTypedFML32 object
    *  from weblogic.wtc.jatmi.FldTbl[].
    */
   public TuxedoFML32Record(FldTbl[] ftl)
   {
   	tuxFML32=new TypedFML32(ftl);
   }

   /**
    *  Constructor for one parameter. Allocate a TuxedoTypedFML32 object
    *  from weblogic.wtc.jatmi.FldTbl.
    */
   public TuxedoFML32Record(FldTbl ft)
   {
   	tuxFML32=new TypedFML32(ft);
   }

   /**
    *  Constructor for one parameter. Allocate a TuxedoTypedFML32 object
    *  from weblogic.wtc.jatmi.TypedFML32.
    */
   public TuxedoFML32Record(TypedFML32 ft)
   {
   	// Wraps a new TypedFML32 built from ft rather than ft itself, whereas setFML32 keeps the
   	// caller's object.
   	tuxFML32=new TypedFML32(ft);
   }

   /**
    * Set the TypedFML32 object.
    */
   public void setFML32(TypedFML32 ft)
   {
   	tuxFML32=ft;
   }

   /**
    * Get the TypedFML32 object.
    */
   public TypedFML32 getFML32()
   {
   	return tuxFML32;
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
         if(!(tb instanceof TypedFML32))
         {
   		throw new TPException(TPException.TPEINVAL, "Invalid TypedFML32.");
         }
      }

      tuxFML32=(TypedFML32)tb;
   }

   /**
    * Get the tuxedo buffer.
    */
    public TypedBuffer getTypedBuffer()
    {
      return tuxFML32;
    }

    public TuxedoFML32Record clone() throws CloneNotSupportedException
    {
      TuxedoFML32Record newObj;

      // A record without a buffer clones to an empty record that keeps the name and description.
      if (tuxFML32 == null) {
          newObj = new TuxedoFML32Record();
          newObj.setRecordName(getRecordName());
          newObj.setRecordShortDescription(
            getRecordShortDescription());
          return newObj;
       }

       TypedFML32 newTpFML32=new TypedFML32(tuxFML32);
       // The constructor builds yet another TypedFML32 from newTpFML32, so the clone never shares
       // a buffer object with this record.
       newObj=new TuxedoFML32Record(newTpFML32);

       newObj.setRecordName(getRecordName());
       newObj.setRecordShortDescription(
            getRecordShortDescription());


       return newObj;
    }
}
