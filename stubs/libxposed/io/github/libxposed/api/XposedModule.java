// Stand-in for the modern Xposed API (io.github.libxposed:api), which no registry here serves:
// only the members floatdeco calls. The framework creates the module with its no-argument
// constructor, hands itself in through attachFramework, then calls the lifecycle methods.
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    private XposedInterface base;

    public final void attachFramework(XposedInterface framework) {
        base = framework;
    }

    @Override
    public HookBuilder hook(Executable member) {
        return base.hook(member);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        base.log(priority, tag, msg);
    }

    @Override
    public String getFrameworkName() {
        return base.getFrameworkName();
    }

    @Override
    public String getFrameworkVersion() {
        return base.getFrameworkVersion();
    }

    @Override
    public int getApiVersion() {
        return base.getApiVersion();
    }
}
