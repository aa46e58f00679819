/*
 * Rejects a non-empty string whose length is not exactly length; null and empty input pass, so
 * optional fields still validate.
 */
package it.app3.android.libs.ui.widgets.validators;

import android.content.Context;

public class LengthValidator extends AbstractValidator {

	protected int length;
	
	public int getLength() {
		return length;
	}
	
	public LengthValidator(Context context, int length) {
		super(context);
		this.length = length;
	}
	
	public void validate(String val) throws it.app3.android.libs.ui.widgets.validators.ValidatorException {
		if(val!=null && val.length()>0) {
			if(val!=null && val.length()!=length) {
				// errorMessage serves as the format pattern with length as its argument, e.g. 5
				// fills a %d placeholder.
				String error =  String.format(errorMessage, length);
				throw new ValidatorException(error);
			}
		}
	}
}
