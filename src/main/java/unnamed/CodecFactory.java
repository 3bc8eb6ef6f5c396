/*
 * Supplies MINA's codec filter with one MessageEncoder and one ZeroTerminatedDecoder, both created
 * once in the constructor. The same two instances are returned for every session.
 */
package unnamed;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public final class CodecFactory implements ProtocolCodecFactory {
    
    private final MessageEncoder encoder;
    
    private final ZeroTerminatedDecoder decoder;
    
    public CodecFactory() {
        encoder = new MessageEncoder();
        decoder = new ZeroTerminatedDecoder();
    }
    
    /**
     * @see org.apache.mina.filter.codec.ProtocolCodecFactory#getEncoder(org.apache.mina.common.IoSession)
     */
    public final ProtocolEncoder getEncoder(IoSession ioSession) {
        return encoder;
    }

    /**
     * @see org.apache.mina.filter.codec.ProtocolCodecFactory#getDecoder(org.apache.mina.common.IoSession)
     */
    public final ProtocolDecoder getDecoder(IoSession ioSession) {
        // The ioSession argument is ignored, so every session receives this same decoder instance.
        return decoder;
    }
    
}
