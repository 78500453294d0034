package com.zalvinia.sarah;

/**
 * Holds the custom permission names declared for this application id.
 */
public final class Manifest {
  
  public static final class permission {
    /**
     * Permission necessary to receive push notifications.
     */
    public static final String C2D_MESSAGE = "house.hubware.sarah.permission.C2D_MESSAGE";
  }
}
