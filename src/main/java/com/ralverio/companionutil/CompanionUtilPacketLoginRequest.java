/*
 * Builds little-endian login request packets in the inherited byteBuffer field, writing each field
 * in turn with relative puts, so the order of the put calls defines the wire layout. One
 * constructor writes a 384-byte packet with ID 30. It holds a pass code, an info word, an account
 * ID, a companion name, an OS version, a model name and a pin code, each in a fixed-size slot
 * padded with zeros. The other constructor writes a 28-byte packet with ID 6 that holds a 16-byte
 * credential and an option word. getInfo reads the info word back by absolute offset.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

public class CompanionUtilPacketLoginRequest extends CompanionUtilPacket {
	
	/**
	 * Values for the info word written at offset 12; the constructor writes whatever int it is
	 * given without checking it against these.
	 */
	static final int INFO_DEVICE_ANDROID	= 0;
	static final int INFO_DEVICE_IOS		= 1;
	static final int INFO_DEVICE_VITA		= 2;
	static final int INFO_DEVICE_OTHERS		= 3;
	static final int INFO_SDK_VERSION		= 1;
	static final int INFO_KIND_SYSTEMCOMPANION	= 0;
	static final int INFO_KIND_GAMECOMPANION	= 1;
	static final int INFO_ACCOUNT_ID_HASHED		= 0;
	static final int INFO_ACCOUNT_ID_RAW		= 1;
	
	/**
	 * Sum of the slots the first constructor writes: the 4-byte length, ID, pass code and info
	 * words make 16, then 64+256+16+16+16 field bytes bring the total to 384.
	 */
	static final int SIZE_PACKET			= 384;
	static final int POSITION_INFO			= 12;
	static final int POSITION_PASS_CODE		= 8;
	static final int POSITION_ACCOUNT_ID	= 16;
	static final int POSITION_COMPANION_NAME = 80;
	static final int POSITION_OS_VERSION	= 336;
	static final int POSITION_MODEL_NAME	= 352;
	static final int POSITION_PIN_CODE		= 704;
	
	static final int PASS_CODE_LEN			= 4;
	static final int ACCOUNT_ID_LEN			= 64;
	static final int COMPANION_NAME_LEN		= 256;
	static final int OS_VERSION_LEN			= 16;
	static final int MODEL_NAME_LEN			= 16;
	static final int PIN_CODE_LEN			= 16;
	
	static final String TAG = "CompanionUtilPacketLoginRequest";
	
	CompanionUtilPacketLoginRequest(int info, String accountId, String companionName,
			String osVersion, String modelName, String passCode,
			String pinCode) throws CompanionUtilPacketCreateException {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		// change to little endian
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		/**
		 * create Packet
		 */
		// length (4byte)
		this.byteBuffer.putInt(SIZE_PACKET);
		// ID (4byte)
		this.byteBuffer.putInt(30);
		// passcode (4byte)
		byte[] passCodeByte = new byte[PASS_CODE_LEN];
		// The pass code is measured in the platform default charset and more than 4 bytes is
		// rejected; a shorter one, say 2 bytes, fills the first 2 bytes of its slot and the other
		// 2 stay zero, because new arrays start zeroed.
		if (passCode.getBytes().length > PASS_CODE_LEN) {
			throw new CompanionUtilPacketCreateException("pass code is wrong");
		}
		System.arraycopy(passCode.getBytes(), 0, passCodeByte, 0, passCode.getBytes().length);
		this.byteBuffer.put(passCodeByte);
		// Information
		this.byteBuffer.putInt(info);
		// AccountID (64byte)
		byte[] accountIDByte = new byte[ACCOUNT_ID_LEN];
		if (accountId.getBytes().length > ACCOUNT_ID_LEN) {
			throw new CompanionUtilPacketCreateException("account ID is wrong");
		}
		System.arraycopy(accountId.getBytes(), 0, accountIDByte, 0, accountId.getBytes().length);
		this.byteBuffer.put(accountIDByte);
		// Companion name (256byte)
		byte[] companionNameByte = new byte[COMPANION_NAME_LEN];
		// Unlike the pass code, account ID and pin code, an over-long companion name is shortened
		// rather than rejected; if that call throws, the packet cannot be built.
		if (companionName.getBytes().length > COMPANION_NAME_LEN) {
			try {
				// shorten to fit the field
				companionName = CompanionUtilStringUtil.truncate(companionName, COMPANION_NAME_LEN, "UTF-8");
			} catch (UnsupportedCharsetException e) {
				CompanionUtilLogUtil.e(TAG + "(companionName) " + e.getClass());
				throw new CompanionUtilPacketCreateException("companion name is wrong");
			} catch (CharacterCodingException e) {
				CompanionUtilLogUtil.e(TAG + "(companionName) " + e.getClass());
				throw new CompanionUtilPacketCreateException("companion name is wrong");
			}
		}
		System.arraycopy(companionName.getBytes(), 0, companionNameByte, 0, companionName.getBytes().length);
		this.byteBuffer.put(companionNameByte);
		// OS version (16byte)
		byte[] osVersionByte = new byte[OS_VERSION_LEN];
		// Same shorten-instead-of-reject handling as the companion name, here for the 16-byte OS
		// version slot.
		if (osVersion.getBytes().length > OS_VERSION_LEN) {
			try {
				// shorten to fit the field
				osVersion = CompanionUtilStringUtil.truncate(osVersion, OS_VERSION_LEN, "UTF-8");
			} catch (UnsupportedCharsetException e) {
				CompanionUtilLogUtil.e(TAG + "(osVersionByte) " + e.getClass());
				throw new CompanionUtilPacketCreateException("OS version is wrong");
			} catch (CharacterCodingException e) {
				CompanionUtilLogUtil.e(TAG + "(osVersionByte) " + e.getClass());
				throw new CompanionUtilPacketCreateException("OS version is wrong");
			}
		}
		System.arraycopy(osVersion.getBytes(), 0, osVersionByte, 0, osVersion.getBytes().length);
		this.byteBuffer.put(osVersionByte);
		// Model name (16byte)
		byte[] modelNameByte = new byte[MODEL_NAME_LEN];
		// Same handling again, for the 16-byte model name slot.
		if (modelName.getBytes().length > MODEL_NAME_LEN) {
			try {
				// shorten to fit the field
				modelName = CompanionUtilStringUtil.truncate(modelName, MODEL_NAME_LEN, "UTF-8");
			} catch (UnsupportedCharsetException e) {
				CompanionUtilLogUtil.e(TAG + "(model name) " + e.getClass());
				throw new CompanionUtilPacketCreateException("model name is wrong");
			} catch (CharacterCodingException e) {
				CompanionUtilLogUtil.e(TAG + "(model name) " + e.getClass());
				throw new CompanionUtilPacketCreateException("model name is wrong");
			}
		}
		System.arraycopy(modelName.getBytes(), 0, modelNameByte, 0, modelName.getBytes().length);
		this.byteBuffer.put(modelNameByte);
		// Pin code (16byte)
		byte[] pinCodeByte = new byte[PIN_CODE_LEN];
		// The pin code is the last slot, ending exactly at byte 384, so after its put the buffer
		// position equals its limit.
		if (pinCode.getBytes().length > PIN_CODE_LEN) {
			throw new CompanionUtilPacketCreateException("pinCode is wrong");
		}
		System.arraycopy(pinCode.getBytes(), 0, pinCodeByte, 0, pinCode.getBytes().length);
		this.byteBuffer.put(pinCodeByte);
	}
	
	
	CompanionUtilPacketLoginRequest(String credential, int option) throws CompanionUtilPacketCreateException {
		super();
		// 4-byte length + 4-byte ID + 16-byte credential + 4-byte option = 28.
		int length = 28;
		byteBuffer = ByteBuffer.allocate(length);
		// change to little endian
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		/**
		 * create Packet
		 */
		// length (4byte)
		this.byteBuffer.putInt(length);
		// ID (4byte)
		this.byteBuffer.putInt(6);
		// credential (16byte)
		byte[] credentialByte = credential.getBytes();
		// The credential must encode to exactly 16 bytes in the default charset. It is put without
		// padding, and only then does the option word land at offset 24 and fill the buffer.
		if (credentialByte.length !=16) {
			throw new CompanionUtilPacketCreateException("credential is wrong");
		}
		this.byteBuffer.put(credentialByte);
		// login option
		this.byteBuffer.putInt(option);
	}
	
	/**
	 * Reads at absolute offset 12, so the buffer position does not matter. Only in the 384-byte
	 * layout does offset 12 hold info; in the 28-byte layout it falls inside the credential.
	 */
	int getInfo() {
		return this.byteBuffer.getInt(POSITION_INFO);
	}

}
