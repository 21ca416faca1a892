package global.util;

/**
 *
 * <p>Title:  BaseClassVersion</p>
 *
 * <p>Description: Manage version of the software
 *
 * Meaning of version number
 * Version.Release.Patch
 *
 *
 */

public class BaseClassVersion {
  static String version = "2.0.10";
  static String displayVersion = " CopyRight (c) Example Co 2017";
  static String DBversion_seg		= "3.1.18";
  static String DBversion_audit = "1.0.1";

  public static String getVersion(){
    return "v=" + version;
  }
  /**
   * "seg" and "audit", matched in any case, pick their database versions. Any other name gets the
   * software version. A null app throws.
   */
  public static String getDBVersion(String app){
  	return app.equalsIgnoreCase("seg") ? DBversion_seg : app.equalsIgnoreCase("audit") ? DBversion_audit : version ;
  }
  public static String getDisplayVersion () { return displayVersion; }
}
