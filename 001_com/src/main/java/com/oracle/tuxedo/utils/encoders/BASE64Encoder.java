package com.oracle.tuxedo.utils.encoders;

import java.util.Base64;

/**
 * Encodes bytes as BASE64 text. 16 bytes give exactly 24 characters: no line break is added.
 */
public class BASE64Encoder {

	public String encodeBuffer(byte[] buf) {
		return Base64.getEncoder().encodeToString(buf);
	}
}
