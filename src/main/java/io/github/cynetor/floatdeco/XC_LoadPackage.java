/*
 * Provides a read-only holder for the package name, class loader, process name and
 * first-application flag of a loaded package, under the nested type name that Xposed-style callers
 * expect.
 */
package io.github.cynetor.floatdeco;

/**
 * 兼容 Xposed 接口的最小 LoadPackageParam 容器。
 */
public final class XC_LoadPackage {
    private XC_LoadPackage() {
    }

    public static final class LoadPackageParam {
        public final String packageName;
        public final ClassLoader classLoader;
        public final String processName;
        public final boolean isFirstApplication;

        public LoadPackageParam(String packageName, ClassLoader classLoader, String processName,
                                boolean isFirstApplication) {
            this.packageName = packageName;
            this.classLoader = classLoader;
            this.processName = processName;
            this.isFirstApplication = isFirstApplication;
        }
    }
}
