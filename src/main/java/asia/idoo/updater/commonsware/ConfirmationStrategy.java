package asia.idoo.updater.commonsware;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Parcelable;

public interface ConfirmationStrategy extends Parcelable {
  /**
   * Do (or simulate doing) something which allows a human
   * to be aware of the update.
   * 
   * @param ctxt context to be used in building or displaying UI elements
   * @param contentIntent  PendingIntent representing what the user
   *                       should do if wanting to install the APK
   *                       that got downloaded
   * @return true to proceed with installing the APK, false to skip it 
   */
  boolean confirm(Context ctxt, PendingIntent contentIntent);
}
