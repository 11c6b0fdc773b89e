/*
 * Runs the code-entry step of phone sign-up: it shows the stored number and compares a
 * four-character code with the passkey saved through SharedPrefs. A match sets login status 2 and
 * replaces this screen with AcceptUserPasswordActivity. "Change number" resets the status to 0,
 * blanks the stored credentials and returns to AcceptUserNumberActivity. "Resend" makes a new
 * random passkey and calls KidharHaiAPI.verifyNumber, whose success path saves that passkey with
 * status 1. A listener registered with SMSReaderService copies an incoming code into the text box
 * on the UI thread.
 */
package com.tornerex.kidharhai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.SharedPrefs;
import com.tornerex.kidharhai.services.SMSReaderService;
import com.tornerex.kidharhai.utils.CustomException;
import com.tornerex.kidharhai.utils.KidharHaiUtils;
import com.tornerex.kidharhai.utils.TempUserCreds;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptPasskeyActivity extends BaseActivity {
    /**
     * Public and static, and reassigned to the newest instance in each onCreate; the toasts in the
     * enter-code handler use it as their context.
     */
    public static Activity activityContext;
    Context context;

    TextView txtUserNumber, lnkResendPasskey, lnkChangeNumber;
    EditText txtPasskey;
    Button btnEnterPasskey;
    ProgressDialog dialog;

    /**
     * Loaded once in onCreate to show the number and supply it for resends; the enter-code handler
     * reads SharedPrefs again instead of using this copy.
     */
    TempUserCreds userCredentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_passkey);

        context = this;
        activityContext = this;
        setTitle(getResources().getString(R.string.title_sms_verification));

        txtUserNumber = (TextView)findViewById(R.id.lbl_user_number);
        lnkResendPasskey = (TextView)findViewById(R.id.lnk_resend_passkey);
        lnkChangeNumber = (TextView)findViewById(R.id.lnk_change_number);
        txtPasskey = (EditText)findViewById(R.id.txt_passkey_text);
        btnEnterPasskey = (Button)findViewById(R.id.btn_enter_passkey);

        //retrieve information about user from shared preferences
        userCredentials = SharedPrefs.getKidharHaiCredentials(context);

        //set number of the user retrieved from shared preferences
        txtUserNumber.setText(userCredentials.getUserNumber());

        btnEnterPasskey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passkey = txtPasskey.getText().toString().trim();
                // Only exactly four characters after trimming are compared; for example " 1234 "
                // is checked as "1234", while "123" is rejected without reading SharedPrefs. Both
                // rejections show the same "Invalid code" toast.
                if(passkey.length() == 4) {

                    // Reading the stored credentials again picks up the passkey saved by the last
                    // successful resend, which the field's in-memory copy does not reliably
                    // reflect.
                    TempUserCreds userCredentials = SharedPrefs.getKidharHaiCredentials(context);
                    if(passkey.equals(userCredentials.getPasskey())) {
                        //set the login status to: "passkey accepted" in shared preferences
                        SharedPrefs.setLoginStatus(context, 2);

                        //now we need to redirect the user to accept user password (credentials) activity
                        showAcceptPasswordActivity();

                    } else {
                        Toast.makeText(activityContext, "Invalid code", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activityContext, "Invalid code", Toast.LENGTH_SHORT).show();
                }
            }
        });

        lnkResendPasskey.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)view).setTextColor(0xFF0076A3);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((TextView)view).setTextColor(0xFF00AEEF);
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) break;
                        String phoneNumber = userCredentials.getUserNumber();
                        String passkey = KidharHaiUtils.getRandomPasskey();

                        // This changes only the in-memory copy; the stored passkey is replaced
                        // only if verifyNumber succeeds in checkAccountForNumber, so after a
                        // failed resend the old code still matches.
                        userCredentials.setPasskey(passkey);

                        checkAccountForNumber(phoneNumber, passkey);
                        // Calling performClick reports the handled tap as a click, which Android
                        // expects from views that consume their own touch events, for example for
                        // accessibility services.
                        view.performClick();
                        break;
                }

                return true;
            }
        });

        lnkChangeNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)view).setTextColor(0xFF0076A3);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((TextView)view).setTextColor(0xFF00AEEF);
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) break;
                        //set the user status to: "start", the user will have to repeat the verification steps
                        SharedPrefs.setLoginStatus(context, 0);

                        //clear current user credentials
                        SharedPrefs.addKidharHaiCredentials(getApplicationContext(), "", "", "0");

                        //return to accept user number activity
                        showAcceptUserNumberActivity();
                        // Same as the resend link: the tap is also reported as a click after the
                        // redirect has started.
                        view.performClick();
                        break;
                }

                return true;
            }
        });

        //register hook to receive messages from SMSReaderService
        SMSReaderService.setOnVerifyUserSMSRecievedEventListener(new SMSReaderService.OnVerifyUserSMSRecievedEventListener() {
            @Override
            public void onVerifyUserSMSRecieved(final String passkey) {
                //handle the incoming SMS
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            //show passkey in the text box
                            txtPasskey.setText(passkey);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showAcceptPasswordActivity() {
        Intent acceptUserPasswordActivity = new Intent(this, AcceptUserPasswordActivity.class);
        startActivity(acceptUserPasswordActivity);
        // The transition animations must be set right after startActivity to apply to this switch,
        // and finish removes this screen so Back does not return to it.
        this.overridePendingTransition(R.anim.enter, R.anim.exit);
        finish();
    }

    private void showAcceptUserNumberActivity() {
        Intent acceptUserNumberActivity = new Intent(this, AcceptUserNumberActivity.class);
        startActivity(acceptUserNumberActivity);
        // The animation pair is reversed compared with showAcceptPasswordActivity, so returning to
        // the number screen plays the opposite direction.
        this.overridePendingTransition(R.anim.exit, R.anim.enter);
        finish();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes the title into the support action bar; the setTitle call in onCreate goes through
        // this override.
        getSupportActionBar().setTitle(title);
    }

    private void checkAccountForNumber(final String userNumber, final String passkey) {
        // The dialog cannot be cancelled, which blocks further taps until one of the two callbacks
        // dismisses it.
        dialog = new ProgressDialog(context);
        dialog.setMessage(getResources().getString(R.string.dialog_resending_code));
        dialog.setCancelable(false);
        dialog.show();

        KidharHaiAPI.verifyNumber(context, userNumber, passkey, new KidharHaiAPI.OnVerifyNumberCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if(dialog!=null && dialog.isShowing())
                    dialog.dismiss();

                //check if an account already exist for this number
                try {
                    // getBoolean throws JSONException when "found" is missing or not boolean. That
                    // exception is caught below with a generic toast, and the previously stored
                    // passkey stays in place.
                    boolean accountExist = response.getBoolean("found");
                    if(accountExist) {
                        String userName = response.getString("name");
                        // A found account stores user type flag 0 together with the server's name,
                        // and an unknown number stores 1 with an empty name. Both paths set status
                        // 1 and save the new passkey, and this screen stays open for the code to
                        // be entered.
                        SharedPrefs.setFlagUserType(context, 0);

                        //set the login status to: "number accepted" in shared preferences
                        SharedPrefs.setLoginStatus(context, 1);

                        //save user details in shared preferences
                        SharedPrefs.addKidharHaiCredentials(getApplicationContext(), userName, userNumber, passkey);
                    }
                    else {
                        SharedPrefs.setFlagUserType(context, 1);

                        //set the login status to: "number accepted" in shared preferences
                        SharedPrefs.setLoginStatus(context, 1);

                        //save user details in shared preferences
                        SharedPrefs.addKidharHaiCredentials(getApplicationContext(), "", userNumber, passkey);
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

                // On failure only the error message is shown; SharedPrefs is untouched, so the
                // earlier passkey remains the one accepted.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
