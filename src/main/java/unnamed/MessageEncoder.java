package unnamed;

import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Encodes a message to the peer
 */
public final class MessageEncoder extends ProtocolEncoderAdapter {

    public final void encode(IoSession session,Object obj,ProtocolEncoderOutput output) throws Exception{

        Message message = (Message) obj;

        IoBuffer buffer = null;

        //sessions marked with "z" use the other buffer form
        if (session.getAttribute("z") != null) {
            buffer = message.toCompressedBuffer();
        }else{
            buffer = message.toBuffer();
        }

        if(buffer!=null){
            output.write(buffer);
        }else{
            // A null buffer throws instead of silently writing nothing.
            throw new Exception("duplicate buffer is null");
        }

    }
}
