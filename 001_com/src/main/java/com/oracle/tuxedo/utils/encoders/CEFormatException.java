/*
 * Checked IOException subclass whose only constructor hands its message to IOException.
 */
package com.oracle.tuxedo.utils.encoders;

import java.io.IOException;

public class CEFormatException extends IOException{

	public CEFormatException(String s) {
		super(s);
	}
}
