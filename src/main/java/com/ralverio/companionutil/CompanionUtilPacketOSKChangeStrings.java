/*
 * Builds or parses on-screen-keyboard change packets with ID 14: a 28-byte little-endian header of
 * length, ID and five edit ints, followed by the changed text as UTF-16LE bytes. The building
 * constructor sizes the buffer from the encoded text. The parsing constructor validates the header
 * against the buffer and decodes the trailing text into changeString. The int getters read
 * absolute offsets, so they do not depend on the buffer position.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketOSKChangeStrings extends CompanionUtilPacket {
	
	static final int SIZE_PACKET_MIN					= 28;
	static final int POSITION_PRE_EDIT_INDEX			= 8;
	static final int POSITION_PRE_EDIT_LENGTH			= 12;
	static final int POSITION_CARET_INDEX				= 16;
	static final int POSITION_EDIT_INDEX				= 20;
	static final int POSITION_EDIT_LENGTH_CHANGE		= 24;
	static final int POSITION_CHANGE_STRING 			= 28;
	
	/**
	 * Set only by the parsing constructor, so getChangeStr returns null on a packet built by the
	 * other constructor.
	 */
	private String changeString = null;

	CompanionUtilPacketOSKChangeStrings(int preEditIndex, int preEditLength,
			int caretIndex, int editIndex, int editLengthChange, String changeString) {
		// If UnsupportedEncodingException occurs, the buffer is left unset.
		byte[] changeStringBytes = null;
		try {
			changeStringBytes = changeString.getBytes("UTF-16LE");
			// UTF-16LE uses two bytes per code unit, so the text "ab" gives 4 bytes and a packet
			// length of 28 + 4 = 32.
			int packetLength = SIZE_PACKET_MIN + changeStringBytes.length;
			this.byteBuffer = ByteBuffer.allocate(packetLength);
			// change to little endian
			this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			/**
			 * create Packet
			 */
			// length (4byte)
			this.byteBuffer.putInt(packetLength);
			// ID (4byte)
			this.byteBuffer.putInt(14);
			// pre edit index (4byte)
			this.byteBuffer.putInt(preEditIndex);
			// pre edit length (4byte)
			this.byteBuffer.putInt(preEditLength);
			// caret index (4byte)
			this.byteBuffer.putInt(caretIndex);
			// edit index (4byte)
			this.byteBuffer.putInt(editIndex);
			// edit length change (4byte)
			this.byteBuffer.putInt(editLengthChange);
			// change string (UTF16)
			this.byteBuffer.put(changeStringBytes);
		} catch (UnsupportedEncodingException e) {
		} 
	}

	CompanionUtilPacketOSKChangeStrings(ByteBuffer buf) throws CompanionUtilPacketCreateException  {
		super();
		buf.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = buf;
        super.checkPacket();
		// The declared length must equal the buffer limit exactly, so a buffer with extra or
		// missing bytes is rejected before any text is sliced out.
		if(this.length() != this.byteBuffer.limit()) {
			throw new CompanionUtilPacketCreateException("illegal packet size length[" + 
					this.length() + "] packet size[" +  this.byteBuffer.limit() + "]");
		}
		if(this.length() < SIZE_PACKET_MIN) {
			throw new CompanionUtilPacketCreateException("packetsize too short[" + this.length() + "]");
		}
		if (this.getID() != 14){
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
		// get change string
		byte[] changeStringByte = new byte[this.length() - POSITION_CHANGE_STRING];
		// The bulk get is relative, so the position must first be moved to the start of the text.
		this.byteBuffer.position(POSITION_CHANGE_STRING);
		this.byteBuffer.get(changeStringByte, 0, changeStringByte.length);
		// clear resets the position to 0 and the limit to the capacity; the later getters use
		// absolute offsets and are not affected.
		this.byteBuffer.clear();
		try {
			changeString = new String(changeStringByte, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
		}
	}
	
	int getPreEditIndex(){
		return this.byteBuffer.getInt(POSITION_PRE_EDIT_INDEX);
	}
	
	int getPreEditLength(){
		return this.byteBuffer.getInt(POSITION_PRE_EDIT_LENGTH);
	}
	
	int getCaretIdx(){
		return this.byteBuffer.getInt(POSITION_CARET_INDEX);
	}
	
	int getEditIndex(){
		return this.byteBuffer.getInt(POSITION_EDIT_INDEX);
	}
	
	int getEditLengthChange(){
		return this.byteBuffer.getInt(POSITION_EDIT_LENGTH_CHANGE);
	}
	
	String getChangeStr(){
		return this.changeString;
	}

	public String toString(){
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("preEdIdx[" + getPreEditIndex() + "],");
		strBuf.append("preEdLen[" + getPreEditLength() + "],");
		strBuf.append("caretIdx[" + getCaretIdx() + "],");
		strBuf.append("edIdx[" + getEditIndex() + "],");
		strBuf.append("edLenChg[" + getEditLengthChange() + "],");
		strBuf.append("changeString[" + getChangeStr() + "]");
		return strBuf.toString();
	}
}
