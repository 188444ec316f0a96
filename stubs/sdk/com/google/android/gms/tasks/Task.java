// Stand-in for Google Play services' Task: an already completed result or failure.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception error;

    public Task(TResult result, Exception error) { this.result = result; this.error = error; }

    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        if (type.isInstance(error)) throw type.cast(error);
        if (error != null) throw new RuntimeException(error);
        return result;
    }
}
