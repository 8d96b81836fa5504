/*
 * Marker type for browser actions that navigate; it adds no members.
 */
package com.dalvinia.realbrowsers.model.actions;

public interface NavigationAction extends BrowserAction {

}
