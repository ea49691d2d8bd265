/*
 * Fixed constants for the built-in local account: platform label, server id, user name and
 * password.
 */
package com.renberix.mobile;

/**
 * 内置的本地账号。
 */
public class LocalAccounts {
    public static final String PLATFORM = "7road经典";
    public static final String SERVER_ID = "100001";
    public static final String USER = "demo_user";
    public static final String PASS = "<PASSWORD>";
}
