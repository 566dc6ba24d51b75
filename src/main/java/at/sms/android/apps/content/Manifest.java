/*
 * Declares the package-scoped permission name needed to receive cloud-to-device push messages.
 */
package at.sms.android.apps.content;

public final class Manifest {
  public static final class permission {
    /**
   * MESSAGE receive
   */
    public static final String C2D_MESSAGE="com.tmobile.smp.onemusic.at.permission.C2D_MESSAGE";
  }
}
