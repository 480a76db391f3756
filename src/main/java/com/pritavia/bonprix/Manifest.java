/*
 * Constant permission names for this application: one for cloud messages, two for reading and
 * writing the database provider, and A4S_SEND.
 */
package com.pritavia.bonprix;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.pritavia.bonprix.permission.C2D_MESSAGE";
    public static final String A4S_WRITE_DATABASE="com.pritavia.bonprix.provider.A4S_WRITE_DATABASE";
    public static final String A4S_READ_DATABASE="com.pritavia.bonprix.provider.A4S_READ_DATABASE";
    public static final String A4S_SEND="com.pritavia.bonprix.permission.A4S_SEND";
  }
}
