/*
 * Application subclass whose onCreate, run before any activity starts, calls
 * AppSingleton.getInstance() so that instance exists from process start.
 */
package irina.hsiloggermonitor;

import android.app.Application;

public class HSILoggerMonitorApp extends Application {

    public static String driverVersion = "1.4.0";

    @Override
    public void onCreate() {
        super.onCreate();

        AppSingleton.getInstance();
    }
}
