// Stand-in for the modern Xposed API (io.github.libxposed:api), which no registry here serves:
// only the members floatdeco calls.
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();

        boolean isSystemServer();
    }

    interface PackageLoadedParam {
        String getPackageName();

        boolean isFirstPackage();

        ClassLoader getDefaultClassLoader();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }

    default void onSystemServerStarting(SystemServerStartingParam param) {
    }
}
