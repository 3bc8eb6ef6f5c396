/*
 * Loads a whole file as a read-only memory-mapped buffer wrapped in a MINA IoBuffer, and rethrows
 * any failure unchanged.
 */
package unnamed;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.mina.common.IoBuffer;

/**
 * {@link FileBufferLoader} 的 MemoryMap 實作.<br>
 *
 */
public final class MappedFileReader implements FileBufferLoader {

	public final IoBuffer readFile(File file) {
		try {

			RandomAccessFile mappedFile = new RandomAccessFile(file, "r");

			FileChannel channel = mappedFile.getChannel();
			MappedByteBuffer buff = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel
					.size());

			// The mapping stays valid after the channel is closed, so the returned buffer can
			// still be read.
			channel.close(); // close 後 buff 並不會清除

			return IoBuffer.wrap(buff);

		} catch (Throwable e) {
			throw rethrow(e);
		}

	}

	// 不需宣告即重新拋出原例外
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so checked exceptions pass through without being declared or
		// wrapped.
		throw (T) thrown;
	}

}
