/*
 * Keeps the system-process copy of the deco configuration as key=value text and feeds it to
 * DecoHook. install must run first: it captures the hook and the system Context, restores the file
 * into the hook, and then registers the push receiver. A push goes through the receiver's
 * sender-uid check before onPushFromApp turns it into a map, writes it only when it differs from
 * sPersisted, and applies it. saveCurrent writes the hook's own map back under the same compare
 * rule. sPersisted is the shared last-written snapshot that both paths compare against and update,
 * and storeFile picks the directory again on every read and write.
 */
package io.github.cynetor.floatdeco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Deco 配置的持久化（系统进程侧）。
 *
 * <p>配置以 key=value 文本落盘，优先写入 /data/system，不可写时回落到系统 Context 的 files 目录。</p>
 *
 * <p>流程：注册动态广播，app 推送全量配置；收到后与已落盘内容比较，不同才写盘，并立即应用。
 * 下次启动直接读文件恢复。</p>
 */
final class DecoStore {

    private static final String TAG = "[自由小窗OS-config]";

    /** 配置落盘文件名（每行 key=value）。 */
    private static final String STORE_NAME = "floatdeco_settings.txt";

    /** 首选的落盘目录。 */
    private static final String STORE_DIR = "/data/system";

    /** app → 系统进程 广播 action（全量配置推送）。 */
    static final String ACTION_PUSH = "io.github.cynetor.floatdeco.SETTINGS_PUSHED";

    /**
     * Set only by install; apply and saveCurrent copy it into a local and do nothing while it is
     * null.
     */
    private static volatile DecoHook sHook;
    /** 系统 Context：用于注册广播 + 校验推送方 uid == 包 uid（防伪指令）。 */
    private static volatile Context sContext;
    /** 最近一次已落盘内容，用于跳过重复写。 */
    private static volatile java.util.Map<String, String> sPersisted;
    /** 是否已执行过 install，避免重复恢复与重复注册。 */
    private static volatile boolean sInstalled;

    private DecoStore() {}

    /** 恢复持久化配置 + 注册推送广播。 */
    static void install(DecoHook hook, ClassLoader cl) {
        // install runs once: a later call, even with another hook or class loader, returns without
        // replacing sHook or registering a second receiver.
        if (sInstalled) return;
        sInstalled = true;
        sHook = hook;
        // The Context is captured before restore and registerReceiver because storeFile needs it
        // for the fallback directory and registerReceiver gives up without it.
        sContext = systemContext(cl);
        restore();
        registerReceiver();
    }

    /** 从持久化文件读取并立即应用。 */
    private static void restore() {
        java.util.Map<String, String> map = readFile();
        // An empty map covers a missing file, a read error or a file with no valid lines.
        // sPersisted then stays null, so the first push never compares equal and is always
        // written.
        if (map.isEmpty()) {
            log("no stored config, wait for app push");
            return;
        }
        sPersisted = map;
        apply(map);
        log("restored " + map.size() + " keys");
    }

    private static void apply(java.util.Map<String, String> map) {
        DecoHook h = sHook;
        if (h == null) return;
        try {
            h.applyConfigFromStore(map);
        } catch (Throwable t) {
            log("apply failed: " + t.getMessage());
        }
    }

    /**
     * 收到 app 推送的全量配置：与已持久化内容不同则落盘，并立即应用。
     * 相同内容跳过磁盘写。
     */
    static void onPushFromApp(Bundle extras) {
        if (extras == null) return;
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (String k : extras.keySet()) {
            Object v = extras.get(k);
            // Null values are dropped and every other value is stored as its String.valueOf text,
            // for example Integer 3 as "3" and Boolean true as "true". These strings are what
            // restore later hands back to the hook.
            if (v != null) map.put(k, String.valueOf(v));
        }
        if (map.isEmpty()) return;
        // Map.equals ignores entry order, and comparing against a null sPersisted yields false.
        boolean same = map.equals(sPersisted);
        if (!same) {
            persist(map);
            sPersisted = map;
        }
        // apply runs even when nothing was written, so every accepted push reaches the hook.
        apply(map);
        log("pushed " + map.size() + " keys, written=" + !same);
    }

    /** 把当前内部配置写回数据文件（内容不同才写）。 */
    static void saveCurrent() {
        DecoHook h = sHook;
        if (h == null) return;
        try {
            // The map comes from the hook's current state. A null or empty map saves nothing, and
            // a map equal to sPersisted skips the disk.
            java.util.Map<String, String> map = h.configToMap();
            if (map == null || map.isEmpty()) return;
            if (map.equals(sPersisted)) return;
            persist(map);
            sPersisted = map;
            log("saved current " + map.size() + " keys");
        } catch (Throwable t) {
            log("saveCurrent failed: " + t.getMessage());
        }
    }

    // ───────── 持久化存储 ─────────

    /** 先写临时文件再 rename；rename 失败时改为复制内容并删除临时文件。 */
    private static void persist(java.util.Map<String, String> map) {
        File dst = storeFile();
        // The temp file sits in the same directory as the destination, so the rename stays within
        // one directory.
        File tmp = new File(dst.getParentFile(), STORE_NAME + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<String, String> e : map.entrySet()) {
                // One key=value line per entry, encoded as UTF-8, which is the format readFile
                // parses.
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (Throwable t) {
            log("persist failed: " + t.getMessage());
            return;
        }
        // When renameTo succeeds, dst is replaced by the complete new file. When it returns false,
        // the temp contents are copied over dst in 4096-byte chunks and the temp file is deleted
        // either way.
        if (!tmp.renameTo(dst)) {
            try (FileInputStream in = new FileInputStream(tmp);
                 FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (Throwable t) {
                log("persist copy failed: " + t.getMessage());
            }
            tmp.delete();
        }
    }

    /** 读取持久化文件；不存在返回空 map。 */
    private static java.util.Map<String, String> readFile() {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        File f = storeFile();
        // A missing file yields an empty map, which restore reports as no stored config.
        if (!f.exists()) return map;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                int idx = line.indexOf('=');
                // idx <= 0 skips lines without '=' and lines with an empty key. Only the first '='
                // splits, so "a=b=c" gives key "a" and value "b=c".
                if (idx <= 0) continue;
                map.put(line.substring(0, idx), line.substring(idx + 1));
            }
        } catch (Throwable t) {
            log("read failed: " + t.getMessage());
        }
        return map;
    }

    /** 配置落盘文件：优先 /data/system；不可写时回落到 Context 的 files 目录。 */
    private static File storeFile() {
        File dir = new File(STORE_DIR);
        // Writability is checked on every call. /data/system is kept when it is writable or when
        // no Context or files directory is available.
        if (!dir.canWrite()) {
            Context c = sContext;
            if (c != null) {
                File filesDir = c.getFilesDir();
                if (filesDir != null) return new File(filesDir, STORE_NAME);
            }
        }
        return new File(dir, STORE_NAME);
    }

    // ───────── 广播通道 ─────────

    /**
     * 注册动态广播（RECEIVER_EXPORTED，靠 uid 校验防伪）。
     * 注册失败时每 2s 重试一次，最多 40 次。
     */
    private static final long REGISTER_RETRY_DELAY_MS = 2000;
    /**
     * With a 2000 ms delay and 40 retries, registration keeps trying for about 80 s after the
     * first failure.
     */
    private static final int MAX_REGISTER_ATTEMPTS = 40;

    private static void registerReceiver() {
        registerReceiver(0);
    }

    /**
     * install calls this with attempt 0. A failure at attempt n schedules n+1 while n < 40, so at
     * most 41 registrations are tried.
     */
    private static void registerReceiver(final int attempt) {
        Context c = sContext;
        if (c == null) {
            log("system context unavailable, push channel disabled");
            return;
        }
        try {
            IntentFilter filter = new IntentFilter(ACTION_PUSH);
            c.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (intent == null || !ACTION_PUSH.equals(intent.getAction())) return;
                    // 只接受来自受信 uid 的推送
                    int fromUid = sentFromUid(this);
                    if (!trusted(fromUid)) {
                        log("rejected foreign push from uid=" + fromUid);
                        return;
                    }
                    // Only the extras Bundle is used; intent data and other fields are ignored.
                    onPushFromApp(intent.getExtras());
                }
            }, filter, Context.RECEIVER_EXPORTED);
            log("push channel ready (attempt " + attempt + ")");
        } catch (Throwable t) {
            log("register receiver failed (attempt " + attempt + "): " + t.getMessage());
            if (attempt < MAX_REGISTER_ATTEMPTS) {
                scheduleRetry(attempt + 1);
            }
        }
    }

    /** 排一次延迟重试：主线程 Handler 到点再调 registerReceiver(attempt)。 */
    private static void scheduleRetry(final int nextAttempt) {
        try {
            // The Handler is bound to the main looper, so a retry runs on the main thread whatever
            // thread scheduled it.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerReceiver(nextAttempt);
                }
            }, REGISTER_RETRY_DELAY_MS);
        } catch (Throwable t) {
            log("schedule retry failed: " + t.getMessage());
        }
    }

    private static int sentFromUid(BroadcastReceiver r) {
        if (r == null) return -1;
        try {
            // getSentFromUid is called reflectively. Any failure or non-Integer result gives -1,
            // which trusted rejects.
            Object v = XposedHelpers.callMethod(r, "getSentFromUid");
            if (v instanceof Integer) return (Integer) v;
        } catch (Throwable ignore) {}
        return -1;
    }

    /** 仅接受 system 或与本模块包 uid 一致的广播（防第三方伪造配置）。 */
    private static boolean trusted(int fromUid) {
        // The system uid is accepted before anything else. Any other sender must match the uid of
        // package ModulePrefs.PKG, which is looked up on every push, and a failed lookup rejects
        // the push.
        if (fromUid == Process.SYSTEM_UID) return true;          // system 本身
        if (fromUid < 0) return false;             // 拿不到 uid 一律拒绝
        Context c = sContext;
        if (c == null) return false;
        try {
            ApplicationInfo ai = c.getPackageManager()
                    .getApplicationInfo(ModulePrefs.PKG, 0);
            return ai.uid == fromUid;
        } catch (Throwable ignore) {
            return false;
        }
    }

    // ───────── 反射获取 system 侧 Context ─────────

    private static Context systemContext(ClassLoader cl) {
        try {
            // ActivityThread is reached through the given class loader. A null thread or a
            // non-Context result returns null, which disables both the files-dir fallback and the
            // push channel.
            Class<?> at = XposedHelpers.findClass("android.app.ActivityThread", cl);
            Object thread = XposedHelpers.callStaticMethod(at, "currentActivityThread");
            if (thread == null) return null;
            Object ctx = XposedHelpers.callMethod(thread, "getSystemContext");
            return (ctx instanceof Context) ? (Context) ctx : null;
        } catch (Throwable t) {
            log("systemContext failed: " + t.getMessage());
            return null;
        }
    }

    private static void log(String msg) {
        // Every message carries the TAG prefix so this store's lines can be filtered in the Xposed
        // log.
        XposedBridge.log(TAG + " " + msg);
    }
}
