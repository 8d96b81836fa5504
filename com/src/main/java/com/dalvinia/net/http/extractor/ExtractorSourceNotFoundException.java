/*
 * Checked exception raised by extractors when the response part they read, such as a body, header,
 * form or anchor, cannot be found or used.
 */
package com.dalvinia.net.http.extractor;

public class ExtractorSourceNotFoundException
   extends Exception
{
   private static final long serialVersionUID = -1327754412654033L;

   public ExtractorSourceNotFoundException( final String reason )
   {
      super( reason );
   }

   public ExtractorSourceNotFoundException( final String reason,
                                            final Throwable cause )
   {
      super( reason, cause );
   }
}
