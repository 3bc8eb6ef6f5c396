/*
 * Accumulates incoming byte slices in an 80-byte IoBuffer that expands as needed, alongside a
 * separate position counter that callers read and set; the decoder argument is not stored.
 */
package unnamed;

import org.apache.mina.common.IoBuffer;

final class AutoExpandBuffer
{
    private final IoBuffer buffer;
    /**
     * Kept apart from the IoBuffer's own position; append never changes it.
     */
    private int position;
    
    AutoExpandBuffer(ZeroTerminatedDecoder decoder) {
        super();
        this.position = 0;
        this.buffer = IoBuffer.allocate(80).setAutoExpand(true);
    }
    
    public final IoBuffer getBuffer() {
        return this.buffer;
    }
    
    public final int getPosition() {
        return this.position;
    }
    
    public final void setPosition(int position) {
        this.position = position;
    }
    
    public final void append(IoBuffer slice) {
        buffer.put(slice);
    }
}
