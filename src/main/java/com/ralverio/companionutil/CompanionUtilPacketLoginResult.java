/*
 * Builds or parses the 16-byte little-endian login result packet with ID 7, laid out as length,
 * ID, result and option words. The parsing constructor validates size and ID, and the getters read
 * absolute offsets and split the option word into a login bit and a camera bit.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketLoginResult extends CompanionUtilPacket {
	
	static final int SIZE_PACKET			= 16;
	static final int POS_RESULT		= 8;
	static final int POS_OPTION		= 12;

	static final int OPTION_LOGIN_AUTO_LOGIN			= 0;
	static final int OPTION_LOGIN_AUTO_ACCOUNT_CREATION	= 1;
	static final int OPTION_CAMERA_NO_CAMERA			= 0;
	static final int OPTION_CAMERA_HAS_CAMERA			= 1;

	CompanionUtilPacketLoginResult(int result, int option){
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		// change to little endian
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		/**
		 * create Packet
		 */
		// length (4byte)
		this.byteBuffer.putInt(SIZE_PACKET);
		// ID (4byte)
		this.byteBuffer.putInt(7);
		// result (4byte)
		this.byteBuffer.putInt(result);
		// option (4byte)
		this.byteBuffer.putInt(option);
	}

	/**
	 * Sets little-endian order on the caller's buffer and keeps that same object, so the caller's
	 * buffer is shared with this packet; the size check uses its limit, not its capacity.
	 */
	CompanionUtilPacketLoginResult(ByteBuffer buf)throws CompanionUtilPacketCreateException {
		super();
		buf.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = buf;
        super.checkPacket();
		if (this.byteBuffer.limit() != SIZE_PACKET){
			throw new CompanionUtilPacketCreateException("illegal packet size[" + this.byteBuffer.limit() + "]");
		}
		if (this.getID() != 7){
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
	}
	
	int getResult(){
		return this.byteBuffer.getInt(POS_RESULT);
	}

	int getOption(){
		return this.byteBuffer.getInt(POS_OPTION);
	}
	
	/**
	 * Bit 0 gives an OPTION_LOGIN_* value and bit 1, shifted down, an OPTION_CAMERA_* value; for
	 * example option 2 yields login 0 and camera 1.
	 */
	int getLoginOption(){
		return (this.getOption() & 0x1);
	}

	int getCameraOption(){
		return (this.getOption() & 0x2) >>> 1;
	}

	public String toString(){
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("result[" + getResult() + "],");
		strBuf.append("option[" + getOption() + "],");
		return strBuf.toString();
	}

}
