package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/** Base of the packets: little-endian, a 4-byte length then a 4-byte ID. */
public class CompanionUtilPacket {
	static final int SIZE_HEADER = 8;

	protected ByteBuffer byteBuffer;

	/** The header must be there before length() and getID() can be read. */
	void checkPacket() throws CompanionUtilPacketCreateException {
		if (this.byteBuffer.limit() < SIZE_HEADER) {
			throw new CompanionUtilPacketCreateException("packet has no header[" + this.byteBuffer.limit() + "]");
		}
	}

	int length() {
		return this.byteBuffer.getInt(0);
	}

	int getID() {
		return this.byteBuffer.getInt(4);
	}

	byte[] getBytes() {
		return this.byteBuffer.array();
	}
}
