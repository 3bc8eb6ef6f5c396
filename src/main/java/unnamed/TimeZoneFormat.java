package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class TimeZoneFormat {

   /**
    * Time zone offset
    */
   private int offset = 0;

   /**
    * Time zone id
    */
   private String timeZoneId = "GMT";

   /**
    * Time zone
    */
   private TimeZone timeZone;

   /**
    * Date format
    */
   private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

   /**
    * Time format
    */
   private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

   /**
    * Date and time format
    */
   private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

   /**
    * Creates an instance
    *
    * @param offset time zone offset
    * @param timeZoneId time zone id
    */
   public TimeZoneFormat(int offset, String timeZoneId)
   {
      this.offset = offset;
      this.timeZoneId = timeZoneId;
      this.timeZone = TimeZone.getTimeZone(this.timeZoneId);
      this.dateTimeFormat.setTimeZone(this.timeZone);
      this.dateFormat.setTimeZone(this.timeZone);
      this.timeFormat.setTimeZone(this.timeZone);
   }

   /**
    * Returns time zone
    */
   public final TimeZone getTimeZone()
   {
      return this.timeZone;
   }

   /**
    * Returns time zone id
    */
   public final String getTimeZoneId()
   {
      return this.timeZoneId;
   }

   /**
    * Gets time zone offset
    */
   public final int getOffset()
   {
      return this.offset;
   }

   /**
    * Returns current date string
    */
   public final String formatDate()
   {
      Date now = new Date();
      return this.dateFormat.format(now);
   }

   /**
    * Formats date time to string
    */
   public final String formatDateTime(Date dt)
   {
      return this.dateTimeFormat.format(dt);
   }

   /**
    * Returns the current time of day string
    */
   public final String getTimeString()
   {
      return this.timeFormat.format(new Date());
   }
}
