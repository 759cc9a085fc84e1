// Stand-in for the Xposed framework that loads the module (a host program these machines lack).
// It loads the module the way the framework does (META-INF/xposed/java_init.list and scope.list,
// the module's own class loader), keeps each hooked member's interceptors, and runs them when the
// host calls that member through call(...): interceptors in order, then the real member.
// Nothing on a plain JVM intercepts a call by itself, so host stand-ins and tests call hooked
// members through it. The module log goes to standard output and to logs().
package framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HostFramework implements XposedInterface {

    public static final String LAUNCHER = "com.android.launcher";

    /** The framework of the running test, through which host stand-ins call their own hooked members. */
    private static volatile HostFramework current;

    private final Map<Executable, List<Hooker>> hooks = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private XposedModule module;

    // ───── the framework's start ─────

    /** Loads the module named in java_init.list and calls onModuleLoaded, as the framework does. */
    public XposedModule loadModule() throws Exception {
        String name = readList("META-INF/xposed/java_init.list").get(0);
        ClassLoader moduleLoader = new ModuleClassLoader(
                name.substring(0, name.lastIndexOf('.')), HostFramework.class.getClassLoader());
        current = this;
        module = (XposedModule) moduleLoader.loadClass(name).getDeclaredConstructor().newInstance();
        module.attachFramework(this);
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
            public String getProcessName() { return "system_server"; }
            public boolean isSystemServer() { return true; }
        });
        return module;
    }

    /** Calls the module's lifecycle for each entry of scope.list. */
    public void startScope() throws Exception {
        for (String scope : readList("META-INF/xposed/scope.list")) {
            if ("system".equals(scope) || "android".equals(scope)) startSystemServer();
            else startPackage(scope);
        }
    }

    public void startSystemServer() {
        giveSystemDataDir();
        final ClassLoader hostLoader = HostFramework.class.getClassLoader();
        module.onSystemServerStarting(() -> hostLoader);
    }

    public void startPackage(final String pkg) {
        module.onPackageLoaded(new XposedModuleInterface.PackageLoadedParam() {
            public String getPackageName() { return pkg; }
            public boolean isFirstPackage() { return true; }
            public ClassLoader getDefaultClassLoader() { return HostFramework.class.getClassLoader(); }
        });
    }

    /** A class of the module, as its own class loader holds it. */
    public Class<?> moduleClass(String simpleName) throws ClassNotFoundException {
        String pkg = module.getClass().getPackage().getName();
        return module.getClass().getClassLoader().loadClass(pkg + "." + simpleName);
    }

    private static List<String> readList(String resource) throws IOException {
        List<String> out = new ArrayList<>();
        try (InputStream in = HostFramework.class.getClassLoader().getResourceAsStream(resource)) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.trim().isEmpty()) out.add(line.trim());
            }
        }
        return out;
    }

    /** Loads the module's package itself, as the framework gives a module its own class loader. */
    private static final class ModuleClassLoader extends ClassLoader {
        private final String prefix;

        ModuleClassLoader(String pkg, ClassLoader parent) {
            super(parent);
            prefix = pkg + ".";
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(prefix)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }

    // ───── system_server's host facts ─────

    /** system_server's own context has a data directory; Robolectric's system context lacks one. */
    public static File giveSystemDataDir() {
        Context sys = ActivityThread.currentActivityThread().getSystemContext();
        Object loadedApk = ReflectionHelpers.getField(sys, "mPackageInfo");
        File dir = ReflectionHelpers.getField(loadedApk, "mDataDirFile");
        if (dir == null) {
            dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("system_data").toFile();
            ReflectionHelpers.setField(loadedApk, "mDataDirFile", dir);
            ReflectionHelpers.setField(loadedApk, "mCredentialProtectedDataDirFile", dir);
            ReflectionHelpers.setField(loadedApk, "mDeviceProtectedDataDirFile", dir);
            ReflectionHelpers.setField(loadedApk, "mDataDir", dir.getPath());
        }
        return dir;
    }

    /**
     * Delivers a broadcast to the receivers registered for it, as Android's delivery does: the
     * receiver gets the sender's uid and package only when the sender shared its identity
     * (BroadcastOptions), else Process.INVALID_UID and null. Robolectric's own delivery gives -1.
     */
    public static void deliverBroadcast(Intent intent, int senderUid, String senderPackage) {
        Context sys = ActivityThread.currentActivityThread().getSystemContext();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Bundle options = app.getBroadcastOptions(intent);
        boolean shared = options != null && BroadcastOptions.fromBundle(options).isShareIdentityEnabled();
        for (BroadcastReceiver r : app.getReceiversForIntent(intent)) {
            r.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 1, false, false,
                    false, (IBinder) null, 0, 0, shared ? senderUid : Process.INVALID_UID,
                    shared ? senderPackage : null));
            r.onReceive(sys, intent);
        }
    }

    // ───── XposedInterface ─────

    @Override
    public HookBuilder hook(final Executable member) {
        // PROTECTIVE is the only mode the API stand-in has, so every interceptor runs protected.
        return new HookBuilder() {
            public HookBuilder setExceptionMode(ExceptionMode m) {
                return this;
            }

            public void intercept(Hooker hooker) {
                hooks.computeIfAbsent(member, k -> new ArrayList<>()).add(hooker);
            }
        };
    }

    @Override
    public void log(int priority, String tag, String msg) {
        String line = tag + " " + msg;
        synchronized (logs) {
            logs.add(line);
        }
        System.out.println(line);
    }

    public List<String> logs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    @Override
    public String getFrameworkName() {
        return "host-stand-in";
    }

    @Override
    public String getFrameworkVersion() {
        return "1.0";
    }

    @Override
    public int getApiVersion() {
        return 100;
    }

    public int hookCount(Executable member) {
        List<Hooker> list = hooks.get(member);
        return list == null ? 0 : list.size();
    }

    // ───── calling hooked members ─────

    /** A host class calling one of its own members, as hooked as the framework has made it. */
    public static Object invoke(Object thiz, String name, Object... args) {
        try {
            return current.callMethod(thiz, name, args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** Calls the method of that name and argument count, through its interceptors. */
    public Object callMethod(Object thiz, String name, Object... args) throws Throwable {
        for (Class<?> c = thiz.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return call(thiz, m, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object call(Object thiz, Executable member, Object... args) throws Throwable {
        List<Hooker> list = hooks.get(member);
        return new HostChain(thiz, member, list == null ? new ArrayList<>() : new ArrayList<>(list), 0, args)
                .proceed(args);
    }

    private static Object invokeOriginal(Object thiz, Executable member, Object[] args) throws Throwable {
        try {
            member.setAccessible(true);
            if (member instanceof Method) return ((Method) member).invoke(thiz, args);
            return ((Constructor<?>) member).newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private final class HostChain implements Chain {
        private final Object thiz;
        private final Executable member;
        private final List<Hooker> list;
        private final int index;
        private final Object[] args;

        HostChain(Object thiz, Executable member, List<Hooker> list, int index, Object[] args) {
            this.thiz = thiz;
            this.member = member;
            this.list = list;
            this.index = index;
            this.args = args;
        }

        public Object getThisObject() { return thiz; }

        public Executable getExecutable() { return member; }

        public List<Object> getArgs() { return Arrays.asList(args); }

        /** Set once this link has run: what it returned or threw. */
        private boolean done;
        private Object result;
        private Throwable thrown;

        public Object proceed(Object[] newArgs) throws Throwable {
            try {
                result = proceedInner(newArgs);
                return result;
            } catch (Throwable t) {
                thrown = t;
                throw t;
            } finally {
                done = true;
            }
        }

        private Object proceedInner(Object[] newArgs) throws Throwable {
            if (index >= list.size()) return invokeOriginal(thiz, member, newArgs);
            HostChain next = new HostChain(thiz, member, list, index + 1, newArgs);
            try {
                return list.get(index).intercept(next);
            } catch (Throwable t) {
                // PROTECTIVE: an interceptor's own exception is logged and the call goes on as if
                // unhooked; what the rest of the chain threw reaches the caller.
                if (t == next.thrown) throw t;
                log(android.util.Log.ERROR, "[host]", "interceptor threw: " + t);
                if (!next.done) return next.proceed(newArgs);
                if (next.thrown != null) throw next.thrown;
                return next.result;
            }
        }
    }
}
