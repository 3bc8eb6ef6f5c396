package unnamed;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.apache.mina.common.IoBuffer;

public final class FileLoader implements FileBufferLoader {

	public final IoBuffer readFile(final File f) {
		try {
			// The buffer is sized to the file length cast to int, and a single read call fills it.
			IoBuffer iob = IoBuffer.allocate((int) f.length());

			RandomAccessFile raf = null;
			final FileChannel fc = (raf = new RandomAccessFile(f, "r"))
					.getChannel();
			fc.read(iob.buf());
			iob.flip();
			fc.close();
			raf.close();
			return iob;
		} catch (Throwable th) {
			// The throw keeps the compiler satisfied; rethrow itself already throws the original
			// exception, checked or not.
			throw FileLoader.<RuntimeException> rethrow(th);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked through erasure, so checked exceptions leave undeclared.
		throw (T) thrown;
	}
}
