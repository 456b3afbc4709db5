/*
 * Holds one lazily created instance, built the first time getInstance loads the holder class.
 */
package irina.hsiloggermonitor;

class AppSingleton {
    private static class SingletonHolder {
        private static final AppSingleton instance = new AppSingleton();
    }

    private AppSingleton() {
    }

    public static AppSingleton getInstance() {
        return SingletonHolder.instance;
    }

}
