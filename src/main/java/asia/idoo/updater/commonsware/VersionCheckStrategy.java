package asia.idoo.updater.commonsware;

import android.os.Parcelable;

public interface VersionCheckStrategy extends Parcelable {
  /**
   * Version of the adhoc APK, vs. some older program we are
   * considering updating.
   * 
   * @return an int representing the current version number
   * @throws Exception may throw exceptions of infinite variety :-)
   */
  int getVersionCode() throws Exception;

  /**
   * Get the URL of the update APK.
   * 
   * @return a String representing the URL
   * @throws Exception may throw exceptions of infinite variety :-)
   */
  String getUpdateURL() throws Exception;
}
