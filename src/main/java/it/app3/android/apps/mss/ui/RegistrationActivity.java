/*
 * Lets the user type or scan the activation code, which is stored as the app id in preferences.
 * The field is refilled from preferences on every resume. Confirming a non-empty value saves it
 * and closes the activity after a dialog. A result from RegistrationScannerActivity saves the code
 * at once, clears the stored first and last name and resets the server session.
 */
package it.app3.android.apps.mss.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.ui.widgets.ActionBar;
import it.app3.android.libs.helpers.ResourcesHelper;
import it.app3.android.libs.security.Security;

public class RegistrationActivity extends Activity {

    private EditText activationCodeEditText;
    /**
     * Request code that onActivityResult matches to recognise the scanner's answer.
     */
    private final static int RegistrationScannerActivity_ActivationCode = 1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Security.permissionDenied(this))
            return;

        setContentView(R.layout.registration_activity);

        activationCodeEditText = (EditText) findViewById(R.id.activation_code_edittext);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.createRightButton(R.drawable.ic_information, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openHelp();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // onResume runs after onActivityResult, so a scanned code saved there shows in the field
        // right away.
        activationCodeEditText.setText(MSSApplication.getPreferences().getAppId());
    }

    private void openHelp() {

        String content = ResourcesHelper.readTextRawResource(getResources(), R.raw.help);
        // If the help resource cannot be read, nothing is shown.
        if (content != null) {
            DialogHelper.showHTMLDialog(this, getString(R.string.help), content, getString(R.string.close), null, null);
        }

    }

    public void onActivationCodeScanButtonClick(View v) {

        Intent i = new Intent(this, RegistrationScannerActivity.class);
        startActivityForResult(i, RegistrationScannerActivity_ActivationCode);
    }

    public void onConfirmDataButtonClick(View v) {
        String activationCode = activationCodeEditText.getText().toString();

        // Empty input is ignored without a message; the text is not trimmed, so whitespace alone
        // would be saved.
        if (activationCode.length() != 0) {
            MSSApplication.getPreferences().setAppId(activationCode);
            DialogHelper.showDialog(this, this.getString(R.string.confirm_data_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled scan or any other request code changes nothing.
        if (requestCode == RegistrationScannerActivity_ActivationCode && resultCode == RESULT_OK) {
            // from activationCodeScanner button

            String result = data.getStringExtra(RegistrationScannerActivity.Extra_ScannerResult_String);

            MSSApplication.getPreferences().setAppId(result);
            MSSApplication.getPreferences().setUserFirstname(null);
            MSSApplication.getPreferences().setUserLastname(null);

            MSSApplication.getServerSession().reset();

        }
        super.onActivityResult(requestCode, resultCode, data);

    }

}
