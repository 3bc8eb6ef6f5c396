package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;
import java.util.Map;

import org.apache.asyncweb.common.HttpMessage;
import org.apache.log4j.Logger;
import org.apache.mina.common.IoBuffer;

class HttpMessageWriter {
    /**
     * Header names are encoded with this charset; the tables below cover only the 128 ASCII codes.
     */
    static final Charset US_ASCII = Charset.forName("US-ASCII");
    private static final byte[] CRLF = new byte[] { 13, 10 };

    static {
        // Result is unused; the lookup only fails if UTF-8 is unsupported.
        Charset.forName("UTF-8");
    }

	/**
	 * Writes each char as its low byte, so a CR or LF in the value cannot end the header line
	 * early.
	 */
	static void writeHeaderValue(IoBuffer buf, String value) {
		// Replace control characters other than tab with spaces.
		if (value == null)
			return;

		final int valueLen = value.length();
		for (int i = 0; i < valueLen; i++) {
			byte ch = (byte) value.charAt(i);

			// Codes 0-31 and 127 become a space; tab is kept as written. A char past 127 has a
			// negative low byte, which the table does not cover: it is written as it is.
			if (ch >= 0 && controlChars[ch] && ch != '\t') {
				ch = ' ';
			}

			buf.put(ch);
		}
	}

	static void writeCrlf(IoBuffer buf) {
		buf.put(CRLF);
	}

	static void writeHeaders(HttpMessage m, IoBuffer buf,
			CharsetEncoder encoder) {
		try {
			// A header with several values is written as one "Name: value" line per value.
			for (Map.Entry<String, List<String>> e : m.getHeaders().entrySet()) {
				String key = e.getKey();
				// The key is encoded once and reused for every value of this header.
				byte[] keyBytes = key.getBytes("US-ASCII");
				for (String value : e.getValue()) {
					buf.put(keyBytes);
					buf.put((byte) ':');
					buf.put((byte) ' ');
					// Values go through the caller's encoder, unlike the key, which is always
					// US-ASCII.
					buf.putString(value, encoder);
					HttpMessageWriter.writeCrlf(buf);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// All JVM supports US-ASCII.
			throw new InternalError("US-ASCII should be available.");
		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException("Header value not encodable: " + e);
		}

		// The extra CRLF after the last header line ends the header block.
		HttpMessageWriter.writeCrlf(buf);
	}

	static void writeContent(HttpMessage m, IoBuffer buf) {
		// The content must be an IoBuffer, or the cast throws.
		buf.put((IoBuffer) m.getContent());
	}

	private static boolean[] separatorChars;

	private static boolean[] controlChars;

	static {
		separatorChars = new boolean[128];
		controlChars = new boolean[128];

		// Hex digit values, -1 for non-digits; the table is not kept.
		int[] hexValues = new int[256];
		for (int i = 0; i < 256; i++) {
			hexValues[i] = -1;
		}
		for (int i = '0'; i <= '9'; i++) {
			hexValues[i] = i - '0';
		}
		for (int i = 'A'; i <= 'F'; i++) {
			hexValues[i] = i - 'A' + 10;
		}
		for (int i = 'a'; i <= 'f'; i++) {
			hexValues[i] = i - 'a' + 10;
		}

		Logger.getLogger(HttpMessageWriter.class);

		separatorChars['\"'] = true;
		separatorChars['('] = true;
		separatorChars[')'] = true;
		separatorChars[','] = true;
		separatorChars['/'] = true;
		separatorChars[':'] = true;
		separatorChars[';'] = true;
		separatorChars['<'] = true;
		separatorChars['='] = true;
		separatorChars['>'] = true;
		separatorChars['?'] = true;
		separatorChars['@'] = true;
		separatorChars['['] = true;
		separatorChars[']'] = true;
		separatorChars['\\'] = true;
		separatorChars['{'] = true;
		separatorChars['}'] = true;

		// Codes 0-31 and 127 (DEL) are control characters.
		for (int i = 0; i <= 31; i++) {
			controlChars[i] = true;
		}
		controlChars[127] = true;
	}

}
