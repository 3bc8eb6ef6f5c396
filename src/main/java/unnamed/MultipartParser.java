/*
 * Pulls one uploaded file's name and content out of a multipart/form-data request body. The body
 * is decoded as ISO-8859-1, split into CRLF lines, and the first line is taken as the boundary. A
 * filename="..." line gives the name, and the lines after an application/octet-stream
 * Content-Type, up to the next boundary, give the content. A non-empty "fn" request parameter
 * replaces the name. Any failure returns an UploadedFile holding only the exception.
 */
package unnamed;

import java.nio.charset.Charset;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.mina.common.IoBuffer;

public final class MultipartParser {

    /**
     * ISO-8859-1 maps each byte to one char and back, so binary content survives being held in a
     * String.
     */
    private static final Charset latin1 = Charset.forName("ISO-8859-1");

    public final UploadedFile parseMultipart(HttpRequest request) {
        try {
            String contentType = request.getHeader( "Content-Type" );
            if ( contentType == null )
                throw new Exception( "content type is null" );
            if ( !contentType.startsWith( "multipart/form-data" ) )
                throw new Exception( "content type " + contentType + " not equals the multipart/form-data" );

            String bnd = "";
            String fn = "";
            StringBuffer sb = new StringBuffer();
            IoBuffer content = (IoBuffer) request.getContent();
            // Decoding the buffer advances its position, so the body can be read this way only
            // once.
            String[] contentArr = latin1.decode( content.buf() ).toString().split( "\r\n" );
            final int contentLen = contentArr.length;
            for (int i = 0; i < contentLen; i++) {
                // The boundary is kept as the whole first line, including its leading "--", and is
                // then compared with startsWith.
                if ( i == 0 )
                    bnd = contentArr[i];

                String str = contentArr[i];
                int s = str.indexOf( "filename=\"" );
                if ( s != -1 ) {
                    // s + 10 skips filename=" and length - 1 drops the closing quote, assuming the
                    // quote ends the line: filename="a.txt" gives a.txt. Re-reading the Latin-1
                    // chars as UTF-8 restores non-ASCII names, and on failure the catch keeps the
                    // Latin-1 form.
                    fn = str.substring( s + 10, str.length() - 1 );
                    try {
                        fn = new String( fn.getBytes( "ISO-8859-1" ), "utf-8" );
                    }
                    catch (Exception e) {}
                }
                if ( str.startsWith( "Content-Type:" ) ) {
                    // The value after the first colon is compared, so only octet-stream parts are
                    // collected.
                    String ct = str.split( ":" )[1].trim();
                    if ( ct.equals( "application/octet-stream" ) ) {
                        // Skips the blank line after the headers, so i lands on the first content
                        // line.
                        i += 2;
                        while (i < contentLen) {
                            // The part ends at the next boundary, the closing one ("--" after it) too
                            if ( contentArr[i].startsWith( bnd ) )
                                break;
                            // Splitting removed the CRLFs, so each content line gets one back.
                            sb.append( contentArr[i] ).append( "\r\n" );
                            i++;
                        }
                        // the CRLF before the boundary is the boundary's, not the file's
                        if ( sb.length() > 0 )
                            sb.setLength( sb.length() - 2 );
                    }
                }
            }

            // A non-empty fn parameter wins over the name found in the body.
            String fnp = request.getParameter( "fn" );
            if ( fnp != null && fnp.length() > 0 )
                fn = fnp;
            return new UploadedFile( fn, sb.toString(), null );
        } catch (Exception e) {
            // Failure is carried in the third argument, with name and content null.
            return new UploadedFile( null, null, e );
        }
    }


}
