/*
 * Keeps a foreground service alive under its own notification, built from the launcher icon and
 * app name, which opens MainActivity when tapped. It can be started through onStartCommand, or
 * bound through LocalBinder, after which getStart moves it to the foreground the same way.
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

public class HomyService extends Service {

    private static final String TAG = "HomyService";
    private static final int NOTIFICATION_ID = 9083153;

    IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {
        public HomyService getServerInstance () {
            return HomyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification(this));
        return START_REDELIVER_INTENT;
    }

    public void getStart() {
        // Lets a bound client move the service to the foreground without calling startService;
        // calling it again just posts the same notification again.
        startForeground(NOTIFICATION_ID, createNotification(this));
    }

    @Override
    public void onDestroy() {
        destroy_2();
        super.onDestroy();
    }

    private static Notification createNotification(Context context){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.content_text2));
        // An ongoing notification cannot be swiped away by the user while the service runs.
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("pref_FROMSERVICE", "HomyService");
        // FLAG_UPDATE_CURRENT replaces the extras of any pending intent already held under this
        // request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    private void destroy_2() {

    }

}
