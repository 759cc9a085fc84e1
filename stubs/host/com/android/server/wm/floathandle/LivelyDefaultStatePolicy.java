// Stand-in for ColorOS's system_server class of that name (a host these machines lack): only what
// floatdeco's hooks touch, with the host's plain behaviour.
package com.android.server.wm.floathandle;

import java.util.HashSet;
import java.util.Set;

public class LivelyDefaultStatePolicy {
    /** Tasks the host itself starts running (lively) by default. */
    public final Set<Integer> mDefaultRunTasks = new HashSet<>();

    public boolean needDefaultRun(int taskId) {
        return mDefaultRunTasks.contains(taskId);
    }
}
