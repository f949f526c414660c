package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API token (the service is not rebuilt here): names an API
 * that a GoogleApiClient is built with, O being the type of its options.
 */
public final class Api<O> {
}
