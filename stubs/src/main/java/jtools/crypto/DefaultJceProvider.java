/*
 * Stand-in for jtools.crypto.DefaultJceProvider from the maker's licence library, which is not
 * served by any registry. The original installs the library's preferred JCE provider; this build
 * uses the JDK's own providers, so constructing it leaves the provider list as it is.
 */
package jtools.crypto;

public class DefaultJceProvider
{
   public DefaultJceProvider()
   {
      // the JDK's registered providers serve all the algorithms this build uses
   }
}
