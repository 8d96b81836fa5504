package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

/**
 * Names of the privileges and qualifiers a licence grants, and the texts that describe them to
 * users.
 */
public final class Privileges
{
   /**
    * Holds only static members and is not instantiated.
    */
   private Privileges()
   {
   }

   /**
    * @return the text that names the privilege ("Privileges.NAME"), the name itself if there is
    * none
    */
   public static String getPrivilegeDescription(String name)
   {
      String key = "Privileges." + name;
      // Without a text the raw name is shown, so a privilege unknown to the texts still has a
      // label.
      return TextFactory.isTextExists(key) ? TextFactory.getText(key) : name;
   }

   /**
    * @return the text that names the qualifier ("Privileges.qualifier.NAME"), the name itself if
    * there is none
    */
   public static String getQualifierDescription(String qualifier)
   {
      String key = "Privileges.qualifier." + qualifier;
      // The same fallback as for privileges: the raw qualifier name is shown.
      return TextFactory.isTextExists(key) ? TextFactory.getText(key) : qualifier;
   }

   /**
    * The number of virtual users the demo allows (LoadTestPrivileges.getDemoLoadTestPrivileges()).
    */
   public static int getDemoLimit()
   {
      return DEMO_USER_LIMIT;
   }

   public static final String DYNATRACE = "dynatrace";

   /** qualifier of the loadtest privilege: the number of virtual users */
   public static final String USERS = "users";

   private static final int DEMO_USER_LIMIT = 50;
}
