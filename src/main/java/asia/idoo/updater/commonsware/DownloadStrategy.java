package asia.idoo.updater.commonsware;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

public interface DownloadStrategy extends Parcelable {
  /**
   * Download the APK file.
   * 
   * @param ctxt a context that can be used to access the file system
   * @param downloadUrl the URL of the APK file
   * @return a Uri pointing to the downloaded APK file
   * @throws Exception may throw exceptions of infinite variety :-)
   */
  Uri downloadAPK(Context ctxt, String downloadUrl) throws Exception;
}
