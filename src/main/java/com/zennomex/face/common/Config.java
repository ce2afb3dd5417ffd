/*
 * Holds three public static string constants, APP_ID, SECRET_ID and SECRET_KEY, for other code to
 * read.
 */
package com.zennomex.face.common;

public class Config {
    public static final String APP_ID = "";
    public static final String SECRET_ID = "";
    public static final String SECRET_KEY = "";
}
