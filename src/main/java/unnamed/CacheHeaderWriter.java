/*
 * Sets HTTP caching headers on responses, formatting Last-Modified as a GMT date with a US locale.
 */
package unnamed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.asyncweb.common.MutableHttpResponse;

public final class CacheHeaderWriter
{
    private SimpleDateFormat dateFormat;
    
    public CacheHeaderWriter() {
        this.dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    public final boolean setFileCacheHeaders(File file, MutableHttpResponse response) {
        long lastModified = file.lastModified();
        // max-age is the file's age in seconds, with milliseconds truncated. For example, a file
        // modified 3,600,500 ms ago gives max-age=3600.
        long fileLastValidTime = (System.currentTimeMillis() - lastModified) / 1000;
        response.setHeader("Cache-Control", "max-age=" + fileLastValidTime);
        response.setHeader("Last-Modified", this.dateFormat.format(new Date(lastModified)));
        return true;
    }
    
    public final boolean setCurrentCacheHeaders(MutableHttpResponse response) {
        long now = System.currentTimeMillis();
        // Content generated now gets max-age=0 and a Last-Modified of the current time.
        response.setHeader("Cache-Control", "max-age=" + 0L);
        response.setHeader("Last-Modified", this.dateFormat.format(new Date(now)));
        return true;
    }
}
