// Stand-in for the modern Xposed API (io.github.libxposed:api), which no registry here serves:
// only the members floatdeco calls. The framework that loads the module implements it.
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** What the framework does with an exception thrown by an interceptor. */
    enum ExceptionMode {
        /** Exceptions are logged and the hooked member runs as if unhooked. */
        PROTECTIVE
    }

    /** One call of a hooked member, as an interceptor sees it. */
    interface Chain {
        Object getThisObject();

        Executable getExecutable();

        List<Object> getArgs();

        /** Runs the rest of the chain, and at its end the original member, with these arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    HookBuilder hook(Executable member);

    void log(int priority, String tag, String msg);

    String getFrameworkName();

    String getFrameworkVersion();

    int getApiVersion();
}
