package io.github.cynetor.floatdeco;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Custom app covers. The module stores one downscaled JPEG per app in its private files dir
// (app_cover/<pkg>.jpg). Other processes fetch the bytes through ConfigProvider's openFile and
// keep up to three decoded bitmaps in memory (LRU).

public final class CustomCovers {
    static final String PATH_CUSTOM = "custom";
    static final String PATH_COVER = "custom_cover"; // /custom_cover/<pkg> → JPEG bytes
    public static final Uri LIST_URI =
            Uri.parse("content://" + ConfigProvider.AUTHORITY + "/" + PATH_CUSTOM);

    private static final String DIR = "app_cover";
    private static final int MAX_WIDTH = 800;
    private static final int JPEG_QUALITY = 88;
    private static final int MAX_BITMAPS = 3;

    // Per-pkg version token from the provider list — drives diffing.
    private static final Map<String, Long> sVersions = new HashMap<>();
    /**
     * Access order (third argument true) makes get() move an entry to the tail. Once a fourth
     * bitmap is put, the least recently used one is dropped, so at most MAX_BITMAPS stay.
     */
    private static final LinkedHashMap<String, Bitmap> sBitmaps =
            new LinkedHashMap<String, Bitmap>(4, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > MAX_BITMAPS;
                }
            };
    /**
     * Read without LOCK so bitmapFor can return null cheaply when nothing is loaded.
     */
    private static volatile boolean sAny;
    // Listed packages whose evicted bitmap a card asked for; the next sync decodes them again.
    private static final Set<String> sMissed = new HashSet<>();
    private static final Object LOCK = new Object();

    // Provider URI that serves the saved cover file of a package.
    public static Uri coverUri(String pkg) {
        // pkg is inserted unencoded; openFile reads only the second path segment.
        return Uri.parse("content://" + ConfigProvider.AUTHORITY + "/" + PATH_COVER + "/" + pkg);
    }

    private CustomCovers() {}

    // ---- module-side file ops ----

    public static File dirOf(Context ctx) {
        return new File(ctx.getFilesDir(), DIR);
    }

    public static File fileOf(Context ctx, String pkg) {
        return new File(dirOf(ctx), sanitize(pkg) + ".jpg");
    }

    public static boolean has(Context ctx, String pkg) {
        return pkg != null && fileOf(ctx, pkg).isFile();
    }

    // Every saved cover: pkg → version token (file size xor last-modified). ConfigProvider
    // reports this on the /custom URI; sync() diffs it against the decoded cache.
    public static Map<String, Long> listLocal(Context ctx) {
        Map<String, Long> out = new LinkedHashMap<>();
        File[] files = dirOf(ctx).listFiles();
        if (files == null) return out;
        for (File f : files) {
            String n = f.getName();
            // "com.foo.jpg" becomes key "com.foo" (the 4 strips ".jpg"). Leftover .tmp files are
            // skipped. The token changes when a rewrite changes the size or mtime.
            if (n.endsWith(".jpg")) out.put(n.substring(0, n.length() - 4),
                    f.length() ^ f.lastModified());
        }
        return out;
    }

    public static void delete(Context ctx, String pkg) {
        if (pkg == null) return;
        try { fileOf(ctx, pkg).delete(); } catch (Throwable ignored) {}
    }

    // Downscales the picked image and writes it as <pkg>.jpg.
    // BitmapFactory ignores the EXIF Orientation tag, so the rotation is read separately from
    // the content URI and applied before scaling.
    public static boolean saveFromUri(Context ctx, String pkg, Uri src) {
        if (ctx == null || pkg == null || src == null) return false;
        InputStream in = null;
        List<Bitmap> made = new ArrayList<>();
        try {
            // The bounds-only pass allocates no pixels. The stream is consumed, so it is reopened
            // for the real decode.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = ctx.getContentResolver().openInputStream(src);
            BitmapFactory.decodeStream(in, null, bounds);
            closeQuietly(in); in = null;
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;

            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= MAX_WIDTH) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = ctx.getContentResolver().openInputStream(src);
            Bitmap decoded = BitmapFactory.decodeStream(in, null, opts);
            closeQuietly(in); in = null;
            if (decoded == null) return false;
            made.add(decoded);
            Bitmap current = decoded;

            // Rotation comes before the width check, so MAX_WIDTH bounds the upright width. 90 and
            // 270 swap width and height.
            int rot = exifRotation(ctx, src);
            if (rot != 0) {
                Matrix m = new Matrix();
                m.postRotate(rot);
                Bitmap upright = Bitmap.createBitmap(current, 0, 0,
                        current.getWidth(), current.getHeight(), m, true);
                made.add(upright);
                current = upright;
            }
            if (current.getWidth() > MAX_WIDTH) {
                // Keeps the aspect ratio: 1000x750 becomes 800x600. max(1, ...) stops a very wide
                // image rounding to zero height.
                int h = Math.max(1, Math.round(current.getHeight()
                        * ((float) MAX_WIDTH / current.getWidth())));
                Bitmap scaled = Bitmap.createScaledBitmap(current, MAX_WIDTH, h, true);
                made.add(scaled);
                current = scaled;
            }

            File d = dirOf(ctx);
            if (!d.exists() && !d.mkdirs()) return false;
            // Written to a .tmp and then renamed, so a reader never sees a partly written .jpg,
            // and listLocal ignores the .tmp.
            File tmp = new File(d, sanitize(pkg) + ".tmp");
            boolean ok;
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                ok = current.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                out.flush();
            } finally { out.close(); }
            if (!ok) { tmp.delete(); return false; }
            File dst = fileOf(ctx, pkg);
            if (!tmp.renameTo(dst)) {
                // Rename may fail while the target exists; remove it and retry.
                dst.delete();
                if (!tmp.renameTo(dst)) { tmp.delete(); return false; }
            }
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            closeQuietly(in);
            // Every intermediate and the final bitmap are recycled, since the file is the only
            // output. The isRecycled check avoids recycling twice if createBitmap handed back the
            // same instance.
            for (Bitmap b : made) if (!b.isRecycled()) b.recycle();
        }
    }

    // EXIF rotation in DEGREES (0/90/180/270) the stored pixels need to display upright, read
    // from the content URI. 0 for no tag, an unsupported format, or any error.
    private static int exifRotation(Context ctx, Uri src) {
        InputStream in = null;
        try {
            in = ctx.getContentResolver().openInputStream(src);
            if (in == null) return 0;
            int o = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transposed orientations map to 0; only pure rotations are applied.
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Throwable t) {
            return 0;
        } finally {
            closeQuietly(in);
        }
    }

    // ---- consumer-side bitmap cache ----

    public static boolean hasAny() { return sAny; }

    // Cached bitmap for a package, or null.
    public static Bitmap bitmapFor(String pkg) {
        if (!sAny || pkg == null) return null;
        synchronized (LOCK) {
            Bitmap b = sBitmaps.get(pkg);
            if (b != null && !b.isRecycled()) return b;
            if (sVersions.containsKey(pkg)) sMissed.add(pkg);
            return null;
        }
    }

    // Reconciles decoded bitmaps with the provider's current cover list. remote: pkg → version
    // token. Reads provider + decodes OUTSIDE the lock — no binder/IO work while holding it.
    // Returns true if the bitmap map changed.
    public static boolean sync(Context ctx) {
        if (ctx == null) return false;
        Map<String, Long> remote = queryList(ctx);
        if (remote == null) return false; // provider unavailable — keep current cache
        boolean changed = false;
        List<String> toLoad = new ArrayList<>();
        synchronized (LOCK) {
            // Packages no longer listed lose both their version and their bitmap. Then each new or
            // changed token is queued for decoding.
            Iterator<Map.Entry<String, Long>> it = sVersions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> e = it.next();
                if (!remote.containsKey(e.getKey())) {
                    it.remove();
                    sBitmaps.remove(e.getKey());
                    changed = true;
                }
            }
            for (Map.Entry<String, Long> e : remote.entrySet()) {
                Long cur = sVersions.get(e.getKey());
                // A package whose token is unchanged is skipped, unless a card asked for its
                // bitmap after it was evicted from the LRU.
                if (cur == null || !cur.equals(e.getValue()) || sMissed.contains(e.getKey())) {
                    toLoad.add(e.getKey());
                }
            }
            sMissed.clear();
        }
        for (String pkg : toLoad) {
            Bitmap b = decode(ctx, pkg);
            // A failed decode records no version, so the next sync retries that package.
            if (b == null) continue;
            Long ver = remote.get(pkg);
            synchronized (LOCK) {
                sBitmaps.put(pkg, b);
                if (ver != null) sVersions.put(pkg, ver);
                sAny = !sBitmaps.isEmpty();
                changed = true;
            }
        }
        // Stays true while any version is recorded, even if every bitmap was evicted.
        synchronized (LOCK) { sAny = !sBitmaps.isEmpty() || !sVersions.isEmpty(); }
        return changed;
    }

    private static Map<String, Long> queryList(Context ctx) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(LIST_URI, null, null, null, null);
            if (c == null) return null;
            Map<String, Long> out = new LinkedHashMap<>();
            while (c.moveToNext()) out.put(c.getString(0), c.getLong(1));
            return out;
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    private static Bitmap decode(Context ctx, String pkg) {
        InputStream in = null;
        try {
            in = ctx.getContentResolver().openInputStream(coverUri(pkg));
            if (in == null) return null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (Throwable t) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static String sanitize(String pkg) {
        // Null becomes "". For example, "com.a/b" becomes "com.a_b".
        if (pkg == null) return "";
        StringBuilder sb = new StringBuilder(pkg.length());
        for (int i = 0; i < pkg.length(); i++) {
            char ch = pkg.charAt(i);
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '.' || ch == '_' || ch == '-';
            sb.append(ok ? ch : '_');
        }
        return sb.toString();
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) return;
        try { in.close(); } catch (Throwable ignore) {}
    }
}
