/*
 * Runs a foreground service with a low-priority, ongoing notification that reopens MainActivity
 * when tapped. A client can start it, which goes through onStartCommand, or bind and call getStart
 * on the instance returned by LocalBinder. Both paths post the same notification under
 * NOTIFICATION_ID.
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

public class GreenService extends Service {

    private static final String TAG = "GreenService";
    /**
     * Serves both as the foreground notification's ID and as the PendingIntent request code, so
     * repeated builds reuse one notification and one pending intent.
     */
    private static final int NOTIFICATION_ID = 9083150;

    IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {
        /**
         * Hands bound clients the service itself, so they can call getStart directly.
         */
        public GreenService getServerInstance () {
            return GreenService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification(this));
        // Asks the system to restart the service after its process is killed and to deliver the
        // last intent again.
        return START_REDELIVER_INTENT;
    }

    public void getStart() {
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
        builder.setSmallIcon(R.drawable.fbstill);
        builder.setContentTitle(context.getString(R.string.green_content_title));
        builder.setContentText(context.getString(R.string.content_text));
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("pref_FROMSERVICE", "GreenService");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    private void destroy_2() {

    }

}
