/*
 * Copies the input into the output, then closes each stream only where asked.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the installer designer's stream copy.
 */
public class StreamCopier {
	public static void copy(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		if (closeIn) {
			in.close();
		}
		if (closeOut) {
			out.close();
		}
	}

	public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
		copy(in, out, true, true);
	}
}
