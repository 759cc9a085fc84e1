/*
 * Entry point of a libxposed module that installs two hook sets: CardCoverHook inside the launcher
 * package's process and DecoHook inside system_server. Each install is guarded by its own volatile
 * flag, so repeated callbacks in one instance skip the work. Install errors are caught and logged,
 * so a failed hook never propagates into the host process.
 */
package io.github.cynetor.floatdeco;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public class DecoModule extends XposedModule {

    private static final String LAUNCHER_PKG = "com.android.launcher";

    /**
     * installed guards onSystemServerStarting and launcherInstalled guards onPackageLoaded, each
     * per module instance.
     */
    private volatile boolean installed;
    private volatile boolean launcherInstalled;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        XposedBridge.attach(this, DecoModule.class.getClassLoader());
        XposedBridge.log("module loaded: process=" + param.getProcessName()
                + " systemServer=" + param.isSystemServer()
                + " framework=" + getFrameworkName() + " " + getFrameworkVersion()
                + " api=" + getApiVersion());
    }

    @Override
    public void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        // Install the card-cover hooks only once per process so they never stack.
        if (launcherInstalled) return;
        if (!LAUNCHER_PKG.equals(param.getPackageName())) return;
        // The flag is set before installing, so an install that throws is logged once and not
        // retried.
        launcherInstalled = true;
        XposedBridge.log("launcher package loaded: " + param.getPackageName()
                + " first=" + param.isFirstPackage());
        try {
            // The package's default class loader is passed so the hook resolves classes from the
            // launcher being loaded.
            new CardCoverHook().install(param.getDefaultClassLoader());
            XposedBridge.log("CardCoverHook installed on launcher");
        } catch (Throwable t) {
            XposedBridge.log("CardCoverHook install failed: " + t);
        }
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        // Install the system_server hooks only once so they never stack.
        if (installed) return;
        installed = true;

        // Attached again here with system_server's class loader, before DecoHook is installed.
        XposedBridge.attach(this, param.getClassLoader());

        try {
            new DecoHook().install(param.getClassLoader());
            XposedBridge.log("DecoHook installed on system_server");
        } catch (Throwable t) {
            XposedBridge.log("DecoHook install failed: " + t);
        }
    }
}
