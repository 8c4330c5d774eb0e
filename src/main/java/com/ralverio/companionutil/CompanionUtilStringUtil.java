package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;

/** String helper of the packet classes. */
class CompanionUtilStringUtil {
	/**
	 * Encodes str in the named charset and cuts it to at most length bytes, never inside a
	 * character.
	 */
	static String truncate(String str, int length, String charsetName) throws CharacterCodingException {
		Charset charset = Charset.forName(charsetName);
		ByteBuffer out = ByteBuffer.allocate(length);
		CoderResult result = charset.newEncoder().encode(CharBuffer.wrap(str), out, true);
		if (result.isError()) {
			result.throwException();
		}
		out.flip();
		return charset.newDecoder().decode(out).toString();
	}
}
