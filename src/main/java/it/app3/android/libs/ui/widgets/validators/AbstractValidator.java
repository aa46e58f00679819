package it.app3.android.libs.ui.widgets.validators;

import android.content.Context;

/**
 * Checks one input value; validate throws a ValidatorException with errorMessage when it fails.
 */
public abstract class AbstractValidator {

	protected Context context;
	protected String errorMessage;

	/**
	 * The message is the string resource named "validator_" plus the class's simple name.
	 */
	public AbstractValidator(Context context) {
		this.context = context;
		// A subclass EmailValidator needs the string validator_EmailValidator. If it is absent,
		// getIdentifier gives 0 and getString throws.
		this.errorMessage = context.getString(context.getResources().getIdentifier(
				"validator_" + getClass().getSimpleName(), "string", context.getPackageName()));
	}

	public AbstractValidator(Context context, String errorMessage) {
		this.context = context;
		this.errorMessage = errorMessage;
	}

	public abstract void validate(String value) throws ValidatorException;
}
