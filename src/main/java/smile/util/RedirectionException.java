/*
 * Signals a redirect as an IOException, keeping the target location as the exception message,
 * which getLocation returns, together with a status code.
 */
package smile.util;

import java.io.IOException;

/**
 * Exception for redirect responses.
 */
public class RedirectionException extends IOException
{
   private int code;

   // Constructors
   //---------------------------------------------------------------------------------
   public RedirectionException(String location)
   {
      super(location);
      // Without an explicit code, the redirect is reported as 302.
      code = 302;
   }

   //---------------------------------------------------------------------------------
   public RedirectionException(String location, int code)
   {
      super(location);
      // The code is stored as given, with no check that it is a redirect status.
      this.code = code;
   }

   // Accessor
   //---------------------------------------------------------------------------------

   /**
    * Returns location.
    *
    * @return URI of the new destination
    */
   public String getLocation() { return super.getMessage(); }

   //---------------------------------------------------------------------------------
   /**
    * Returns redirection status code, 302 by default.
    *
    * @return Status code
    */
   public int getCode() { return code; }
}
