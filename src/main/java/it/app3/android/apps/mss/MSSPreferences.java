/*
 * Stores user details, session counters, the encrypted connection code and a few flags as
 * individual keys in one private SharedPreferences file. Each public getter and setter delegates
 * to four private helpers, which look the file up through the stored Context on every call, so no
 * value is cached in this object. Flags are stored as the integers 1 and 0 rather than as
 * booleans, and each getter supplies its own default for keys never written.
 */
package it.app3.android.apps.mss;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * Provides access to the settings contained in the shared preferences file
 *
 */
public class MSSPreferences {
    /**
     * Every accessor reopens this preferences file in private mode and writes synchronously
     * with commit.
     */
    private static final String preferences_file = "shared_preferences.ini";
    private Context context;

    public MSSPreferences(Context context) {
        this.context = context;
    }

    // Username:
    // first name and last name
    public String getUsername() {
        // Joins the first and last name with a space and trims the result, so a missing part
        // leaves no stray space. "Ann" and "" give "Ann", and two empty names give "".
        return (getUserFirstname() + " " + getUserLastname()).trim();
    }

    // User's firstname
    public String getUserFirstname() {
        // Defaults to an empty string rather than null, which keeps getUsername from producing the
        // text "null".
        return getStringValue("user_firstname", "");
    }

    public void setUserFirstname(String firstname) {
        setStringValue("user_firstname", firstname);
    }

    // User's lastname
    public String getUserLastname() {
        return getStringValue("user_lastname", "");
    }

    public void setUserLastname(String lastname) {
        setStringValue("user_lastname", lastname);
    }

    // User's card code
    public String getUserCard() {
        // Unlike the name getters, this returns null when no card has been stored.
        return getStringValue("user_card");
    }

    public void setUserCard(String card) {
        setStringValue("user_card", card);
    }

    // User's email
    public String getUserEmail() {
        return getStringValue("user_email");
    }

    public void setUserEmail(String email) {
        setStringValue("user_email", email);
    }

    public String getAppId() {
        return getStringValue("app_id");
    }

    public void setAppId(String appId) {
        setStringValue("app_id", appId);
    }

    /**
     * Returns 0 when never set; ServerSession also writes 0 when there is no basket.
     */
    public int getBasketId() {
        return getIntValue("basket_id");
    }

    public void setBasketId(int basketId) {
        setIntValue("basket_id", basketId);
    }

    public int getProgrId() {
        return getIntValue("progr_id");
    }

    public void setProgrId(int progrId) {
        setIntValue("progr_id", progrId);
    }

    public void setEncryptedConnectionCode(String code) {
        setStringValue("connection_code", code);
    }

    public String getEncryptedConnectionCode() {
        return getStringValue("connection_code");
    }

    public void setRecordingLog(boolean enabled) {
        setIntValue("record_log", enabled ? 1 : 0);
    }

    /**
     * Defaults to 1, so log recording counts as on until it is explicitly disabled; any stored
     * value other than 1 reads as off.
     */
    public boolean isRecordingLog() {
        return getIntValue("record_log", 1) == 1;
    }

    public int getVersionCode() {
        return getIntValue("version_code");
    }

    public void setVersionCode(int versionCode) {
        setIntValue("version_code", versionCode);
    }

    public String getVersionName() {
        return getStringValue("version_name");
    }

    public void setVersionName(String versionName) {
        setStringValue("version_name", versionName);
    }

    public String getVersionDescription() {
        // Combines name and code: "2.1" and 34 give "2.1 (34)". With nothing stored, string
        // concatenation produces "null (0)".
        return getVersionName() + " (" + getVersionCode() + ")";
    }

    public void setPaymentActivated(boolean paymentActivated) {
        setIntValue("payment", paymentActivated ? 1 : 0);
    }

    public boolean isPaymentActivated() {
        // Unlike isRecordingLog, this defaults to 0, so payment counts as inactive until it is
        // set.
        return getIntValue("payment") == 1;
    }

    // Generic accessor to the shared preferences
    private String getStringValue(String key) {
        return getStringValue(key, null);
    }

    private String getStringValue(String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    // Generic setter to the shared preferences
    private void setStringValue(String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Putting a null value removes the key, so the matching getter afterwards returns its
        // default.
        editor.putString(key, value);
        editor.commit();
    }

    // Generic accessor to the shared preferences (integer set)
    private int getIntValue(String key) {
        return getIntValue(key, 0);
    }

    private int getIntValue(String key, int defValue) {
        SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    // Generic setter to the shared preferences (integer set)
    private void setIntValue(String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(key, value);
        editor.commit();
    }
}
