package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' pending result that may already be done (the service is not
 * rebuilt here). The stand-in's results are always done.
 */
public class OptionalPendingResult<R> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }
}
