/*
 * Push listener that opens MainActivity and allows notifications only when no AppActivity instance
 * exists or it is not in front.
 */
package ru.dorsator.app.push;

import com.midavel.android.AppActivity;
import com.midavel.push.BXGCMListenerService;

import ru.dorsator.app.MainActivity;

public class NotificationListener extends BXGCMListenerService {

    @Override
    protected Class<MainActivity> getActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected boolean isAppRunning() {
        return AppActivity.instance != null;
    }

    @Override
    protected boolean isNotificationAllowed() {
        return !isAppRunning() || !AppActivity.instance.isInFront();
    }
}
