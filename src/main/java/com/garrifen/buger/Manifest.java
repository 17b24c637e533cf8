/*
 * Exposes the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.garrifen.buger;

public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE = "com.garrifen.buger.permission.C2D_MESSAGE";
   }
}
