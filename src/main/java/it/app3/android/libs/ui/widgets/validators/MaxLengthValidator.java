/*
 * Rejects a non-empty string longer than maxLength while null and empty input pass; with maxLength
 * 3, "abcd" fails and "abc" passes.
 */
package it.app3.android.libs.ui.widgets.validators;

import android.content.Context;

public class MaxLengthValidator extends AbstractValidator {

	protected int maxLength;
	
	public int getMaxLength() {
		return maxLength;
	}
	
	public MaxLengthValidator(Context context, int length) {
		super(context);
		this.maxLength = length;
	}
	
	public void validate(String val) throws it.app3.android.libs.ui.widgets.validators.ValidatorException {
		if(val!=null && !val.equals("")) {
			if(val.length()>maxLength) {
				// errorMessage is used as the format pattern, with maxLength as its argument.
				String error =  String.format(errorMessage, maxLength);
				throw new ValidatorException(error);
			}
		}
	}
}
