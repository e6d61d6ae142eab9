/*
 * Checks the LogPack codec by round trips: every packc body kind and the packs reply must decode
 * to what was encoded at an offset, while short buffers, an over-long field and a string without
 * terminator must raise LogPack_Invalid. roundTrip holds the shared header checks, and packet
 * builds each request with fixed header values so only the body varies.
 */
package com.qq.jutil.j4log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

public class LogPackTest {
	/**
	 * A nonzero start, so the tests also prove that Encode and Decode honour the offset rather
	 * than index 0.
	 */
	private static final int OFFSET = 5;

	private static LogPack.packc packet(int cmd) {
		LogPack.packc packet = new LogPack.packc();
		packet.Ver = 2;
		packet.Cmd = (short) cmd;
		packet.Time = 1700000000;
		return packet;
	}

	/** Encodes at OFFSET in a buffer of 0x7F bytes, checks the header and decodes it back. */
	private static LogPack.packc roundTrip(LogPack.packc sent) {
		byte[] buffer = new byte[128];
		// 0x7F marks untouched bytes, and the loop below fails if Encode writes before OFFSET;
		// with 128 bytes and OFFSET 5, Encode gets 123 bytes of room.
		Arrays.fill(buffer, (byte) 0x7F);
		int len = sent.Encode(buffer, buffer.length - OFFSET, OFFSET);
		for (int i = 0; i < OFFSET; i++)
			assertEquals(0x7F, buffer[i]);
		LogPack.packc got = new LogPack.packc();
		// Decode must consume exactly the len bytes that Encode reported and record that length in
		// Len.
		assertEquals(len, got.Decode(buffer, len, OFFSET));
		assertEquals(len, got.Len);
		assertEquals(sent.Ver, got.Ver);
		assertEquals(sent.Cmd, got.Cmd);
		assertEquals(sent.Time, got.Time);
		return got;
	}

	@Test
	public void everyBodyComesBackAtAnOffset() {
		LogPack.packc single = packet(LogPack.command.WriteSigle);
		// Non-ASCII name and content check that multi-byte characters survive the round trip.
		single.csWriteSigle.name = "日志";
		single.csWriteSigle.content = "今天 ok";
		LogPack.packc got = roundTrip(single);
		assertEquals("日志", got.csWriteSigle.name);
		assertEquals("今天 ok", got.csWriteSigle.content);

		LogPack.packc multi = packet(LogPack.command.WriteMulti);
		multi.csWriteMulti.name = "m";
		multi.csWriteMulti.content.addAll(Arrays.asList("one", "two"));
		got = roundTrip(multi);
		assertEquals("m", got.csWriteMulti.name);
		assertEquals(Arrays.asList("one", "two"), got.csWriteMulti.content);

		LogPack.packc deflatSingle = packet(LogPack.command.DeflatWriteSigle);
		deflatSingle.csDeflatWriteSigle.name = "d";
		// 1, 0 and -1 cover a zero byte and a negative one.
		deflatSingle.csDeflatWriteSigle.content.addAll(Arrays.asList((byte) 1, (byte) 0, (byte) -1));
		got = roundTrip(deflatSingle);
		assertEquals("d", got.csDeflatWriteSigle.name);
		assertEquals(deflatSingle.csDeflatWriteSigle.content, got.csDeflatWriteSigle.content);

		LogPack.packc deflatMulti = packet(LogPack.command.DeflatWriteMulti);
		deflatMulti.csDeflatWriteMulti.name = "dm";
		deflatMulti.csDeflatWriteMulti.content.addAll(Arrays.asList((byte) 9, (byte) 8));
		got = roundTrip(deflatMulti);
		assertEquals("dm", got.csDeflatWriteMulti.name);
		assertEquals(deflatMulti.csDeflatWriteMulti.content, got.csDeflatWriteMulti.content);

		LogPack.packs reply = new LogPack.packs();
		// 300 = 1 * 256 + 44, so the four-byte count is expected big-endian as 0, 0, 1, 44.
		reply.count = 300;
		byte[] buffer = new byte[OFFSET + 4];
		assertEquals(4, reply.Encode(buffer, 4, OFFSET));
		assertArrayEquals(new byte[] { 0, 0, 1, 44 }, Arrays.copyOfRange(buffer, OFFSET, OFFSET + 4));
		LogPack.packs gotReply = new LogPack.packs();
		assertEquals(4, gotReply.Decode(buffer, 4, OFFSET));
		assertEquals(300, gotReply.count);
	}

	@Test
	public void longFieldsUseTheirWholeLengthPrefix() {
		// 40000 is above 32767, the largest signed 16-bit value, and doubling it below gives
		// 80000, above 65535; the first length must round-trip, the second must throw.
		char[] text = new char[40000];
		Arrays.fill(text, 'x');
		byte[] buffer = new byte[100000];
		LogPack.packc single = packet(LogPack.command.WriteSigle);
		single.csWriteSigle.name = "n";
		single.csWriteSigle.content = new String(text);
		LogPack.packc got = new LogPack.packc();
		got.Decode(buffer, single.Encode(buffer, buffer.length, 0), 0);
		assertEquals(single.csWriteSigle.content, got.csWriteSigle.content);

		LogPack.packc deflat = packet(LogPack.command.DeflatWriteSigle);
		deflat.csDeflatWriteSigle.name = "d";
		for (int i = 0; i < 40000; i++)
			deflat.csDeflatWriteSigle.content.add((byte) i);
		int len = deflat.Encode(buffer, buffer.length, 0);
		assertEquals(len, got.Decode(buffer, len, 0));
		assertEquals(deflat.csDeflatWriteSigle.content, got.csDeflatWriteSigle.content);

		single.csWriteSigle.content = new String(text) + new String(text);
		assertThrows(LogPack.LogPack_Invalid.class, () -> single.Encode(buffer, buffer.length, 0));
	}

	@Test
	public void shortBuffersAndAMissingTerminatorThrow() {
		LogPack.packc single = packet(LogPack.command.WriteSigle);
		single.csWriteSigle.name = "name";
		single.csWriteSigle.content = "content";
		byte[] buffer = new byte[64];
		// Only 16 bytes of room for this packet: Encode must throw rather than write past them.
		assertThrows(LogPack.LogPack_Invalid.class, () -> single.Encode(buffer, 16, OFFSET));

		int len = single.Encode(buffer, buffer.length - OFFSET, OFFSET);
		// A decode length one byte short of the encoded one must fail, as must a packs decode of 3
		// bytes against the 4 its count takes.
		assertThrows(LogPack.LogPack_Invalid.class, () -> new LogPack.packc().Decode(buffer, len - 1, OFFSET));
		assertThrows(LogPack.LogPack_Invalid.class, () -> new LogPack.packs().Decode(buffer, 3, 0));

		byte[] unterminated = { 'a', 'b', 'c', 0 };
		// With length 3 the zero terminator lies outside the range, so decode_str throws; with 4
		// it returns abc in s.
		assertThrows(LogPack.LogPack_Invalid.class, () -> LogPack.decode_str(unterminated, 3, 0));
		assertEquals("abc", LogPack.decode_str(unterminated, 4, 0).s);
	}
}
