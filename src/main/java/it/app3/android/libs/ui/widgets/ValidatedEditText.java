package it.app3.android.libs.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import it.app3.android.libs.ui.widgets.validators.AbstractValidator;
import it.app3.android.libs.ui.widgets.validators.LengthValidator;
import it.app3.android.libs.ui.widgets.validators.MaxLengthValidator;
import it.app3.android.libs.ui.widgets.validators.ValidatorException;

import java.util.ArrayList;
import java.util.List;

/**
 * EditText with a list of validators.
 */
public class ValidatedEditText extends EditText {
	protected static final String TAG = "ValidatedEditText";

	// List of validators to apply
	protected List<AbstractValidator> validators = new ArrayList<AbstractValidator>();

	// List of error message to show on indicator
	protected List<String> errorsMessages = new ArrayList<String>();

	// Current validation status
	protected boolean valid;

	/**
	 * Class constructor.
	 * 
	 * @param context
	 */
	public ValidatedEditText(Context context) {
		super(context);
	}

	/**
	 * Class constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	public ValidatedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Class constructor.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ValidatedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A length validator replaces all existing input filters with one LengthFilter, and the last
	 * one added wins.
	 */
	public void addValidator(AbstractValidator validator) {
		this.validators.add(validator);

		// Add length filters to the editText
		if (validator instanceof MaxLengthValidator) {
			InputFilter.LengthFilter[] filtersArray = new InputFilter.LengthFilter[1];
			filtersArray[0] = new InputFilter.LengthFilter(
					((MaxLengthValidator) validator).getMaxLength());
			this.setFilters(filtersArray);
		} else if (validator instanceof LengthValidator) {
			InputFilter.LengthFilter[] filtersArray = new InputFilter.LengthFilter[1];
			filtersArray[0] = new InputFilter.LengthFilter(
					((LengthValidator) validator).getLength());
			this.setFilters(filtersArray);
		}
	}

	public boolean validate() {
		// Every validator runs even after a failure, so all messages are collected in order.
		this.errorsMessages = new ArrayList<String>();
		this.setValid(true);

		// Apply validation
		for (int i = 0; i < this.validators.size(); i++) {
			try {
				this.validators.get(i).validate(this.getText().toString());
			} catch (ValidatorException validatorEx) {
				this.errorsMessages.add(validatorEx.getMessage());
				this.setValid(false);
			}
		}

		// Show the error if validation failed
		updateErrorMessage();

		return this.isValid();
	}

	private void updateErrorMessage() {
		if (this.isValid())
			this.setError(null);
		else
			// Show the first error for now
			this.setError(this.errorsMessages.get(0));
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Module utility function used to set the control as valid.
	 * 
	 * @param valid
	 */
	protected void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Overrided function to validate the control when the user leaves the
	 * focus.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// Validates only when focus is lost, not on each keystroke.
		if (!focused) {
			validate();
		}
	}
}
