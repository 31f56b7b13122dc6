package rohi.easyscreenshot;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the caller: Android creates each service that the app
 * binds and hands its binder to the connection.
 */
public class Host {

    public static void serveBindings() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> cls : new Class[] {GreenService.class, PurpleService.class, HomyService.class}) {
            Intent intent = new Intent(app, cls);
            Service service = Robolectric.buildService(cls, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }
}
