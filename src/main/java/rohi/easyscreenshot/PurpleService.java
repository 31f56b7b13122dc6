/*
 * Runs a foreground service that keeps an ongoing, minimum-priority notification which opens
 * MainActivity with the extra "pref_FROMSERVICE". Starting the service (onStartCommand) and a
 * bound client calling getStart through LocalBinder both call startForeground with the same
 * notification ID, so a repeat call replaces the notification rather than adding a second one.
 * createNotification builds that notification each time from the given Context's resources.
 */
package rohi.easyscreenshot;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
* Manages the start command, and local binder for the foreground service
*/
public class PurpleService extends Service {

    private static final String TAG = "PurpleService";

    IBinder mBinder = new LocalBinder();

    private static final int NOTIFICATION_ID = 9083152;

    public PurpleService() {
    }

    /**
     * Bound clients cast the IBinder returned by onBind to this class and call getServerInstance
     * to reach the running service object directly, for example to call getStart.
     */
    public class LocalBinder extends Binder {
        public PurpleService getServerInstance() {
            return PurpleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification(this));
        // Asks the system to restart the service after it is killed and deliver the last intent
        // again, which runs startForeground once more.
        return START_REDELIVER_INTENT;
    }

    public void getStart(){
        startForeground(NOTIFICATION_ID, createNotification(this));
    }

    @Override
    public void onDestroy() {
        destroy_2();
        super.onDestroy();
    }

    private void destroy_2(){}

    private static Notification createNotification(Context context){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.fbeditstill);
        builder.setContentTitle(context.getString(R.string.purple_content_title));
        builder.setContentText(context.getString(R.string.content_text));
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("pref_FROMSERVICE", "PurpleService");
        // The request code reuses NOTIFICATION_ID, and FLAG_UPDATE_CURRENT makes repeated builds
        // update the extras of the existing pending intent instead of creating another one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }
}
