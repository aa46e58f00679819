package it.app3.android.libs.ui.widgets.validators;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Valida un input controllando se una regexp è soddisfatta
 * 
 * 
 */
public class RegexValidator extends AbstractValidator {

	String regex; 

	public RegexValidator(Context context, String errorMessage,
			String regex) {

		super(context, errorMessage);
		this.regex = regex;
	}

	public void validate(String val) throws ValidatorException{
		// se l'input è null... la validazione non fa scattare eccezioni...
		// serve a validare l'input di widget che potrebbero essere opzionali
		if(val == null)
			return;

		// A null regex accepts every input.
		if (regex == null)
			return;

		// The pattern is compiled on every call, so a malformed regex throws
		// PatternSyntaxException here, not in the constructor.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(val);

		// matches() requires the whole input to match, not a substring.
		if(matcher.matches()==false)
			throw new ValidatorException(this.errorMessage);
	}
}
