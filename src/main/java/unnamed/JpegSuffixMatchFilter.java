/*
 * Upload filter for JPEG files whose suffix list holds .jpg and .jpeg. accept also checks the
 * content's first two bytes: the signed values -1 and -40 are 0xFF and 0xD8, the marker that opens
 * a JPEG file.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public final class JpegSuffixMatchFilter extends SuffixMatchFilter {

	private static final ArrayList SUFFIXES = new ArrayList();

	public JpegSuffixMatchFilter(int hostPort) {
		this(hostPort, SUFFIXES);
	}

	private JpegSuffixMatchFilter(int hostPort, ArrayList suffixes) {
		super(hostPort, suffixes);

		SUFFIXES.add(".jpg");
		SUFFIXES.add(".jpeg");
	}

	@Override
	protected final boolean accept(final UploadedFile ctx) {
		boolean accepted = false;

		String data = (String) ctx.getContent();
		// Content of two characters or fewer is rejected. ISO-8859-1 turns each char from 0 to 255
		// into one byte of the same value, so bytes[0] and bytes[1] are the first two character
		// codes.
		if (data.length() > 2) {
			try {
				byte[] bytes = data.getBytes("ISO-8859-1");
				if (bytes[0] == -1 && bytes[1] == -40) {
					accepted = true;
				}
			} catch (UnsupportedEncodingException ex) {
				// ignorable
			}
		}

		return accepted;
	}
}
