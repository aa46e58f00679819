package it.app3.android.libs.ui.widgets.validators;

import android.content.Context;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Valida un input per verificare che corrisponda ad una mail semplificata
 * (email.length() >= 4)
 */
public class EmailValidator extends AbstractValidator {
	
	public EmailValidator(Context context) {
		super(context);
	}

	@Override
	public void validate(String email) throws ValidatorException{
		// se l'email è null... la validazione non fa scattare eccezioni...
		// serve a validare l'input di widget che potrebbero essere opzionali
		if(email==null)
			return;

		// Strings shorter than 4 characters fail before the pattern runs, so an empty string is
		// rejected here, unlike in the length validators.
		if(email.length()<4)
			throw new ValidatorException(this.errorMessage);
		
		// The whole input must match Android's address pattern, not just a part of it.
		Pattern p = Patterns.EMAIL_ADDRESS;
		if(p.matcher(email).matches()==false)
			throw new ValidatorException(this.errorMessage);
	}
}
