/*
 * Encodes and decodes a binary log packet in byte arrays: integers are big-endian through
 * ByteBuffer, and strings are GBK bytes that are either zero-terminated or prefixed by a 1-, 2- or
 * 4-byte length. Every Encode and Decode takes a buffer, the bytes still available and a start
 * offset, and returns how many bytes it wrote or consumed. Each caller adds that count to its
 * running length and subtracts it from its remaining size, which lets nested structures be
 * chained. packc writes a 12-byte header and then the one body object picked by its Cmd field,
 * while packs holds just a 4-byte count. Any length check that fails throws the unchecked
 * LogPack_Invalid.
 */
package com.qq.jutil.j4log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

final class LogPack {

	/**
	 * Copies all of src into dest starting at offset. Nothing is checked against dest's length, so
	 * running past its end raises ArrayIndexOutOfBoundsException.
	 */
	public static void memcpy(byte[] dest, byte[] src, int offset) {
		for (int i = 0; i < src.length; i++) {
			dest[offset + i] = src[i];
		}
	}

	/**
	 * Encodes in GBK and falls back to the JVM default charset if that name is unsupported.
	 * Lengths written by the encoders below are therefore byte counts, not character counts: ASCII
	 * takes one byte per character, while a Chinese character takes two in GBK.
	 */
	private static byte[] getBytes(String str) {
		byte[] b;
		try {
			b = str.getBytes("gbk");
		} catch (UnsupportedEncodingException e) {
			b = str.getBytes();
		}
		return b;
	}

	// reads strings back in the charset that getBytes writes them in
	private static String getString(byte[] buffer, int offset, int length) {
		try {
			return new String(buffer, offset, length, "gbk");
		} catch (UnsupportedEncodingException e) {
			return new String(buffer, offset, length);
		}
	}

	// zero-terminated string
	public static int encode_str(byte[] buffer, String str, int buffersize, int offset) {
		int len = 0;
		byte[] strbytes = getBytes(str);
		if (strbytes.length + 1 > buffersize) {
			throw new LogPack_Invalid("LogPack:encode_str fail: buffersize is too short");
		}
		memcpy(buffer, strbytes, offset + len);
		len += strbytes.length;
		buffersize -= strbytes.length;
		// The terminator is what decode_str scans for, so a string containing U+0000 decodes only
		// up to that character.
		buffer[offset + len] = 0; ++len;
		buffersize -= 1;
		return len;
	}

	// one-byte length prefix
	public static int encode_str1(byte[] buffer, String str, int buffersize, int offset) {
		int len = 0;
		byte[] strbytes = getBytes(str);
		if (strbytes.length + 1 > buffersize) {
			throw new LogPack_Invalid("LogPack:encode_str1 fail: buffersize is too short");
		}
		if (strbytes.length > 0xFF) {
			throw new LogPack_Invalid("LogPack:encode_str1 fail: string is too long");
		}
		buffer[offset + len] = (byte)strbytes.length; ++len;
		memcpy(buffer, strbytes, offset + len);
		len += strbytes.length;
		buffersize -= strbytes.length + 1;
		return len;
	}

	// two-byte big-endian length prefix
	public static int encode_str2(byte[] buffer, String str, int buffersize, int offset) {
		int len = 0;
		byte[] strbytes = getBytes(str);
		if (strbytes.length + 2 > buffersize) {
			throw new LogPack_Invalid("LogPack:encode_str2 fail: buffersize is too short");
		}
		if (strbytes.length > 0xFFFF) {
			throw new LogPack_Invalid("LogPack:encode_str2 fail: string is too long");
		}
		// A byte length above 32767 becomes a negative short here, but the bit pattern is
		// unchanged and decode_str2 masks it back; for example, 40000 round-trips.
		h2n_16(buffer, (short)strbytes.length, offset + len); len += 2;
		memcpy(buffer, strbytes, offset + len);
		len += strbytes.length;
		buffersize -= strbytes.length + 2;
		return len;
	}

	// four-byte big-endian length prefix
	public static int encode_str4(byte[] buffer, String str, int buffersize, int offset) {
		int len = 0;
		byte[] strbytes = getBytes(str);
		if (strbytes.length + 4 > buffersize) {
			throw new LogPack_Invalid("LogPack:encode_str4 fail: buffersize is too short");
		}
		h2n_32(buffer, strbytes.length, offset + len); len += 4;
		memcpy(buffer, strbytes, offset + len);
		len += strbytes.length;
		buffersize -= strbytes.length + 4;
		return len;
	}

	/**
	 * Result of the decoders: s is the decoded text and len is the total bytes consumed, including
	 * the prefix or terminator, so callers can advance by it. Encoders reuse len to hold their
	 * returned count.
	 */
	public static class String_pair {
		public int len;
		public String s;
	}

	/**
	 * Scans at most buffersize bytes from offset for the first zero. For bytes 61 62 00, pair.len
	 * becomes 2, s is "ab", and the returned len is 3.
	 */
	public static String_pair decode_str(byte[] buffer, int buffersize, int offset) {
		int len = 0;
		String_pair pair = new String_pair();
		pair.len = buffersize;
		// If no zero byte appears in the first buffersize bytes, pair.len stays buffersize, so
		// the check below throws.
		for (int i = 0; i < buffersize; i++) {
			if (buffer[offset + i] == 0) {
				pair.len = i;
				break;
			}
		}
		if (pair.len + 1 > buffersize) {
			throw new LogPack_Invalid("LogPack:decode_str fail: buffersize is too short");
		}
		pair.s = getString(buffer, offset + len, pair.len);
		pair.len += 1;
		return pair;
	}

	public static String_pair decode_str1(byte[] buffer, int buffersize, int offset) {
		int len = 0;
		String_pair pair = new String_pair();
		// The mask reads the prefix as unsigned, so the length ranges over 0..255.
		pair.len = buffer[offset + len] & 0xFF; ++len;
		// The prefix byte plus the string must fit in buffersize.
		if (pair.len > buffersize - 1) {
			throw new LogPack_Invalid("LogPack:decode_str1 fail: buffersize is too short");
		}
		pair.s = getString(buffer, offset + len, pair.len);
		pair.len += 1;
		return pair;
	}

	public static String_pair decode_str2(byte[] buffer, int buffersize, int offset) {
		int len = 0;
		String_pair pair = new String_pair();
		// n2h_16 returns a signed short; the mask turns it into 0..65535.
		pair.len = n2h_16(buffer, offset + len) & 0xFFFF; len += 2;
		if (pair.len > buffersize - 2) {
			throw new LogPack_Invalid("LogPack:decode_str2 fail: buffersize is too short");
		}
		pair.s = getString(buffer, offset + len, pair.len);
		pair.len += 2;
		return pair;
	}

	public static String_pair decode_str4(byte[] buffer, int buffersize, int offset) {
		int len = 0;
		String_pair pair = new String_pair();
		// Not masked, so a prefix with the top bit set gives a negative length.
		pair.len = n2h_32(buffer, offset + len); len += 4;
		if (pair.len > buffersize - 4) {
			throw new LogPack_Invalid("LogPack:decode_str4 fail: buffersize is too short");
		}
		pair.s = getString(buffer, offset + len, pair.len);
		pair.len += 4;
		return pair;
	}

	/**
	 * ByteBuffer's default order is big-endian, so 0x01020304 is written as 01 02 03 04 at
	 * sb[offset..offset+3].
	 */
	public static void h2n_32(byte[] sb, int intval, int offset) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.putInt(intval);
		byte[] tmp = bb.array();
		sb[offset+0] = tmp[0];
		sb[offset+1] = tmp[1];
		sb[offset+2] = tmp[2];
		sb[offset+3] = tmp[3];
	}

	public static void h2n_16(byte[] sb, short intval, int offset) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.putShort(intval);
		byte[] tmp = bb.array();
		sb[offset+0] = tmp[0];
		sb[offset+1] = tmp[1];
	}

	/**
	 * wrap positions the buffer at offset, so getInt reads sb[offset..offset+3] big-endian. If
	 * fewer than 4 bytes remain in sb, wrap throws IndexOutOfBoundsException.
	 */
	public static int n2h_32(byte[] sb, int offset) {
		ByteBuffer bb = ByteBuffer.wrap(sb, offset, 4);
		return bb.getInt();
	}

	/**
	 * Returns the value signed; callers that need a length mask it with 0xFFFF.
	 */
	public static short n2h_16(byte[] sb, int offset) {
		ByteBuffer bb = ByteBuffer.wrap(sb, offset, 2);
		return bb.getShort();
	}

	@SuppressWarnings("serial")
	public static class LogPack_Invalid extends RuntimeException {
		public LogPack_Invalid() { }
		public LogPack_Invalid(String message) {
			super(message);
		}
	}

	/**
	 * Codes held in packc.Cmd that pick which body object packc encodes or decodes after the
	 * header.
	 */
	public interface command {
		int WriteSigle = 1;
		int WriteMulti = 2;
		int DeflatWriteSigle = 3;
		int DeflatWriteMulti = 4;
	}

	/**
	 * Layout is a 2-byte count followed by each string with a 4-byte length prefix. For example,
	 * ["a"] is encoded as 00 01 00 00 00 01 61 (7 bytes).
	 */
	public final static class MultiContent {
		public ArrayList<String> content;
		private int arraysize;
		private String_pair spair;
		public MultiContent() {
			content = new ArrayList<String>();
			spair = new String_pair();
		}
		public int Encode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:MultiContent Encode fail: buffersize is too short");
			}
			// The count is stored in 16 bits, so only sizes up to 65535 come back unchanged
			// through Decode.
			h2n_16(buffer, (short)content.size(), offset + len); len += 2;
			buffersize -= 2;
			for (int i = 0; i < content.size(); ++i) {
				// Each string's size is subtracted from buffersize before the next string, so each
				// encode_str4 check sees only the room that is left.
				spair.len = encode_str4(buffer, content.get(i), buffersize, offset + len);
				len += spair.len;
				buffersize -= spair.len;
			}
			return len;
		}
		public int Decode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:MultiContent Decode fail: buffersize is too short");
			}
			arraysize = n2h_16(buffer, offset + len) & 0xFFFF; len += 2;
			buffersize -= 2;
			// Cleared first, so after Decode the list holds only the decoded entries.
			content.clear();
			for (int i = 0; i < arraysize; ++i) {
				spair = decode_str4(buffer, buffersize, offset + len);
				content.add(spair.s);
				len += spair.len;
				buffersize -= spair.len;
			}
			return len;
		}
	}

	/**
	 * Layout is the name and then the content, each with a 2-byte length prefix. For example, name
	 * "a" and content "bc" give 00 01 61 00 02 62 63, and the method returns 7.
	 */
	public final static class WriteSigleCS {
		public String name;
		public String content;
		private int arraysize;
		private String_pair spair;
		public WriteSigleCS() {
			spair = new String_pair();
		}
		public int Encode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			spair.len = encode_str2(buffer, name, buffersize, offset + len);
			len += spair.len;
			buffersize -= spair.len;
			spair.len = encode_str2(buffer, content, buffersize, offset + len);
			len += spair.len;
			buffersize -= spair.len;
			return len;
		}
		public int Decode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			spair = decode_str2(buffer, buffersize, offset + len);
			name = spair.s;
			len += spair.len;
			buffersize -= spair.len;
			spair = decode_str2(buffer, buffersize, offset + len);
			content = spair.s;
			len += spair.len;
			buffersize -= spair.len;
			return len;
		}
	}

	/**
	 * Layout is the name with a 2-byte prefix, then a 2-byte item count, then each item with a
	 * 4-byte prefix; after the name this matches MultiContent.
	 */
	public final static class WriteMultiCS {
		public String name;
		public ArrayList<String> content;
		private int arraysize;
		private String_pair spair;
		public WriteMultiCS() {
			content = new ArrayList<String>();
			spair = new String_pair();
		}
		public int Encode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			spair.len = encode_str2(buffer, name, buffersize, offset + len);
			len += spair.len;
			buffersize -= spair.len;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:WriteMultiCS Encode fail: buffersize is too short");
			}
			// The count goes through a short cast, and Decode reads it back masked to 0..65535.
			h2n_16(buffer, (short)content.size(), offset + len); len += 2;
			buffersize -= 2;
			for (int i = 0; i < content.size(); ++i) {
				spair.len = encode_str4(buffer, content.get(i), buffersize, offset + len);
				len += spair.len;
				buffersize -= spair.len;
			}
			return len;
		}
		public int Decode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			spair = decode_str2(buffer, buffersize, offset + len);
			name = spair.s;
			len += spair.len;
			buffersize -= spair.len;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:WriteMultiCS Decode fail: buffersize is too short");
			}
			arraysize = n2h_16(buffer, offset + len) & 0xFFFF; len += 2;
			buffersize -= 2;
			// If a decode throws partway through, content keeps the items added so far.
			content.clear();
			for (int i = 0; i < arraysize; ++i) {
				spair = decode_str4(buffer, buffersize, offset + len);
				content.add(spair.s);
				len += spair.len;
				buffersize -= spair.len;
			}
			return len;
		}
	}

	/**
	 * Layout is the name with a 2-byte prefix, then a 2-byte count, then that many raw bytes
	 * copied unchanged. The 0xFFFF check keeps the count exact through the 16-bit field.
	 */
	public final static class DeflatWriteSigleCS {
		public String name;
		public ArrayList<Byte> content;
		private int arraysize;
		private String_pair spair;
		public DeflatWriteSigleCS() {
			content = new ArrayList<Byte>();
			spair = new String_pair();
		}
		public int Encode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			spair.len = encode_str2(buffer, name, buffersize, offset + len);
			len += spair.len;
			buffersize -= spair.len;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:DeflatWriteSigleCS Encode fail: buffersize is too short");
			}
			if (content.size() > 0xFFFF) {
				throw new LogPack_Invalid("LogPack:DeflatWriteSigleCS Encode fail: content is too long");
			}
			h2n_16(buffer, (short)content.size(), offset + len); len += 2;
			buffersize -= 2;
			// Checked before the loop, so none of the content bytes are written when they don't
			// fit, although the name and count already are.
			if (content.size() > buffersize) {
				throw new LogPack_Invalid("LogPack:DeflatWriteSigleCS Encode fail: buffersize is too short");
			}
			for (int i = 0; i < content.size(); ++i) {
				buffer[offset + len] = content.get(i).byteValue(); ++len;
				--buffersize;
			}
			return len;
		}
		public int Decode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			spair = decode_str2(buffer, buffersize, offset + len);
			name = spair.s;
			len += spair.len;
			buffersize -= spair.len;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:DeflatWriteSigleCS Decode fail: buffersize is too short");
			}
			arraysize = n2h_16(buffer, offset + len) & 0xFFFF; len += 2;
			buffersize -= 2;
			content.clear();
			// This check comes after the clear, so when it throws, content is left empty.
			if (arraysize > buffersize) {
				throw new LogPack_Invalid("LogPack:DeflatWriteSigleCS Decode fail: buffer is too short");
			}
			for (int i = 0; i < arraysize; ++i) {
				// Each byte is autoboxed into a Byte, and values keep their sign.
				content.add(buffer[offset + len]);
				++len;
				--buffersize;
			}
			return len;
		}
	}

	/**
	 * Same wire layout and checks as DeflatWriteSigleCS; the two differ only in the command code
	 * that selects them.
	 */
	public final static class DeflatWriteMultiCS {
		public String name;
		public ArrayList<Byte> content;
		private int arraysize;
		private String_pair spair;
		public DeflatWriteMultiCS() {
			content = new ArrayList<Byte>();
			spair = new String_pair();
		}
		public int Encode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			spair.len = encode_str2(buffer, name, buffersize, offset + len);
			len += spair.len;
			buffersize -= spair.len;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:DeflatWriteMultiCS Encode fail: buffersize is too short");
			}
			if (content.size() > 0xFFFF) {
				throw new LogPack_Invalid("LogPack:DeflatWriteMultiCS Encode fail: content is too long");
			}
			h2n_16(buffer, (short)content.size(), offset + len); len += 2;
			buffersize -= 2;
			if (content.size() > buffersize) {
				throw new LogPack_Invalid("LogPack:DeflatWriteMultiCS Encode fail: buffersize is too short");
			}
			for (int i = 0; i < content.size(); ++i) {
				buffer[offset + len] = content.get(i).byteValue(); ++len;
				--buffersize;
			}
			return len;
		}
		public int Decode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			spair = decode_str2(buffer, buffersize, offset + len);
			name = spair.s;
			len += spair.len;
			buffersize -= spair.len;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:DeflatWriteMultiCS Decode fail: buffersize is too short");
			}
			arraysize = n2h_16(buffer, offset + len) & 0xFFFF; len += 2;
			buffersize -= 2;
			content.clear();
			if (arraysize > buffersize) {
				throw new LogPack_Invalid("LogPack:DeflatWriteMultiCS Decode fail: buffer is too short");
			}
			for (int i = 0; i < arraysize; ++i) {
				content.add(buffer[offset + len]);
				++len;
				--buffersize;
			}
			return len;
		}
	}

	/**
	 * The packet header is Len (4), Ver (2), Cmd (2) and Time (4), 12 bytes in all, followed by
	 * one body. Only the body object matching Cmd is read or written; the other three are left
	 * untouched.
	 */
	public final static class packc {
		public int Len;
		public short Ver;
		public short Cmd;
		public int Time;
		public WriteSigleCS csWriteSigle;
		public WriteMultiCS csWriteMulti;
		public DeflatWriteSigleCS csDeflatWriteSigle;
		public DeflatWriteMultiCS csDeflatWriteMulti;
		private int arraysize;
		private String_pair spair;
		public packc() {
			csWriteSigle = new WriteSigleCS();
			csWriteMulti = new WriteMultiCS();
			csDeflatWriteSigle = new DeflatWriteSigleCS();
			csDeflatWriteMulti = new DeflatWriteMultiCS();
			spair = new String_pair();
		}
		public int Encode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			if (4 > buffersize) {
				throw new LogPack_Invalid("LogPack:packc Encode fail: buffer is too short");
			}
			// Whatever Len currently holds is written here only to reserve the slot; it is
			// overwritten once the body length is known.
			h2n_32(buffer, Len, offset + len); len += 4;
			buffersize -= 4;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:packc Encode fail: buffer is too short");
			}
			h2n_16(buffer, Ver, offset + len); len += 2;
			buffersize -= 2;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:packc Encode fail: buffer is too short");
			}
			h2n_16(buffer, Cmd, offset + len); len += 2;
			buffersize -= 2;
			if (4 > buffersize) {
				throw new LogPack_Invalid("LogPack:packc Encode fail: buffer is too short");
			}
			h2n_32(buffer, Time, offset + len); len += 4;
			buffersize -= 4;
			// If Cmd matches none of the codes, no body is written and the packet is the 12-byte
			// header alone. With WriteSigle, name "a" and content "bc", the total is 12 + 7 = 19.
			switch (Cmd) {
			case command.WriteSigle:
				spair.len = csWriteSigle.Encode(buffer, buffersize, offset + len);
				len += spair.len;
				buffersize -= spair.len;
				break;
			case command.WriteMulti:
				spair.len = csWriteMulti.Encode(buffer, buffersize, offset + len);
				len += spair.len;
				buffersize -= spair.len;
				break;
			case command.DeflatWriteSigle:
				spair.len = csDeflatWriteSigle.Encode(buffer, buffersize, offset + len);
				len += spair.len;
				buffersize -= spair.len;
				break;
			case command.DeflatWriteMulti:
				spair.len = csDeflatWriteMulti.Encode(buffer, buffersize, offset + len);
				len += spair.len;
				buffersize -= spair.len;
				break;
			}
			// store the total packet length in the header
			h2n_32(buffer, len, offset);
			return len;
		}
		public int Decode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			if (4 > buffersize) {
				throw new LogPack_Invalid("LogPack:packc Decode fail: buffer is too short");
			}
			// Len is kept as read; the decoding below goes by each field's own length prefix, not
			// by this value.
			Len = n2h_32(buffer, offset + len); len += 4;
			buffersize -= 4;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:packc Decode fail: buffer is too short");
			}
			Ver = n2h_16(buffer, offset + len); len += 2;
			buffersize -= 2;
			if (2 > buffersize) {
				throw new LogPack_Invalid("LogPack:packc Decode fail: buffer is too short");
			}
			Cmd = n2h_16(buffer, offset + len); len += 2;
			buffersize -= 2;
			if (4 > buffersize) {
				throw new LogPack_Invalid("LogPack:packc Decode fail: buffer is too short");
			}
			Time = n2h_32(buffer, offset + len); len += 4;
			buffersize -= 4;
			// If Cmd is unrecognised, only the header is consumed and 12 is returned.
			switch (Cmd) {
			case command.WriteSigle:
				arraysize = csWriteSigle.Decode(buffer, buffersize, offset + len);
				len += arraysize;
				buffersize -= arraysize;
				break;
			case command.WriteMulti:
				arraysize = csWriteMulti.Decode(buffer, buffersize, offset + len);
				len += arraysize;
				buffersize -= arraysize;
				break;
			case command.DeflatWriteSigle:
				arraysize = csDeflatWriteSigle.Decode(buffer, buffersize, offset + len);
				len += arraysize;
				buffersize -= arraysize;
				break;
			case command.DeflatWriteMulti:
				arraysize = csDeflatWriteMulti.Decode(buffer, buffersize, offset + len);
				len += arraysize;
				buffersize -= arraysize;
				break;
			}
			return len;
		}
	}

	/**
	 * The whole encoding is one 4-byte big-endian count, so both methods return 4.
	 */
	public final static class packs {
		public int count;
		private int arraysize;
		private String_pair spair;
		public packs() {
			spair = new String_pair();
		}
		public int Encode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			if (4 > buffersize) {
				throw new LogPack_Invalid("LogPack:packs Encode fail: buffer is too short");
			}
			h2n_32(buffer, count, offset + len); len += 4;
			buffersize -= 4;
			return len;
		}
		public int Decode(byte[] buffer, int buffersize, int offset) {
			int len = 0;
			if (4 > buffersize) {
				throw new LogPack_Invalid("LogPack:packs Decode fail: buffer is too short");
			}
			count = n2h_32(buffer, offset + len); len += 4;
			buffersize -= 4;
			return len;
		}
	}

	/**
	 * The packc packet, holding header and body fields, that is encoded and decoded through this
	 * object.
	 */
	public packc client;

	/**
	 * The packs structure, whose encoding is just its 4-byte count.
	 */
	public packs server;

	/**
	 * Builds both members up front, so client and server are never null after construction.
	 */
	public LogPack() {
		client = new packc();
		server = new packs();
	}
}
