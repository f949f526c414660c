package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' pending result (the service is not rebuilt here). The
 * stand-in's calls finish at once, so a callback gets the result as soon as it is set.
 */
public class PendingResult<R> {

    protected final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
