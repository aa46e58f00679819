/*
 * Opens a shopping session using the fidelity card code, with the app id as the terminal serial,
 * and hides the card code from the request log. A reply whose root is validationCustomerCmdAnswer
 * reports its errorMsg as a customer validation error. terminalOpenShoppingCmd saves the
 * customer's name in preferences and succeeds. Any other reply is treated as a server error.
 */
package it.app3.android.apps.mss.api.shop;

import it.app3.android.apps.mss.MSSApplication;

public class OpenCall extends DataLogicCall {

	protected static final String TERMINAL_SERIAL_NUMBER_KEY = "terminalSN";
	protected static final String CARDCODE_KEY = "cardcode";

	public OpenCall(String fidelityCard) {
		addParameter(TERMINAL_SERIAL_NUMBER_KEY, MSSApplication.getPreferences().getAppId());

		addParameter(COMMAND_KEY, "open");
		addParameter(CARDCODE_KEY, fidelityCard);
		hideParameterFromLogger(CARDCODE_KEY);
	}

	@Override
	public boolean consumeResponseData(String responseString) {
		boolean res = false;
		if (super.consumeResponseData(responseString)) {
			if ("validationCustomerCmdAnswer".equals(this.rootElement
					.getNodeName())) {
				// Declared final so the Runnable can capture it; an absent attribute yields an
				// empty message.
				final String message = getAttribute(this.rootElement,
						"errorMsg", "");

				runOnCallerThread(new Runnable() {
					@Override
					public void run() {
						getListener().onCustomerValidationError(
								OpenCall.this, message);
					}
				});
			} else {
				if (!"terminalOpenShoppingCmd".equals(screenName)) {
					runOnCallerThread(new Runnable() {
						@Override
						public void run() {
							getListener().onServerError(OpenCall.this);
						}
					});
				} else {
					// Save firstname and lastname of the customer
					if(customer != null) {
						MSSApplication.getPreferences().setUserFirstname(customer.getName());
						MSSApplication.getPreferences().setUserLastname(customer.getSurname());
					}
					
					res = true;
				}
			}
		}

		return res;
	}
}
