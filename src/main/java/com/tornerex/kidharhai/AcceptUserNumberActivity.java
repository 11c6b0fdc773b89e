/*
 * Runs the number-entry step of phone sign-up. Picking a country in the spinner fills its dialing
 * code from KidharHaiUtils.getCountryListWithISDcodes, and the user types the rest of the number.
 * Next validates both fields, joins them with KidharHaiUtils.getFilteredPhoneNumber and asks for
 * confirmation in a custom dialog. Proceeding generates a random passkey and calls
 * KidharHaiAPI.verifyNumber; on success the user type flag, login status 1 and the credentials are
 * saved to SharedPrefs, and AcceptPasskeyActivity replaces this screen. Typing in the code field
 * moves the spinner to the trailing "Other" entry, so a hand-typed code is not overwritten.
 */
package com.tornerex.kidharhai;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.utils.CustomException;
import com.tornerex.kidharhai.utils.KidharHaiDialogs;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptUserNumberActivity extends BaseActivity {

    /**
     * Progress dialog for the verifyNumber request; showSendSMSConfirmation uses a local of the
     * same name for its confirmation dialog.
     */
    private ProgressDialog dialog;

    Context context;
    Spinner spnCountry;
    EditText txtCountryCode, txtUserMobileNumber;
    Button btnNext;

    List<String> countryNames;
    /**
     * Maps each country name to its dialing code. countryNames holds the same keys sorted, with
     * "Other" appended; the selection listener treats any entry with no code in this map as a
     * manual entry.
     */
    HashMap<String, String> isdCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_user_number);

        context = this;
        setTitle(getResources().getString(R.string.title_verify_number));

        spnCountry = (Spinner)findViewById(R.id.spn_country_name);
        txtCountryCode = (EditText)findViewById(R.id.txt_country_code);
        txtUserMobileNumber = (EditText)findViewById(R.id.txt_user_mobile_number);
        btnNext = (Button)findViewById(R.id.btn_accept_number_next);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String countryCode = txtCountryCode.getText().toString();
                String mobileNumber = txtUserMobileNumber.getText().toString();

                List<String> errors = validateUserNumberDetails(countryCode, mobileNumber);
                // When any rule fails, all messages are shown together in one dialog and nothing
                // is sent.
                if(errors.size() > 0) {
                    // there are some validation errors
                    // display an error dialog instead
                    KidharHaiDialogs.showValidationErrorDialog(context, context.getResources().getString(R.string.lbl_error_dialog_header), errors);
                } else {
                    //build the filtered phone number from the country code and the entered number
                    mobileNumber = KidharHaiUtils.getFilteredPhoneNumber(countryCode, mobileNumber);

                    //request user to confirm the number
                    showSendSMSConfirmation(mobileNumber);
                }
            }
        });

        isdCodes = KidharHaiUtils.getCountryListWithISDcodes(context);
        // HashMap key order is unspecified, so the names are sorted before display;
        // compareToIgnoreCase keeps names that differ only in letter case next to each other.
        countryNames = new ArrayList<>(isdCodes.keySet());
        Collections.sort(countryNames, new Comparator<String>() {
            @Override
            public int compare(String country1, String country2) {
                return country1.compareToIgnoreCase(country2);
            }
        });

        // Appended after sorting so "Other" is always the last item; the code field's key listener
        // selects it by index size() - 1.
        countryNames.add("Other");

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countryNames);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spnCountry.setAdapter(countryAdapter);
        spnCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                String selectedCountry = (String) parent.getAdapter().getItem(position);
                String code = isdCodes.get(selectedCountry);
                if(code != null) {
                    // A known country fills its code and moves focus to the number field, so the
                    // user can type the number at once.
                    txtCountryCode.setText(code);
                    txtUserMobileNumber.requestFocus();
                } else {
                    // A code typed by hand (which switches to "Other") stays; only a listed one goes.
                    if(isdCodes.containsValue(txtCountryCode.getText().toString()))
                        txtCountryCode.setText("");
                    // Because the key listener selects "Other", this branch also runs the first
                    // time the user types a code, showing this toast. Selecting an item that is
                    // already selected does not fire onItemSelected again, so further key presses
                    // do not repeat it.
                    txtCountryCode.requestFocus();
                    Toast.makeText(activityContext, "Please add the country code manually.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Setting the initial selection fires onItemSelected, which fills the code field before
        // the user touches anything; getIndexForValue supplies the position of "India".
        spnCountry.setSelection(KidharHaiUtils.getIndexForValue(countryNames, "India"));


        txtCountryCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key event, down or up, selects "Other". Returning false lets the EditText
                // still handle the key, so the character is typed as normal.
                spnCountry.setSelection(countryNames.size() - 1);
                return false;
            }
        });
    }

    private List<String> validateUserNumberDetails(String code, String userNumber) {
        List<String> errors = new ArrayList<>();

        // The two rules are independent and use the raw text without trimming. For example, code
        // "" and number "1234" produce both errors, while code "91" and number "12345" produce
        // none.
        if(code.length() == 0) {
            errors.add(context.getResources().getString(R.string.error_country_code));
        }

        if(userNumber.length() < 5) {
            errors.add(context.getResources().getString(R.string.error_mobile_number));
        }

        return errors;
    }

    private void showSendSMSConfirmation(final String phoneNumber) {
        final Dialog dialog = new Dialog(activityContext);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_for_sms);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        TextView txtVerifyNumberMessage = (TextView)dialog.findViewById(R.id.txt_confirmation_message);
        txtVerifyNumberMessage.setText(getResources().getString(R.string.dialog_verify_number_message));

        TextView txtPhoneNumber = (TextView)dialog.findViewById(R.id.txt_confirm_number);
        txtPhoneNumber.setText(phoneNumber);

        final CheckBox chkSendSMS = (CheckBox)dialog.findViewById(R.id.chk_send_sms);
        // The checkbox and the note below it are hidden, so this dialog shows only the message,
        // the number and the two buttons.
        chkSendSMS.setVisibility(View.GONE);

        TextView txtMessageNote = (TextView)dialog.findViewById(R.id.txt_confirmation_note);
        txtMessageNote.setVisibility(View.GONE);

        Button btnPositive = (Button)dialog.findViewById(R.id.btn_confirmation_positive);
        btnPositive.setText(getResources().getString(R.string.btn_proceed));
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is dismissed before the request starts, so only the progress
                // dialog is on screen during the network call.
                dialog.dismiss();

                //generate a 4 digit passkey
                String passkey = KidharHaiUtils.getRandomPasskey();

                checkAccountForNumber(phoneNumber, passkey);
            }
        });

        Button btnNegative = (Button)dialog.findViewById(R.id.btn_confirmation_negative);
        btnNegative.setText(getResources().getString(R.string.btn_cancel));
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void checkAccountForNumber(final String userNumber, final String passkey) {
        dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait while we check your account");
        dialog.setCancelable(false);
        dialog.show();

        KidharHaiAPI.verifyNumber(context, userNumber, passkey, new KidharHaiAPI.OnVerifyNumberCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if(dialog!=null && dialog.isShowing())
                    dialog.dismiss();

                //check if an account already exist for this number
                try {
                    // A missing or non-boolean "found" throws JSONException, which is caught below
                    // with a generic toast; nothing is saved and the user stays on this screen.
                    boolean accountExist = response.getBoolean("found");
                    if(accountExist) {
                        String userName = response.getString("name");
                        // A found account stores user type flag 0 and the server's name, and an
                        // unknown number stores 1 and an empty name. Unlike the resend path in
                        // AcceptPasskeyActivity, both paths here then leave this screen.
                        SharedPrefs.setFlagUserType(context, 0);

                        //set the login status to: "number accepted" in shared preferences
                        SharedPrefs.setLoginStatus(context, 1);

                        saveUserDetailsAndProceed(userName, userNumber, passkey);
                    }
                    else {
                        SharedPrefs.setFlagUserType(context, 1);

                        //set the login status to: "number accepted" in shared preferences
                        SharedPrefs.setLoginStatus(context, 1);

                        saveUserDetailsAndProceed("", userNumber, passkey);
                    }


                }
                catch(JSONException jex) {
                    jex.printStackTrace();
                    Toast.makeText(context, getResources().getString(R.string.api_unexpected_error), Toast.LENGTH_SHORT).show();
                }
                catch(Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, getResources().getString(R.string.api_unexpected_error), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(CustomException error) {
                if(dialog!=null && dialog.isShowing())
                    dialog.dismiss();

                // On failure nothing is saved and the user stays here; pressing Next again creates
                // a new passkey.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveUserDetailsAndProceed(String userName, String userNumber, String passkey) {
        // The passkey is saved before AcceptPasskeyActivity starts because that screen reads the
        // stored credentials to show the number and check the code.
        SharedPrefs.addKidharHaiCredentials(getApplicationContext(), userName, userNumber, passkey);

        //next step is to activate passkey for the verified user
        //ie: display accept passkey activity
        displayAcceptPasskeyActivity();
    }

    private void displayAcceptPasskeyActivity() {
        // finish is called before startActivity, yet the new activity still starts. This screen is
        // removed from the back stack, so Back from the code screen does not return to it.
        finish();
        Intent acceptPasskeyActivity = new Intent(this, AcceptPasskeyActivity.class);
        startActivity(acceptPasskeyActivity);
        this.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes the title into the support action bar; the setTitle call in onCreate goes through
        // this override.
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user comes back to this stopped screen, it closes itself if the stored login
        // status is 4; any other status keeps it open.
        if(SharedPrefs.getLoginStatus(context)==4) {
            finish();
        }
    }
}
