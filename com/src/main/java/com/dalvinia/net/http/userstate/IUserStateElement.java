package com.dalvinia.net.http.userstate;

/**
 * Carries a user variable's value as a raw byte array.
 */
public interface IUserStateElement {
  byte[] getValue();
}
