/*
 * Records how a service ended, either by tpreturn or by tpforward as given by the return-type
 * constants, together with the typed buffer it returned. The constructors copy the buffer's type,
 * subtype and, for multibyte strings, encoding into fields when the object is built, and the
 * getters hand back those copies. toString summarises the return type and those descriptors
 * without touching the buffer again.
 */
package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedMBString;

//
// This class describes how a service returned (tpreturn or tpforward)
// and the data it returned.
class TuxATMISVCReturn {
	//
	// Defined Service Return types
	static final int TUXATMISVCRETURN_UNKOWN = 0;
	/**
	 * A fresh object uses the unknown type, 0, until a constructor is given 1 or 2.
	 */
	static final int TUXATMISVCRETURN_TPRETURN = 1;
	static final int TUXATMISVCRETURN_TPFORWARD = 2;

	//
	// Service Return attributes
	int svcReturnType;
	TypedBuffer svcReturnData;
	
	//
	// Return Data Type and SubType Information
	String dataType;
	String dataSType;
	String dataEType;

	//
	// Constructor
	TuxATMISVCReturn() {
		this.svcReturnType = TUXATMISVCRETURN_UNKOWN;
		this.svcReturnData = null;
		this.dataType = null;
		this.dataSType = null;
		this.dataEType = null;
	}
	
	/**
	 * Marks the return kind only; the data and its descriptors all stay null.
	 */
	TuxATMISVCReturn(int rtnType) {
		this.svcReturnType = rtnType;
		this.svcReturnData = null;
		this.dataType = null;
		this.dataSType = null;
		this.dataEType = null;
	}
	
	/**
	 * A null buffer leaves all four data fields null; otherwise the descriptors are read from the
	 * buffer once, here.
	 */
	TuxATMISVCReturn(int rtnType, TypedBuffer rtnData) {
		if (null != rtnData) {
			this.svcReturnData = rtnData;
			this.dataType = rtnData.getType();
			this.dataSType = rtnData.getSubtype();
			// Only a TypedMBString has an encoding; any other buffer gets a null encoding.
			if (rtnData instanceof TypedMBString) {
				TypedMBString rMBString = (TypedMBString)rtnData;
				this.dataEType = rMBString.getMBEncoding();
			} else {
				this.dataEType = null;
			}
		} else {
			this.svcReturnData = null;
			this.dataType = null;
			this.dataSType = null;
			this.dataEType = null;
		}
		this.svcReturnType = rtnType;
	}
	
	//
	// Getter functions
	int getReturnType() {
		return(svcReturnType);
	}
	
	TypedBuffer getReturnData() {
		return(svcReturnData);
	}
	
	String getDataType() {
		return(dataType);
	}
	
	String getDataSubType() {
		return(dataSType);
	}
	
	String getDataEncType() {
		return(dataEType);
	}
	
	
	// Override java.lang.Object's toString();
	@Override 
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("returnType="+svcReturnType+", ");
		if (null != svcReturnData) {
			sb.append("returnData={ type="+ dataType);
			sb.append(", subtype="+dataSType);
			// The encoding is printed only for multibyte buffers, so a tpreturn with no data
			// prints "returnType=1, returnData=null".
			if (svcReturnData instanceof TypedMBString) {
				sb.append(", enctype="+dataEType);
			}
			sb.append(" }");
		} else {
			sb.append("returnData=null");
		}
		return(sb.toString());
	}
}
