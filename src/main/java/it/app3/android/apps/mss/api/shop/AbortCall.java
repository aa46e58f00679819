/*
 * Sends the "abort" command and maps the reply's screen name. shoppingClosedException and any
 * unexpected screen notify the listener on the caller thread and return false. abortShoppingCmd
 * resets the shared server session and returns true.
 */
package it.app3.android.apps.mss.api.shop;

import it.app3.android.apps.mss.MSSApplication;

public class AbortCall extends DataLogicCall
{

	public AbortCall()
	{
		addParameter(COMMAND_KEY, "abort");
	}

	@Override
	public boolean consumeResponseData(String responseString)
	{
		boolean res = false;
		if(super.consumeResponseData(responseString))
		{
			if("shoppingClosedException".equals(screenName))
			{
				runOnCallerThread(new Runnable() {
					@Override
					public void run() {
						getListener().onShoppingClosedError(AbortCall.this);
					}
				});
			}
			else if(!"abortShoppingCmd".equals(screenName))
			{
				runOnCallerThread(new Runnable() {
					@Override
					public void run() {
						getListener().onServerError(AbortCall.this);
					}
				});
			}
			else
			{
				MSSApplication.getServerSession().reset();
				res = true;
			}
		}

		return res;
	}

}
