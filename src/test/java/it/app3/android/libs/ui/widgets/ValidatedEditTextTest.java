/*
 * Checks each validator kind through a ValidatedEditText. A failing value must make validate()
 * return false and set the field's error to the validator's message. The passing value that
 * follows must return true and clear that error. The test method hands each validator, with a
 * failing value, a passing value and the expected text, to one shared check.
 */
package it.app3.android.libs.ui.widgets;

import it.app3.android.libs.ui.widgets.validators.AbstractValidator;
import it.app3.android.libs.ui.widgets.validators.EmailValidator;
import it.app3.android.libs.ui.widgets.validators.EmptyValidator;
import it.app3.android.libs.ui.widgets.validators.LengthValidator;
import it.app3.android.libs.ui.widgets.validators.MaxLengthValidator;
import it.app3.android.libs.ui.widgets.validators.MinLengthValidator;
import it.app3.android.libs.ui.widgets.validators.RegexValidator;
import it.fenrarel.spesaself.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A field with a validator shows the validator's message for a failing value and none for a good one.
 */
public class ValidatedEditTextTest extends AppTest {

	@Test
	public void failingValueShowsValidatorMessage() {
		check(new EmptyValidator(app), "", "latte", "Campo obbligatorio");
		// The test expects an address with no dot after the @ to fail and the same address ending
		// in ".it" to pass.
		check(new EmailValidator(app), "mario@rossi", "mario@rossi.it", "Indirizzo e-mail non valido");
		check(new LengthValidator(app, 5), "123", "12345", "Inserire esattamente 5 caratteri");
		check(new MinLengthValidator(app, 3), "ab", "abc", "Inserire almeno 3 caratteri");
		// "abcde" is one character over the limit of 4, which only works because check sets the
		// text before adding the validator.
		check(new MaxLengthValidator(app, 4), "abcde", "abcd", "Inserire al massimo 4 caratteri");
		check(new RegexValidator(app, "Solo cifre", "\\d+"), "12a", "123", "Solo cifre");
	}

	/** The field holds the bad value before the validator (and its length filter) is added. */
	private void check(AbstractValidator validator, String bad, String good, String message) {
		ValidatedEditText field = new ValidatedEditText(app);
		field.setText(bad);
		field.addValidator(validator);
		assertFalse(field.validate());
		// String.valueOf turns a null error into "null", so a missing message fails the comparison
		// instead of throwing.
		assertEquals(message, String.valueOf(field.getError()));
		// The same field and validator are reused, so the good value must also clear the error
		// that the bad one set.
		field.setText(good);
		assertTrue(field.validate());
		assertNull(field.getError());
	}
}
