/*
 * Parses the on-screen-keyboard start result packet with ID 13: a little-endian header of length,
 * ID, result, type and max ints, followed by an initial string in UTF-16LE. The constructor
 * validates the buffer and decodes the string. The other accessors read absolute offsets or decode
 * bit fields packed into the type word.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketOSKStartResult extends CompanionUtilPacket {
	
	static final int SIZE_PACKET_MIN		= 20;
	static final int POSITION_RESULT		= 8;
	static final int POSITION_TYPE			= 12;
	static final int POSITION_MAX			= 16;
	static final int POSITION_INITIAL_STRING= 20;
	
	/**
	 * Input type codes as returned by getInputType, which merges two separate bit ranges of the
	 * type word.
	 */
	static final int TYPE_DEFAULT			= 0x0;
	static final int TYPE_BASIC_LATIN		= 0x1;
	static final int TYPE_NUMBER			= 0x2;
	static final int TYPE_EXTENDED_NUMBER	= 0x3;
	static final int TYPE_MAIL				= 0x5;
	static final int TYPE_URL				= 0x4;

	/**
	 * Action codes taken from bits 4 to 7 of the type word, as returned by getActionType.
	 */
	static final int TYPE_ACTION_DEFAULT	= 0x0;
	static final int TYPE_ACTION_SEND		= 0x1;
	static final int TYPE_ACTION_SEARCH		= 0x2;
	static final int TYPE_ACTION_GO			= 0x3;
	
	private String initialStr = null;
	
	CompanionUtilPacketOSKStartResult(ByteBuffer buf) throws CompanionUtilPacketCreateException {
		super();
		buf.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = buf;
        super.checkPacket();
		if(this.length() != this.byteBuffer.limit()) {
			throw new CompanionUtilPacketCreateException("illegal packet size length[" + 
					this.length() + "] packet size[" +  this.byteBuffer.limit() + "]");
		}
		if(this.length() < SIZE_PACKET_MIN) {
			throw new CompanionUtilPacketCreateException("packetsize too short[" + this.length() + "]");
		}
		if (this.getID() != 13){
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
		// get initial string
		byte[] initialStringByte = new byte[this.length() - POSITION_INITIAL_STRING];
		this.byteBuffer.position(POSITION_INITIAL_STRING);
		this.byteBuffer.get(initialStringByte, 0, initialStringByte.length);
		this.byteBuffer.clear();
		try {
			initialStr = new String(initialStringByte, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
		}
	}
	
	int getResult(){
		return this.byteBuffer.getInt(POSITION_RESULT);
	}

	int getType(){
		return this.byteBuffer.getInt(POSITION_TYPE);
	}
	
	/**
	 * Bit 3 selects password mode and bit 2 multiple lines; each of these two pairs of methods are
	 * exact complements.
	 */
	boolean isNormalMode(){
		return ((getType() & 0x8)==0) ? true : false;
	}
	
	boolean isPasswordMode(){
		return ((getType() & 0x8)!=0) ? true : false;
	}
	
	boolean isSingleLine(){
		return ((getType() & 0x4)==0) ? true : false;
	}
	
	boolean isMultipleLines(){
		return ((getType() & 0x4)!=0) ? true : false;
	}
	
	/**
	 * Bits 0-1 stay in place and bits 8-9 shift down to bits 2-3. For example, type 0x101 gives 1
	 * | 4 = 5, which is TYPE_MAIL. Type 0x12 gives input 2, TYPE_NUMBER, with action 1 from
	 * getActionType.
	 */
	int getInputType(){
		return (getType() & 0x3) | ((getType() & 0x300) >>> 6);
	}
	
	int getActionType(){
		return ((getType() & 0xF0)>>>4);
	}
	
	int getMax(){
		return this.byteBuffer.getInt(POSITION_MAX);
	}

	String getInitialStr(){
		return this.initialStr;
	}
	
	public String toString(){
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("result[" + getResult() + "],");
		strBuf.append("type[" + getType() + "],");
		strBuf.append("max[" + getMax() + "],");
		strBuf.append("initialStr[" + getInitialStr() + "]");
		return strBuf.toString();
	}
}
