package it.app3.android.libs.ui.widgets.validators;

import android.content.Context;

/**
 * Validatore che controlla se stringa vuota o null
 *
 */
public class EmptyValidator extends AbstractValidator {

	public EmptyValidator(Context context) {
		super(context);
	}
	
	@Override
	public void validate(String val) throws ValidatorException {
		// Only null and "" fail; a string of spaces passes.
		if (val==null || val.equals(""))
			throw new ValidatorException(this.errorMessage);
	}

}
