/*
 * Checked IOException subclass that carries no message and has one no-argument constructor.
 */
package com.oracle.tuxedo.utils.encoders;

import java.io.IOException;

public class CEStreamExhausted extends IOException{

	public CEStreamExhausted() {
	}
}
