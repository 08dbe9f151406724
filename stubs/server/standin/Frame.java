// Stand-in for the frames the maker's robot speaks (not the real firmware): builds and reads the RTU
// command frames the way the app's YHCmd builds them and packs the map the way the app's
// DeviceStatusNotifyReq unpacks it. Used by standin.Robot.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

public class Frame {

	/**
	 * AA 55 A5 5A, checksum (2 bytes, little-endian), id (2), payload length (2), 01 00, payload;
	 * as upper-case hex.
	 */
	public static String build(int id, byte[] payload) {
		byte[] f = new byte[12 + payload.length];
		f[0] = (byte) 0xAA;
		f[1] = (byte) 0x55;
		f[2] = (byte) 0xA5;
		f[3] = (byte) 0x5A;
		f[6] = (byte) id;
		f[7] = (byte) (id >> 8);
		f[8] = (byte) payload.length;
		f[9] = (byte) (payload.length >> 8);
		f[10] = 1;
		f[11] = 0;
		System.arraycopy(payload, 0, f, 12, payload.length);
		int sum = checksum(f);
		f[4] = (byte) sum;
		f[5] = (byte) (sum >> 8);
		return HexFormat.of().withUpperCase().formatHex(f);
	}

	/** 0x10000 minus the sum of every byte but the checksum itself, mod 0x10000. */
	static int checksum(byte[] f) {
		int sum = 0;
		for (int i = 0; i < f.length; i++) {
			if (i != 4 && i != 5)
				sum += f[i] & 0xff;
		}
		return (0x10000 - (sum & 0xffff)) & 0xffff;
	}

	/** The frame's bytes, or null when the hex is not a whole, well-formed frame with a right checksum. */
	public static byte[] parse(String hex) {
		if (hex == null)
			return null;
		String s = hex.trim().replace(" ", "");
		if (s.length() % 2 != 0 || s.length() < 24)
			return null;
		byte[] f;
		try {
			f = HexFormat.of().parseHex(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if ((f[0] & 0xff) != 0xAA || (f[1] & 0xff) != 0x55 || (f[2] & 0xff) != 0xA5 || (f[3] & 0xff) != 0x5A)
			return null;
		if (f.length != 12 + ((f[8] & 0xff) | (f[9] & 0xff) << 8))
			return null;
		if (((f[4] & 0xff) | (f[5] & 0xff) << 8) != checksum(f))
			return null;
		return f;
	}

	public static int id(byte[] frame) {
		return (frame[6] & 0xff) | (frame[7] & 0xff) << 8;
	}

	public static byte[] payload(byte[] frame) {
		byte[] p = new byte[frame.length - 12];
		System.arraycopy(frame, 12, p, 0, p.length);
		return p;
	}

	/**
	 * The map as the app reads it: cells[y][x] (values 0..3), four cells to a byte, the first cell
	 * in the top two bits, row after row (100 x 100 cells give 2,500 bytes); then run-length packed:
	 * a run of one or two equal bytes is written as it is, a longer run as its count in 6-bit
	 * digits, most significant first, each digit in a byte 11xxxxxx, then the byte once. A byte
	 * that itself has both top bits set (first cell of its four = 3) cannot be written in this
	 * format, so it is refused.
	 */
	public static byte[] packMap(int[][] cells) {
		int size = cells.length;
		byte[] raw = new byte[(size * size + 3) / 4];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				raw[(y * size + x) / 4] |= (cells[y][x] & 3) << (3 - (x & 3)) * 2;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < raw.length) {
			int b = raw[i] & 0xff;
			if ((b & 0xc0) == 0xc0)
				throw new IllegalArgumentException("byte " + i + " = " + b + " cannot be packed");
			int run = 1;
			while (i + run < raw.length && raw[i + run] == raw[i])
				run++;
			if (run <= 2) {
				for (int k = 0; k < run; k++)
					out.write(b);
			} else {
				int digits = 1;
				while (run >> 6 * digits != 0)
					digits++;
				for (int d = digits - 1; d >= 0; d--)
					out.write(0xc0 | (run >> 6 * d) & 0x3f);
				out.write(b);
			}
			i += run;
		}
		return out.toByteArray();
	}
}
