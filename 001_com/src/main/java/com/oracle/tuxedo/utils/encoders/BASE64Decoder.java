package com.oracle.tuxedo.utils.encoders;

import java.io.IOException;
import java.util.Base64;

/**
 * Decodes BASE64 text into bytes. Line breaks and other white space are skipped.
 */
public class BASE64Decoder {

	public byte[] decodeBuffer(String s) throws IOException {
		String text = s.replaceAll("\\s", "");
		if (text.isEmpty()) {
			throw new CEStreamExhausted();
		}
		try {
			return Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException iae) {
			throw new CEFormatException(iae.getMessage());
		}
	}
}
