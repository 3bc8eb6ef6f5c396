package unnamed;

import java.io.File;

import org.apache.mina.common.IoBuffer;

public final class FileBufferFactory
  implements FileBufferLoader
{
  private FileBufferLoader smallFileBuffers = new FileLoader();
  private FileBufferLoader largeFileBuffers = new MappedFileReader();

  public final IoBuffer readFile(File file) {
    // Files over Integer.MAX_VALUE (2147483647) bytes go to the mapped reader, and all others to
    // FileLoader.
    if (file.length() > Integer.MAX_VALUE) {
      return this.largeFileBuffers.readFile(file);
    }
    return this.smallFileBuffers.readFile(file);
  }
}
