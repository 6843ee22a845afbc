/*
 * Confirmation strategy that approves every update at once, with no notification or dialog, so the
 * downloaded APK goes straight on to install. It holds no fields, so parceling writes nothing and
 * the creator just builds a new instance.
 */
package asia.idoo.updater.commonsware;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class ImmediateConfirmationStrategy implements
    ConfirmationStrategy {
  public boolean confirm(Context ctxt, PendingIntent contentIntent) {
    return(true);
    }

  public int describeContents() {
    return(0);
    }

  public void writeToParcel(Parcel dest, int flags) {
    // no-op
    }

  public static final Parcelable.Creator<ImmediateConfirmationStrategy> CREATOR=
      new Parcelable.Creator<ImmediateConfirmationStrategy>() {
    public ImmediateConfirmationStrategy createFromParcel(Parcel in) {
      return(new ImmediateConfirmationStrategy());
    }

    public ImmediateConfirmationStrategy[]
    newArray(int size) {
      return(new ImmediateConfirmationStrategy[size]);
    }
  };
}
