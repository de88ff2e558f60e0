package com.oracle.tuxedo.adapter.cci;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;

public class TuxedoCArrayRecord extends TuxedoRecord
{
   /**
    * Serialized form identifier; change it only when the serialized form must stop matching
    * earlier instances.
    */
   static final long serialVersionUID=5297421166339001333L;

   TypedCArray            tuxCArray=null;

   /**
    *  Default constructor. Allocate a empty TuxedoTypedCArray object.
    */
	public TuxedoCArrayRecord()
	{
		tuxCArray = new TypedCArray();
	}

   /**
    *  Constructor for one parameter. Allocate a TuxedoTypedCArray object
    *  with the specified size for the CArray byte array.
    */
	public TuxedoCArrayRecord(int len)
	{
		tuxCArray = new TypedCArray(len);
	}

   /**
    *  Constructor for one parameter. Allocate a TuxedoTypedCArray object
    *  from a weblogic.wtc.jatmi.TypedCArray object.
    */
	public TuxedoCArrayRecord(TypedCArray ta)
	{
   	// The given buffer is shared, not copied, so later changes by the caller are visible through
   	// this record.
   	tuxCArray=ta;
 }

   /**
    * Set the CArray array.
    */
   public void setByteArray(byte[] input)
   {
   	// The caller's array is stored by reference. A null array leaves the previous send size in
   	// place.
   	tuxCArray.carray = input;
   	if (input != null)
   		tuxCArray.setSendSize(input.length);
   }

   /**
    * Get the CArray array.
    */
   public byte[] getByteArray()
	{
		return tuxCArray.carray;
	}

	public TypedCArray getTypedCArray()
	{
		return tuxCArray;
	}
	
   /**
    * Set the tuxedo CArray buffer.
    */
   public void setTypedCArray(TypedCArray ta)
   {
   	tuxCArray=ta;
   }

   /**
    * Set the tuxedo buffer.
    */
   public void setTypedBuffer(TypedBuffer tb) throws TPException
   {
      if(tb != null)
      {
         if(!(tb instanceof TypedCArray))
         {
   		    throw new TPException(TPException.TPEINVAL, "Invalid TypedCArray.");
         }
      }

      tuxCArray=(TypedCArray)tb;
   }

   /**
    * Get the tuxedo buffer.
    */
   public TypedBuffer getTypedBuffer()
   {
      // adjust sendSize to actual buffer size.
      if (tuxCArray != null && tuxCArray.carray != null)
      {
          int sz = tuxCArray.getSendSize();
          // Send size outside 1..length is reset to the whole array. For example, a 10-byte array
          // with send size 0 or 12 gets 10, and send size 4 is kept.
          if (sz < 1 || sz > tuxCArray.carray.length)
          {
          	tuxCArray.setSendSize(tuxCArray.carray.length);
          }
      }
      
   	return tuxCArray;
   }

   /**
    * The bytes are copied into a new array, so the clone does not share data. A record without a
    * buffer still clones to a fresh empty TypedCArray.
    */
   public TuxedoCArrayRecord clone() throws CloneNotSupportedException
   {
       byte[] b = null;
       TypedCArray newCArray = new TypedCArray();

       if(tuxCArray != null)
       {
           if (tuxCArray.carray != null)
           {
               b = new byte[tuxCArray.carray.length];
               System.arraycopy(tuxCArray.carray, 0, b, 0, tuxCArray.carray.length);
           }
           newCArray.carray = b;
           newCArray.setSendSize(tuxCArray.getSendSize());
       }
       TuxedoCArrayRecord thisObj = new TuxedoCArrayRecord(newCArray);
       
       thisObj.setRecordName(this.getRecordName());
       thisObj.setRecordShortDescription(
            this.getRecordShortDescription());
 
      return thisObj;
   }

}
