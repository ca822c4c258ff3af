/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package com.ixtenix.movingeye.swampattack;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.ixtenix.movingeye.swampattack.permission.C2D_MESSAGE";
  }
}
