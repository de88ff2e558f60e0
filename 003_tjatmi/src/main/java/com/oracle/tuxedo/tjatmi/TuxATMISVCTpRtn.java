/*
 * Holds the values a service hands back: return value, user return code, flags and typed buffer,
 * plus that buffer's type, subtype and encoding. The four-argument constructor reads the
 * descriptors from the buffer. The setters store values only, so setReturnData leaves the type
 * strings taken at construction unchanged.
 */
package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedMBString;

// Return values of a service: return value, user return code,
// return data and flags.
public class TuxATMISVCTpRtn {
	
	private int rVal;
	private long rUrcode;
	private TypedBuffer rData;
	private long rFlags;
	
	// Return Data Type and SubType Information
	private String rType;
	private String rSType;
	private String rEType;
	
	public TuxATMISVCTpRtn() {
		rVal     = 0;
		rUrcode  = 0;
		rData	 = null;
		rFlags   = 0;
		rType	 = null;
		rSType	 = null;
		rEType	 = null;
	}
	
	public TuxATMISVCTpRtn(int rVal, long rUrcode, TypedBuffer rData, long rFlags) throws TuxException {
		this.rVal      = rVal;
		this.rUrcode   = rUrcode;
		this.rFlags    = rFlags;
		
		if (rData != null) {
			this.rType  = rData.getType();
			this.rSType = rData.getSubtype();
			// The type name is matched case-insensitively, and a match relies on the buffer being
			// a TypedMBString for the cast; for other types the encoding stays null.
			if (this.rType.equalsIgnoreCase("MBSTRING")) {
				TypedMBString mbData = (TypedMBString)rData;
				this.rEType = mbData.getMBEncoding();	
			}
		} else {
			this.rType  = null;
			this.rSType = null;
			this.rEType = null;
		}
		
		this.rData = rData;
	}
	
	// 
	// Setter methods
	public void setReturnVal(int rVal) {
		this.rVal = rVal;
	}
	
	public void setReturnUserCode(long rUrcode) {
		this.rUrcode = rUrcode;
	}
	
	public void setReturnData(TypedBuffer rData) {
		this.rData = rData;
	}
	
	public void setReturnFlags(long rFlags) {
		this.rFlags = rFlags;
	}
	
	//
	// Getter methods
	public int getReturnVal() {
		return this.rVal;
	}
	
	public long getReturnCode() {
		return this.rUrcode;
	}
	
	public TypedBuffer getReturnData() {
		return this.rData;
	}
	
	public long getReturnFlags() {
		return this.rFlags;
	}
	
	public String getReturnDataType() {
		return this.rType;
	}
	
	public String getReturnDataSubType() {
		return this.rSType;
	}
	
	public String getReturnDataEncType() {
		return this.rEType;
	}
}
