package it.app3.android.libs.ui.widgets.validators;

/**
 * Thrown by a validator for a value it refuses; the message is the text shown to the user.
 */
public class ValidatorException extends Exception {

	/**
	 * The message is the only state this exception carries.
	 */
	private static final long serialVersionUID = 1L;

	public ValidatorException(String message) {
		super(message);
	}
}
