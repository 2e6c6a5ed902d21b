// Stand-in for Google Play services' Task (not served here): a finished result.
package com.google.android.gms.tasks;

public class Task<TResult> {
    final TResult result;

    Task(TResult result) {
        this.result = result;
    }
}
