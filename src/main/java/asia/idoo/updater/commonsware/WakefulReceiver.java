/*
 * Forwards a command Intent nested in a broadcast to WakefulIntentService, which keeps the device
 * awake while the work runs.
 */
package asia.idoo.updater.commonsware;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class WakefulReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent cmd=(Intent)intent.getParcelableExtra("com.commonsware.cwac.updater.EXTRA_COMMAND");
    
    if (cmd == null) {
      return;
    }
    
    ComponentName target=cmd.getComponent();
    
    // Only commands explicitly aimed at a component in this app's own package get through;
    // implicit or foreign targets are dropped.
    if (target == null
        || !context.getPackageName().equals(target.getPackageName())) {
      return;
    }
    
    WakefulIntentService.sendWakefulWork(context, cmd);
  }
}
