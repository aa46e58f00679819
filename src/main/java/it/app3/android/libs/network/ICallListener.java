/*
 * Callbacks an AbstractCall sends through its queue, one per lifecycle step or HTTP failure.
 */
package it.app3.android.libs.network;

public interface ICallListener {
	public abstract void onStart(AbstractCall call);

	public abstract void onFinish(AbstractCall call);

	public abstract void onError(AbstractCall call);
	
	/**
	 * Sent after onFinish(call) or onError(call), carrying the same result.
	 */
	@Deprecated
	public abstract void onFinish(AbstractCall call,boolean exitStatus);

	public abstract void onNetworkError(AbstractCall call);

	public abstract void onResourceNotFoundError(AbstractCall call);

	public abstract void onUnauthorized(AbstractCall call);

	public abstract void onInternalError(AbstractCall call);

	public abstract void onServerError(AbstractCall call);
	
	public abstract void onMethodNotAllowed(AbstractCall call);
}
