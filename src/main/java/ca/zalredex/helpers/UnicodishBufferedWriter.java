/*
 * Writes text in an escaped form where non-ASCII characters, commas and line breaks become
 * &#xHHHH; so each record stays on one comma-free line. Only write(String), and printf through it,
 * escapes; unicodish2str turns such text back into plain characters.
 */
package ca.zalredex.helpers;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class UnicodishBufferedWriter extends BufferedWriter {

	public UnicodishBufferedWriter(Writer out) {
		super(out);
	}

	private static final char[] hexd = "0123456789abcdef".toCharArray();
	/**
	 * Returns the number of chars produced; with a null appTo it only counts. For example, ','
	 * becomes "&#x002c;".
	 */
	public static int char2unicodish(char c, char[] appTo, int appOff) {
		// Escaped form is always 8 chars: "&#x", four lowercase hex digits, then ';'.
		if (c < 0x80 && c != ',' && c != '\n' && c != '\r') {
			if (null != appTo) appTo[appOff] = c;
			return 1;
		} else {
			if (null != appTo) {
				appTo[appOff++] = '&';
				appTo[appOff++] = '#';
				appTo[appOff++] = 'x';
				appTo[appOff++] = hexd[c>>>12];
				appTo[appOff++] = hexd[(c>>>8)&0xf];
				appTo[appOff++] = hexd[(c>>>4)&0xf];
				appTo[appOff++] = hexd[c&0x0f];
				appTo[appOff++] = ';';
			}
			return 8;
		}
	}

	public static char[] str2unicodish(String str) {
		char[] chars = str.toCharArray();
		int count = 0;
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			count += char2unicodish(chars[i], null, 0);
		}
		
		// With nothing to escape every char counted 1, so the original array is returned without
		// copying.
		if (count == len) return chars;
		
		char[] out = new char[count];
		int off = 0;
		for (int i = 0; i < len; i++) {
			off += char2unicodish(chars[i], out, off);
		}
		return out;
	}

	public void write(String str) throws IOException {
		super.write(str2unicodish(str));
	}

	public static String unicodish2str(String str) {
		char[] chars = str.toCharArray();
		int len = chars.length;
		int off = 0;
		// Decoding never grows the text, since 8 chars become 1, so the input length is enough.
		char[] out = new char[len];
		for (int i = 0; i < len;) {
			// A malformed sequence with bad hex digits becomes '?' but still consumes 8
			// characters.
			if (len-i >= 8 && chars[i] == '&' && chars[i+1] == '#' && chars[i+2] == 'x' && chars[i+7] == ';') {
				try {
					String should_be_hex = new String(chars, i+3, 4);
					out[off++] = (char) Integer.parseInt(should_be_hex, 16);
				} catch (Exception dontcare) {
					out[off++] = '?';
				}
				i += 8;
			} else {
				out[off++] = chars[i++];
			}
		}
		
		return new String(out, 0, off);
	}

	public void printf(String format, Object... args) throws IOException {
		this.write(String.format(format, args));
	}

	public void td() {
	}


}
