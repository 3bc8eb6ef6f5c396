package unnamed;

import java.io.File;

import org.apache.mina.common.IoBuffer;

public interface FileBufferLoader {
    /**
     * Loads f into an IoBuffer.
     */
    public IoBuffer readFile(File f);
}
