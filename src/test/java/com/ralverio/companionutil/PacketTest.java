/*
 * Checks that the console packet classes build byte arrays and parse ByteBuffers in a
 * little-endian layout. The first int is the total length and the second is the packet ID. The
 * packet helper writes those two header ints and then any payload words, leaving the position
 * after the last word so a test can put more bytes. The parsing constructors are expected to throw
 * CompanionUtilPacketCreateException on a buffer that is too short, a length field that disagrees
 * with the buffer, or a wrong ID.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The packets spoken with the console: little-endian, length then ID. */
public class PacketTest {
	/**
	 * The length sets both the buffer's capacity and its length field; bytes beyond the words
	 * given stay zero.
	 */
	private static ByteBuffer packet(int length, int id, int... words) {
		ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(length).putInt(id);
		for (int word : words) {
			buf.putInt(word);
		}
		return buf;
	}

	private static void refused(ByteBuffer buf, boolean oskStart) {
		// The AssertionError from fail is not a CompanionUtilPacketCreateException, so it escapes
		// the catch and an accepted packet fails the test.
		try {
			if (oskStart) {
				new CompanionUtilPacketOSKStartResult(buf);
			} else {
				new CompanionUtilPacketOSKChangeStrings(buf);
			}
			fail("packet accepted");
		} catch (CompanionUtilPacketCreateException expected) {
		}
	}

	@Test
	public void loginRequestLaysOutEachField() throws Exception {
		// In UTF-8 the first character takes 2 bytes and the 300 others take 1 each, 302 bytes in
		// all.
		String longName = "\u00e9" + "n".repeat(300);
		CompanionUtilPacketLoginRequest request = new CompanionUtilPacketLoginRequest(
				CompanionUtilPacketLoginRequest.INFO_DEVICE_IOS, "Alice_1", longName, "15", "Pixel", "1234", "");
		ByteBuffer buf = ByteBuffer.wrap(request.getBytes()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(384, buf.limit());
		assertEquals(384, request.length());
		assertEquals(30, request.getID());
		assertEquals(CompanionUtilPacketLoginRequest.INFO_DEVICE_IOS, request.getInfo());
		// Fields sit at fixed offsets: the four-character value at 8, the online ID at 16, the
		// name at 80, and the two short ASCII fields at 336 and 352, for 384 bytes in all.
		assertEquals("1234", new String(buf.array(), 8, 4, StandardCharsets.US_ASCII));
		assertEquals("Alice_1", new String(buf.array(), 16, 7, StandardCharsets.UTF_8));
		// the companion name is cut to its 256 bytes, not inside the two-byte character
		assertEquals(longName.substring(0, 255), new String(buf.array(), 80, 256, StandardCharsets.UTF_8));
		assertEquals("15", new String(buf.array(), 336, 2, StandardCharsets.US_ASCII));
		assertEquals("Pixel", new String(buf.array(), 352, 5, StandardCharsets.US_ASCII));
	}

	@Test
	public void loginRequestRefusesFieldsTooLong() throws Exception {
		// Each case oversizes one field by one: 5 characters where the field at 8 holds 4, 65
		// where the ID's 64 bytes end at 80, and 17 where 16 fit.
		String[][] cases = { { "12345", "Alice_1", "" }, { "", "A".repeat(65), "" }, { "", "Alice_1", "P".repeat(17) } };
		for (String[] fields : cases) {
			try {
				new CompanionUtilPacketLoginRequest(0, fields[1], "name", "15", "Pixel", fields[0], fields[2]);
				fail("accepted " + fields[0] + "/" + fields[1] + "/" + fields[2]);
			} catch (CompanionUtilPacketCreateException expected) {
			}
		}
	}

	@Test
	public void credentialLoginRequestTakesSixteenBytes() throws Exception {
		CompanionUtilPacketLoginRequest request = new CompanionUtilPacketLoginRequest("0123456789abcdef", 5);
		ByteBuffer buf = ByteBuffer.wrap(request.getBytes()).order(ByteOrder.LITTLE_ENDIAN);
		// An 8-byte header plus 16 credential bytes plus one int at offset 24 gives 28.
		assertEquals(28, buf.limit());
		assertEquals(6, request.getID());
		assertEquals("0123456789abcdef", new String(buf.array(), 8, 16, StandardCharsets.US_ASCII));
		assertEquals(5, buf.getInt(24));
		try {
			new CompanionUtilPacketLoginRequest("short", 5);
			fail("short credential accepted");
		} catch (CompanionUtilPacketCreateException expected) {
		}
	}

	@Test
	public void loginResultParsesOptionBitsAndRefusesBadPackets() throws Exception {
		// The last word, 3, sets bits 0 and 1, and both options read 1. The built packet below
		// with 2 reads login 0 and camera 1, consistent with login at bit 0 and camera at bit 1.
		CompanionUtilPacketLoginResult result = new CompanionUtilPacketLoginResult(packet(16, 7, 0x80000001, 3));
		assertEquals(0x80000001, result.getResult());
		assertEquals(1, result.getLoginOption());
		assertEquals(1, result.getCameraOption());
		CompanionUtilPacketLoginResult built = new CompanionUtilPacketLoginResult(0, 2);
		assertEquals(0, new CompanionUtilPacketLoginResult(ByteBuffer.wrap(built.getBytes())).getLoginOption());
		assertEquals(1, new CompanionUtilPacketLoginResult(ByteBuffer.wrap(built.getBytes())).getCameraOption());
		// Refused cases: a 4-byte buffer too short for the header, a 20-byte packet where this
		// result is 16 bytes, and ID 8 instead of 7.
		for (ByteBuffer bad : new ByteBuffer[] { ByteBuffer.allocate(4), packet(20, 7, 0, 0), packet(16, 8, 0, 0) }) {
			try {
				new CompanionUtilPacketLoginResult(bad);
				fail("packet accepted");
			} catch (CompanionUtilPacketCreateException expected) {
			}
		}
	}

	@Test
	public void oskStartResultReadsTypeBitsAndInitialString() throws Exception {
		byte[] text = "Hi".getBytes(StandardCharsets.UTF_16LE);
		// A header of 8 bytes and three words of 12 make 20, and the two UTF-16LE characters add
		// 4. The second word packs the flags that the assertions read back, and the third, 32, is
		// the maximum.
		ByteBuffer buf = packet(20 + text.length, 13, 0, 0x8 | 0x4 | 0x20 | 0x100 | 0x2, 32);
		buf.put(text);
		CompanionUtilPacketOSKStartResult osk = new CompanionUtilPacketOSKStartResult(buf);
		assertTrue(osk.isPasswordMode());
		assertTrue(osk.isMultipleLines());
		assertEquals(2, osk.getActionType());
		// The input type keeps only the 0x2 and 0x4 bits of the flag word.
		assertEquals(0x2 | 0x4, osk.getInputType());
		assertEquals(32, osk.getMax());
		assertEquals("Hi", osk.getInitialStr());
		ByteBuffer longer = packet(24, 13, 0, 0, 0);
		longer.putInt(0, 20);
		refused(longer, true); // the length field disagrees with the packet
		// 16 bytes lack the third word, and the next case has ID 14 instead of 13.
		refused(packet(16, 13, 0, 0), true);
		refused(packet(20, 14, 0, 0, 0), true);
	}

	@Test
	public void oskChangeStringsBuildAndParseAlike() throws Exception {
		// Built and then parsed back, so every field must survive the round trip.
		CompanionUtilPacketOSKChangeStrings sent = new CompanionUtilPacketOSKChangeStrings(1, 2, 3, 4, -1, "\u3042b");
		CompanionUtilPacketOSKChangeStrings read = new CompanionUtilPacketOSKChangeStrings(ByteBuffer.wrap(sent.getBytes()));
		// 8 header bytes and five ints make 28, leaving 4 bytes for the two-character string.
		assertEquals(32, read.length());
		assertEquals(1, read.getPreEditIndex());
		assertEquals(2, read.getPreEditLength());
		assertEquals(3, read.getCaretIdx());
		assertEquals(4, read.getEditIndex());
		assertEquals(-1, read.getEditLengthChange());
		assertEquals("\u3042b", read.getChangeStr());
		// 24 bytes are shorter than the 28-byte fixed part, and the next case has ID 13 instead of
		// 14.
		refused(packet(24, 14, 0, 0, 0, 0), false);
		refused(packet(28, 13, 0, 0, 0, 0, 0), false);
	}
}
