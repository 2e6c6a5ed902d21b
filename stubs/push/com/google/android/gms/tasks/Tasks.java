// Stand-in for Google Play services' Tasks (not served here): only the calls the app makes.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }

    public static <TResult> TResult await(Task<TResult> task) {
        return task.result;
    }
}
