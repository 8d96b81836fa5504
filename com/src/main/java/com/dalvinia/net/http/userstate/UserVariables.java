package com.dalvinia.net.http.userstate;

import com.dalvinia.net.http.UserState;

/**
 * Builds IUserStateElement values from bytes, strings or captured UserState variables, and defines
 * the names of the current-transaction, page, test case and load test variables.
 */
public class UserVariables {

  public static final String CURRENT_TRANSACTION_NAME_USER_VARIABLE = "$current_transaction_name";
  public static final String CURRENT_TRANSACTION_INDEX_USER_VARIABLE = "$current_transaction_index";
  public static final String CURRENT_PAGE_NAME_USER_VARIABLE = "$current_page_name";
  public static final String CURRENT_TESTCASE_NAME_USER_VARIABLE = "$current_testcase_name";
  public static final String CURRENT_LOAD_TEST_NAME_USER_VARIABLE = "$current_loadtest_name";

  public static IUserStateElement create(final byte[] byte_value)
  {
    final IUserStateElement obj = new IUserStateElement(){
      @Override
      public byte[] getValue() {
        // Returns the caller's array itself, so later changes to that array show through every
        // element built from it.
        return byte_value;
      }
    };

    return obj;
  }

  public static IUserStateElement create(final String value) {
    // Uses the platform default charset, so non-ASCII values may encode differently on different
    // machines.
    return UserVariables.create(value.getBytes());
  }

  public static IUserStateElement create(final UserState.UserVariable variable){
    return new IUserStateElement(){
      @Override
      public byte[] getValue() {
        // Unlike the byte form, this reads the variable's captured value on every call instead of
        // fixing it when created.
        return variable.getCapturedValue();
      }
    };
  }
}
