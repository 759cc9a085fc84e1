/*
 * Shows the installed apps in a list that can be filtered by the system flag, by whether a custom
 * cover is stored and by a search string, and lets the user pick an image for any app. A
 * background thread enumerates the apps and hands them to the UI thread, which fills all, sorts
 * it, marks entries from CustomCovers.listLocal and rebuilds shown, the only list the adapter and
 * row clicks read. Every filter, sort or cover change ends in applyFilter, which rebuilds shown
 * and the empty-state text. Picking an image records the package in pendingPkg, and the result is
 * saved on another thread before the flags are reloaded. A three-way display-mode selector writes
 * to the module preferences and pushes settings.
 */
package io.github.cynetor.floatdeco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 分应用定制：列出已安装应用，支持搜索/过滤，为任意应用挑选自己的壁纸。
 */
public class AppCustomizeActivity extends Activity {

    /**
     * Request code that onActivityResult matches; both the GET_CONTENT intent and its ACTION_PICK
     * fallback are started with it.
     */
    private static final int REQ_PICK = 1001;
    /**
     * Activity-local preferences file holding the list options and the theme mode, separate from
     * the ModulePrefs file that stores the display mode.
     */
    private static final String UI_PREFS = "floatdeco_ui";
    private static final String KEY_SHOW_SYSTEM = "app_list_show_system";
    private static final String KEY_SORT_MODE = "app_list_sort";
    private static final String KEY_THEME_MODE = "theme_mode";

    /**
     * Stored as ints under KEY_SORT_MODE; any stored value other than SORT_TIME or SORT_PKG
     * behaves like SORT_NAME in both sortAll and sortLabel.
     */
    private static final int SORT_NAME = 0;
    private static final int SORT_TIME = 1;
    private static final int SORT_PKG = 2;

    /**
     * all holds every enumerated app in sorted order and is replaced only on the UI thread; shown
     * is the filtered subset the adapter indexes, so applyFilter must run after all or any entry
     * flag changes.
     */
    private final List<AppEntry> all = new ArrayList<>();
    private final List<AppEntry> shown = new ArrayList<>();
    /**
     * Package names that currently have a local custom cover, rebuilt from scratch by
     * reloadCustomFlags.
     */
    private final Set<String> customPkgs = new HashSet<>();
    private AppAdapter adapter;
    private EditText search;
    private TextView empty;
    private TextView filterAll;
    private TextView filterCustom;
    private PopupWindow sortPopup;
    private PopupWindow menuPopup;
    private boolean showSystem;
    /**
     * Set on the UI thread once enumeration finishes; it gates reloadCustomFlags in onResume and
     * selects the loading text in applyFilter.
     */
    private volatile boolean loaded;
    private boolean light;
    private int sortMode = SORT_NAME;

    private TextView optCover;
    private TextView optSplash;
    private TextView optOfficial;
    /**
     * Last display mode applied to the selector; writeDisplayMode compares against it to skip
     * rewriting an option that is already selected.
     */
    private int mode;

    /**
     * Package whose picker result is awaited; it is not saved in the instance state, so after the
     * activity is recreated it is null and the result is ignored.
     */
    private String pendingPkg;

    @Override
    protected void attachBaseContext(Context base) {
        // The LocaleHelper-wrapped context becomes this activity's base, so its getString and
        // getResources calls resolve through it.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 夜/日间模式：按偏好选择主题。注意 setTheme 必须在 setContentView/findViewById 之前。
        light = resolveLight();
        setTheme(light ? R.style.LightTheme : R.style.AppTheme);
        setContentView(R.layout.activity_app_customize);
        // Runs after setContentView so the status-bar icon colour follows the theme chosen above.
        applyStatusBar(light);

        View back = findViewById(R.id.btn_back);
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // 列表外观偏好（显示系统应用、排序方式）。
        SharedPreferences ui = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
        // Defaults: system apps hidden and sorting by name.
        showSystem = ui.getBoolean(KEY_SHOW_SYSTEM, false);
        sortMode = ui.getInt(KEY_SORT_MODE, SORT_NAME);
        // The overflow menu reads showSystem and sortMode when opened, so both are loaded first.
        setupOverflow();

        search = findViewById(R.id.et_search);
        filterAll = findViewById(R.id.tv_filter_all);
        filterCustom = findViewById(R.id.tv_filter_custom);
        empty = findViewById(R.id.tv_empty);

        // Each chip sets onlyCustom, restyles both chips and rebuilds the filtered list.
        if (filterAll != null) filterAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onlyCustom = false; refreshChips(); applyFilter(); }
        });
        if (filterCustom != null) filterCustom.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onlyCustom = true; refreshChips(); applyFilter(); }
        });
        if (search != null) search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { applyFilter(); }
        });

        ListView list = findViewById(R.id.list_apps);
        adapter = new AppAdapter();
        if (list != null) {
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // The position indexes shown, the same list the adapter draws; out-of-range
                    // positions are ignored.
                    if (pos < 0 || pos >= shown.size()) return;
                    pickImage(shown.get(pos).pkg);
                }
            });
        }
        // onlyCustom starts false, so the "all" chip is styled active.
        refreshChips();

        // 单一显示模式（封面图 / 启动屏 / 开屏动画，三选一）。
        setupDisplayMode();
        // Enumeration starts only after the adapter and views exist, because its UI-thread
        // callback sorts, reloads flags and refreshes them.
        loadApps();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads stored covers on each return once loading is done; before that the load
        // callback itself calls reloadCustomFlags.
        if (loaded) reloadCustomFlags();
        // optCover is null only when setupDisplayMode found no such view; otherwise the selector
        // is re-synced with the stored mode on every resume.
        if (optCover != null) applyDisplayMode(SettingsActivity.readDisplayMode(ModulePrefs.get(this)));
    }

    private void setupOverflow() {
        View more = findViewById(R.id.btn_more);
        if (more == null) return;
        more.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showOverflow(v); }
        });
    }

    private void showOverflow(View anchor) {
        // Closes any open overflow or sort popup first, so at most one overflow menu is open at a
        // time.
        dismissMenus();
        View content = LayoutInflater.from(this).inflate(R.layout.popup_app_menu, null, false);
        final CheckBox cb = content.findViewById(R.id.cb_show_system);
        if (cb != null) cb.setChecked(showSystem);
        View rowShow = content.findViewById(R.id.row_show_system);
        if (rowShow != null) rowShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is persisted immediately and only the filter is rerun; all already
                // contains the system apps, so no re-sort is needed.
                showSystem = !showSystem;
                if (cb != null) cb.setChecked(showSystem);
                uiPrefs().edit().putBoolean(KEY_SHOW_SYSTEM, showSystem).apply();
                applyFilter();
            }
        });

        final TextView sortValue = content.findViewById(R.id.tv_sort_value);
        if (sortValue != null) sortValue.setText(sortLabel());
        View rowSort = content.findViewById(R.id.row_sort);
        if (rowSort != null) rowSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing sortValue lets the submenu update this menu's label after a choice.
                showSortMenu(v, sortValue);
            }
        });

        // The fourth argument makes the popup focusable; with the transparent background and
        // outside touch enabled, a tap outside dismisses it, and the dismiss listener then clears
        // menuPopup so dismissMenus won't act on a closed popup.
        PopupWindow pop = new PopupWindow(content, dp(212), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setOutsideTouchable(true);
        pop.setElevation(dp(10));
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() { menuPopup = null; }
        });
        menuPopup = pop;
        // Dropped 6dp below the anchor and aligned to its end edge.
        pop.showAsDropDown(anchor, 0, dp(6), Gravity.END);
    }

    private void showSortMenu(View anchor, final TextView value) {
        // Tapping the sort row while the submenu is open closes it instead of opening a second
        // one.
        if (sortPopup != null) {
            sortPopup.dismiss();
            sortPopup = null;
            return;
        }
        View content = LayoutInflater.from(this).inflate(R.layout.popup_sort_menu, null, false);

        // Each option is styled against sortMode as it stands when the submenu opens.
        bindSortItem(content, R.id.sort_name, SORT_NAME, value);
        bindSortItem(content, R.id.sort_time, SORT_TIME, value);
        bindSortItem(content, R.id.sort_pkg, SORT_PKG, value);

        PopupWindow popup = new PopupWindow(content, dp(190), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(dp(10));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() { sortPopup = null; }
        });
        sortPopup = popup;
        popup.showAsDropDown(anchor, 0, dp(4), Gravity.END);
    }

    private void bindSortItem(View root, int id, final int sortOption, final TextView value) {
        TextView tv = root.findViewById(id);
        if (tv == null) return;
        boolean active = sortOption == sortMode;
        tv.setTextColor(active ? getColor(R.color.accent_1) : primaryTextColor());
        tv.getPaint().setFakeBoldText(active);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A choice persists the mode, re-sorts all, rebuilds shown, updates the overflow
                // label and then closes both popups.
                sortMode = sortOption;
                uiPrefs().edit().putInt(KEY_SORT_MODE, sortOption).apply();
                sortAll();
                applyFilter();
                if (value != null) value.setText(sortLabel());
                dismissMenus();
            }
        });
    }

    private String sortLabel() {
        if (sortMode == SORT_TIME) return getString(R.string.sort_value_time);
        if (sortMode == SORT_PKG) return getString(R.string.sort_value_pkg);
        return getString(R.string.sort_value_name);
    }

    private void dismissMenus() {
        if (sortPopup != null) {
            sortPopup.dismiss();
            sortPopup = null;
        }
        if (menuPopup != null) {
            menuPopup.dismiss();
            menuPopup = null;
        }
    }

    private SharedPreferences uiPrefs() {
        return getSharedPreferences(UI_PREFS, MODE_PRIVATE);
    }

    private int primaryTextColor() {
        return getColor(light ? R.color.light_text_primary : R.color.text_primary);
    }

    /**
     * Rounds to the nearest pixel; for example, 212dp at density 2.75 gives 583px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * false shows every entry that passes the other filters, true only those with a custom cover;
     * set by the chips and not persisted.
     */
    private boolean onlyCustom;

    /** 在后台线程枚举已安装应用，避免阻塞主线程。 */
    private void loadApps() {
        // The worker only reads PackageManager and builds local lists; all is touched solely
        // inside runOnUiThread, so the adapter never sees a half-built list.
        new Thread(new Runnable() {
            @Override public void run() {
                final List<AppEntry> result = new ArrayList<>();
                final Set<String> seen = new HashSet<>();
                try {
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installed = pm.getInstalledApplications(0);
                    for (ApplicationInfo ai : installed) {
                        if (ai == null || ai.packageName == null) continue;
                        // seen.add returns false for a package already met, so each package
                        // appears once and the package tie-break in sortAll never meets equal
                        // entries.
                        if (!seen.add(ai.packageName)) continue;
                        AppEntry e = new AppEntry();
                        e.pkg = ai.packageName;
                        e.label = String.valueOf(ai.loadLabel(pm));
                        // applyFilter hides entries with FLAG_SYSTEM unless showSystem is on.
                        e.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                        e.installTime = installTimeOf(pm, ai);
                        // A failed icon load leaves icon null and the entry is still listed; the
                        // adapter then clears the ImageView.
                        try {
                            e.icon = ai.loadIcon(pm);
                        } catch (Throwable ignored) {}
                        result.add(e);
                    }
                } catch (Throwable ignored) {}
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        all.clear();
                        all.addAll(result);
                        // loaded is set before reloadCustomFlags calls applyFilter, so the empty
                        // view shows the result or an empty message rather than the loading text.
                        loaded = true;
                        sortAll();
                        reloadCustomFlags();
                    }
                });
            }
        }, "floatdeco-applist").start();
    }

    /**
     * The package's first install time, or 0 when its PackageInfo can't be read. Under SORT_TIME
     * such entries tie with each other, fall to the end of the newest-first order, and are then
     * ordered by name.
     */
    private static long installTimeOf(PackageManager pm, ApplicationInfo ai) {
        try {
            return pm.getPackageInfo(ai.packageName, 0).firstInstallTime;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /** 按当前排序方式（名称 / 安装时间 / 包名）排序，相同时依次按名称、包名排序。 */
    private void sortAll() {
        // Labels are compared with a collator for the default locale, created anew on each sort.
        final Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(all, new Comparator<AppEntry>() {
            @Override public int compare(AppEntry a, AppEntry b) {
                if (sortMode == SORT_TIME) {
                    // Arguments are swapped to sort newest first: if a was installed at 200 and b
                    // at 100, Long.compare(100, 200) is -1, so a comes first.
                    int byTime = Long.compare(b.installTime, a.installTime);
                    if (byTime != 0) return byTime;
                } else if (sortMode == SORT_PKG) {
                    // Package names are compared by String.compareTo, plain UTF-16 code-unit order
                    // and not locale-aware.
                    int byPkg = a.pkg.compareTo(b.pkg);
                    if (byPkg != 0) return byPkg;
                }
                int byName = collator.compare(a.label, b.label);
                return byName != 0 ? byName : a.pkg.compareTo(b.pkg);
            }
        });
    }

    private void reloadCustomFlags() {
        // Cleared first so packages whose covers were deleted lose their flag; only the map's keys
        // are used.
        customPkgs.clear();
        for (Map.Entry<String, Long> e : CustomCovers.listLocal(this).entrySet()) {
            customPkgs.add(e.getKey());
        }
        // The flag is copied onto each entry so applyFilter and the adapter read it directly.
        for (AppEntry e : all) e.custom = customPkgs.contains(e.pkg);
        applyFilter();
    }

    private void applyFilter() {
        // The query is trimmed and lowercased with Locale.ROOT, and an empty query disables text
        // matching; for example, " Map " becomes "map", which matches the label "Maps" or any
        // package containing "map".
        String q = search == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (AppEntry e : all) {
            // An entry is kept only if it passes every test: system visibility, custom-only and
            // then the text match on label or package.
            if (!showSystem && e.system) continue;
            if (onlyCustom && !e.custom) continue;
            if (!q.isEmpty()
                    && !e.label.toLowerCase(Locale.ROOT).contains(q)
                    && !e.pkg.toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(e);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        if (empty != null) {
            // Until loading finishes, the loading text shows even though shown is empty;
            // afterwards an empty result picks its message by the most specific active filter,
            // custom-only first, then hidden system apps.
            if (!loaded) {
                empty.setVisibility(View.VISIBLE);
                empty.setText(R.string.ac_loading);
            } else if (shown.isEmpty()) {
                empty.setVisibility(View.VISIBLE);
                if (onlyCustom) empty.setText(R.string.ac_empty_custom);
                else if (!showSystem) empty.setText(R.string.ac_empty_user);
                else empty.setText(R.string.ac_empty_any);
            } else {
                empty.setVisibility(View.GONE);
            }
        }
    }

    private void refreshChips() {
        styleChip(filterAll, !onlyCustom);
        styleChip(filterCustom, onlyCustom);
    }

    private void styleChip(TextView tv, boolean active) {
        if (tv == null) return;
        if (active) {
            tv.setBackgroundResource(R.drawable.bg_theme_chip);
            tv.setTextColor(getColor(R.color.accent_1));
        } else {
            // Resource id 0 removes the chip background.
            tv.setBackgroundResource(0);
            tv.setTextColor(light ? getColor(R.color.light_text_secondary) : getColor(R.color.text_secondary));
        }
    }

    // ====== 单一显示模式（封面图 / 启动屏 / 开屏动画，三选一） ======

    private void setupDisplayMode() {
        optCover = findViewById(R.id.tv_opt_cover);
        optSplash = findViewById(R.id.tv_opt_splash);
        optOfficial = findViewById(R.id.tv_opt_official);
        // If any of the three views is missing, no listeners are attached; applyDisplayMode still
        // tolerates null views.
        if (optCover == null || optSplash == null || optOfficial == null) return;
        View.OnClickListener l = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int newMode;
                // The view id is mapped to a mode, and any id other than splash or official falls
                // back to MODE_COVER.
                if (v.getId() == R.id.tv_opt_splash) newMode = CardCoverHook.MODE_SPLASH;
                else if (v.getId() == R.id.tv_opt_official) newMode = CardCoverHook.MODE_OFFICIAL;
                else newMode = CardCoverHook.MODE_COVER;
                writeDisplayMode(newMode);
            }
        };
        optCover.setOnClickListener(l);
        optSplash.setOnClickListener(l);
        optOfficial.setOnClickListener(l);
        applyDisplayMode(SettingsActivity.readDisplayMode(ModulePrefs.get(this)));
    }

    /** 持久化新模式到模块偏好，再调用 pushSettings 同步设置。 */
    private void writeDisplayMode(int newMode) {
        // Re-selecting the current option writes nothing and skips pushSettings.
        if (newMode == mode) return;
        mode = newMode;
        SharedPreferences.Editor e = ModulePrefs.get(this).edit();
        e.putInt("card_display_mode", newMode);
        e.putBoolean("slide_up_icon_page", newMode == CardCoverHook.MODE_SPLASH); // 同步旧开关
        // commit writes synchronously, so the values are on disk before makePrefsReadable and
        // pushSettings run.
        e.commit();
        ModulePrefs.makePrefsReadable(this);
        SettingsActivity.pushSettings(this);
        applyDisplayMode(newMode);
    }

    private void applyDisplayMode(int m) {
        // Records the applied mode so writeDisplayMode's equality check compares against what the
        // selector shows.
        mode = m;
        styleOption(optCover, m == CardCoverHook.MODE_COVER);
        styleOption(optSplash, m == CardCoverHook.MODE_SPLASH);
        styleOption(optOfficial, m == CardCoverHook.MODE_OFFICIAL);
    }

    private void styleOption(TextView tv, boolean active) {
        if (tv == null) return;
        if (active) {
            tv.setBackgroundResource(R.drawable.bg_theme_chip);
            tv.setTextColor(getColor(R.color.accent_1));
        } else {
            tv.setBackgroundResource(0);
            tv.setTextColor(light ? getColor(R.color.light_text_secondary) : getColor(R.color.text_secondary));
        }
    }

    private void pickImage(String pkg) {
        // Stored before launching, because onActivityResult receives only the picked Uri and needs
        // this to know which app it belongs to.
        pendingPkg = pkg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // GET_CONTENT is tried first; if no activity handles it, startActivityForResult throws and
        // ACTION_PICK on the external images collection is tried instead.
        try {
            startActivityForResult(intent, REQ_PICK);
        } catch (Throwable e) {
            Intent fallback = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try {
                startActivityForResult(fallback, REQ_PICK);
            } catch (Throwable e2) {
                // With no picker available, the pending package is cleared so a later result
                // cannot be applied to it.
                pendingPkg = null;
                toast(getString(R.string.ac_no_picker));
            }
        }
    }

    @Override
    protected void onActivityResult(int req, int res, final Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_PICK) return;
        // The pending package is taken and cleared before any check, so a cancelled or empty
        // result leaves nothing behind for a later pick.
        final String pkg = pendingPkg;
        pendingPkg = null;
        if (res != RESULT_OK || data == null || data.getData() == null || pkg == null) return;
        toast(getString(R.string.ac_saving));
        final Uri uri = data.getData();
        // Copying from the Uri runs off the UI thread; the outcome toast and the flag reload
        // return to the UI thread, and the flags are reloaded on failure too.
        new Thread(new Runnable() {
            @Override public void run() {
                final boolean ok = CustomCovers.saveFromUri(AppCustomizeActivity.this, pkg, uri);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        toast(ok ? getString(R.string.ac_saved) : getString(R.string.ac_save_failed));
                        reloadCustomFlags();
                    }
                });
            }
        }, "floatdeco-save-cover").start();
    }

    private void clearCustom(String pkg) {
        // Deletion runs on the UI thread, and the reload then clears the entry's flag and
        // refreshes the list and empty state.
        CustomCovers.delete(this, pkg);
        toast(getString(R.string.ac_cleared));
        reloadCustomFlags();
    }

    private void toast(String s) {
        // Any exception while showing the toast is swallowed, so showing a message never
        // interrupts the calling flow.
        try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        // Both popups are dismissed while the activity's window still exists.
        dismissMenus();
        super.onDestroy();
    }

    /** 偏好"跟随系统"时按系统夜间模式决定，默认按日间。 */
    private boolean resolveLight() {
        try {
            SharedPreferences ui = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
            // With no stored value the theme follows the system; THEME_LIGHT and THEME_DARK
            // override it.
            int mode = ui.getInt(KEY_THEME_MODE, SettingsActivity.THEME_FOLLOW_SYSTEM);
            if (mode == SettingsActivity.THEME_LIGHT) return true;   // 强制日间
            if (mode == SettingsActivity.THEME_DARK) return false;  // 强制夜间
        } catch (Throwable ignored) {}
        // Reached when following the system or when reading preferences failed: the theme is light
        // unless night mode is YES, so an undefined night mode counts as light.
        return (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                != android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /** 日间模式下状态栏图标切深色，夜间切浅色。 */
    private void applyStatusBar(boolean lightTheme) {
        try {
            Window w = getWindow();
            View decor = w.getDecorView();
            // Starts from the current flags and changes only the light-status-bar bit, keeping the
            // rest.
            int flags = decor.getSystemUiVisibility();
            if (lightTheme) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        } catch (Throwable ignored) {}
    }

    // ====== 适配器 ======

    private final class AppAdapter extends BaseAdapter {
        /**
         * The adapter reads shown directly; item ids are plain positions, with no stable ids.
         */
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int position) { return shown.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are recycled, so every field below is reset because a reused row may still hold
            // another app's state.
            if (v == null) {
                v = LayoutInflater.from(AppCustomizeActivity.this)
                        .inflate(R.layout.item_app_custom, parent, false);
            }
            final AppEntry e = shown.get(position);

            ImageView icon = v.findViewById(R.id.iv_app_icon);
            if (icon != null) {
                // A null icon clears the image so a recycled row does not keep the previous app's
                // icon.
                if (e.icon != null) icon.setImageDrawable(e.icon);
                else icon.setImageDrawable(null);
            }
            TextView name = v.findViewById(R.id.tv_app_name);
            if (name != null) name.setText(e.label);

            TextView desc = v.findViewById(R.id.tv_app_desc);
            if (desc != null) {
                // Custom rows show the customized text in place of the package name; system apps
                // get the tag appended either way.
                String tag = e.system ? getString(R.string.ac_system_tag) : "";
                desc.setText(e.custom
                        ? getString(R.string.ac_customized) + tag
                        : e.pkg + tag);
            }

            TextView action = v.findViewById(R.id.tv_app_action);
            if (action != null) {
                final String pkg = e.pkg;
                // For custom rows the action clears this row's cover; setting a click listener
                // makes the label clickable, so the tap is handled here and does not open the
                // picker.
                if (e.custom) {
                    action.setText(R.string.ac_clear);
                    action.setTextColor(light ? getColor(R.color.light_text_secondary)
                            : getColor(R.color.text_secondary));
                    action.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View x) { clearCustom(pkg); }
                    });
                } else {
                    action.setText(R.string.ac_pick);
                    action.setTextColor(getColor(R.color.accent_1));
                    // Recycled views must drop a clear handler bound to some other package, and
                    // the label must not be clickable, so a tap on it reaches the row.
                    action.setOnClickListener(null);
                    action.setClickable(false);
                }
            }
            return v;
        }
    }

    /** 列表中一项：包名、显示名、图标、是否有自定义壁纸。 */
    static final class AppEntry {
        String pkg;
        String label;
        boolean system;
        boolean custom;
        long installTime;
        Drawable icon;
    }
}
