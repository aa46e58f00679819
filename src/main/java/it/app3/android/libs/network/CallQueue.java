/*
 * Runs AbstractCall objects one after another on the thread that calls executeSync, stopping after
 * the first call whose execute returns false or when forceStop is called. addCall wires each call
 * to this queue and its NetworkClient, which the call needs before it runs. Callbacks from the
 * queue and its calls are either posted to the queue's Handler or run on a new thread that is
 * joined before execution goes on.
 */
package it.app3.android.libs.network;

import android.os.Handler;

import it.app3.android.libs.logger.Log;

import java.util.LinkedList;

public final class CallQueue {
	private static final String TAG = CallQueue.class.getSimpleName();

	/**
	 * Pending calls, taken from the front as they run; calls behind a failed one stay here.
	 */
	protected LinkedList<AbstractCall> callList = new LinkedList<AbstractCall>();
	/**
	 * Calls run by the last executeSync, including one that failed; cleared at its start.
	 */
	protected LinkedList<AbstractCall> consumedCallList = new LinkedList<AbstractCall>();
	protected NetworkClient restClient;
	protected Handler handler;
	private boolean forceStop;
	private boolean running;
	
	private boolean listenerSynchronized;
	private CallQueueListener listener;
	
	protected CallQueue(){
		super();
		// new Handler() binds to the Looper of the thread building the queue, so that thread needs
		// one and receives the posted callbacks.
		handler = new Handler();
		listener = new CallQueueListener();
	}
	
	public boolean isRunning(){
		return running;
	}
	
	public CallQueueListener getListener() {
		return listener;
	}

	public void setListener(CallQueueListener listener) {
		this.listener = listener;
	}
	
	public boolean isListenerSynchronized() {
		return listenerSynchronized;
	}

	public void setListenerSynchronized(boolean listenerSynchronized) {
		this.listenerSynchronized = listenerSynchronized;
	}
	
	public LinkedList<AbstractCall> getConsumedCallList() {
		return consumedCallList;
	}

	/**
	 * With listenerSynchronized, the callback finishes before this returns, but on a fresh thread
	 * rather than the caller's.
	 */
	protected void runOnCallerThread(Runnable method) {
		if (!listenerSynchronized) {
			handler.post(method);
		} else {
			Thread managerThread = new Thread(method);
			managerThread.start();
			try {
				managerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void executeSync(){
		executeSync(restClient.getDefaultConnectionTimeout(), restClient.getDefaultSocketTimeout());
	}

	public void executeSync(int connectionTimeout, int socketTimeout){
		Log.d(TAG,"start syncronous execution of calls");
		running = true;
		consumedCallList.clear();
		
		runOnCallerThread(new Runnable() {
			public void run() {
				if (getListener() != null)
					getListener().onStart(CallQueue.this);
			}
		});
		
		// The client is reset with the given timeouts before the first call runs.
		restClient.reset(connectionTimeout, socketTimeout);
		forceStop = false;
		while(!callList.isEmpty() && !forceStop){
			AbstractCall call = callList.removeFirst();
			forceStop = !call.execute();//the call consume method returns true if the execution is successful (so it doesn't have to interrupt)
			consumedCallList.addLast(call);
		}
		running = false;
		
		Log.d(TAG,"syncronous execution finished");
		runOnCallerThread(new Runnable() {
			public void run() {
				if (getListener() != null)
					getListener().onFinish(CallQueue.this);
			}
		});
	}
	
	public int getCallSize(){
		return callList.size();
	}

	public void addCall(AbstractCall call){
		Log.d(TAG,"add a new call to queue");
		call.client = restClient;
		call.queue = this;
		callList.addLast(call);
	}
	
	/**
	 * Clears pending calls; a call already running still completes and is recorded as consumed.
	 */
	public void forceStop(){
		forceStop = true;
		callList.clear();
	}

}
