/*
 * Progress callbacks for stream calls; AbstractStreamCall calls onStart, then onFinish or onError,
 * on its executing thread.
 */
package it.app3.android.libs.network.api;

public interface StreamCallListener {

	public void onStart(AbstractStreamCall call);

	public void onDownlodedData(int totalDowloaded, AbstractStreamCall call);

	public void onFinish(AbstractStreamCall call);

	public void onError(AbstractStreamCall call);

}
