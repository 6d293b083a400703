package io.fabric.sdk.android.services.concurrency;

/**
 * Stand-in for the Fabric SDK's AsyncTask (not served): the app only subclasses it and calls execute(), which the
 * platform's android.os.AsyncTask provides.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
