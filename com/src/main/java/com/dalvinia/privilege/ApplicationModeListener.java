/*
 * Callback receiving the mode chosen by ApplicationMode.notifyNewMode.
 */
package com.dalvinia.privilege;

public interface ApplicationModeListener
{
   void modeChanged(ApplicationMode.Mode mode);
}
