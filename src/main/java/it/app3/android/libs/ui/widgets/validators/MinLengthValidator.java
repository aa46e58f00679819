/*
 * Rejects a non-empty string shorter than minLength; with minLength 3, "ab" fails.
 */
package it.app3.android.libs.ui.widgets.validators;

import android.content.Context;

public class MinLengthValidator extends AbstractValidator {

	protected int minLength;
	
	public int getMinLength() {
		return minLength;
	}
	
	public MinLengthValidator(Context context, int length) {
		super(context);
		this.minLength = length;
	}
	
	public void validate(String val) throws it.app3.android.libs.ui.widgets.validators.ValidatorException {
		// Null and empty input skip the check, so "" passes even with minLength 3; pair with
		// EmptyValidator to require a value.
		if(val!=null && !val.equals("")) {
			if(val.length()<minLength) {
				String error =  String.format(errorMessage, minLength);
				throw new ValidatorException(error);
			}
		}
	}
}
