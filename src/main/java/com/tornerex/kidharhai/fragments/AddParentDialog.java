/*
 * Shows a dialog for adding a parent's phone number, checks the entry, asks for confirmation and
 * then registers the parent with the server. The constructor wires the views: picking a country in
 * the spinner fills the country code field, and typing in that field switches the spinner to
 * "Other". The contacts button starts a contact picker, and the caller passes the picked contact
 * back through setContactValues. Pressing Add validates the fields and opens a confirmation
 * dialog. Confirming may send the device location by SMS, then calls addParent, which on success
 * stores the parent locally, refreshes the parent list and may send a notice SMS.
 */
package com.tornerex.kidharhai.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tornerex.kidharhai.KidharHaiApplication;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.core.SMSHandler;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.utils.CustomException;
import com.tornerex.kidharhai.utils.KidharHaiDialogs;
import com.tornerex.kidharhai.utils.KidharHaiSMSBuilder;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AddParentDialog {

    Activity activityContext;
    ProgressDialog progressDialog;

    Button btnAddParent, btnCancel, btnSelectContacts;
    EditText txtCountryCode, txtParentNumber, txtParentName;

    Spinner spnCountry;
    /**
     * Maps country names to dialing codes. countryNames holds the keys sorted case-insensitively
     * with "Other" appended last, so size() - 1 is always the position of "Other".
     */
    HashMap<String, String> isdCodes;
    List<String> countryNames;

    Dialog addParentDialog;
    /**
     * When true, confirming also texts the device location to the new number, and the confirmation
     * dialog shows an extra note.
     */
    boolean sendSOSMessage;

    public AddParentDialog(final Activity activity, boolean showSOSMessage) {
        this.activityContext = activity;
        this.sendSOSMessage = showSOSMessage;

        this.addParentDialog = new Dialog(activityContext);
        this.addParentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.addParentDialog.setContentView(R.layout.dialog_add_parent);
        // Stretches the dialog to the full screen width by changing the window's layout attributes
        // in place.
        this.addParentDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        spnCountry = (Spinner) this.addParentDialog.findViewById(R.id.spn_country_name);
        txtCountryCode = (EditText) this.addParentDialog.findViewById(R.id.txt_country_code);
        txtParentNumber = (EditText) this.addParentDialog.findViewById(R.id.txt_parent_number);
        txtParentName = (EditText) this.addParentDialog.findViewById(R.id.txt_dialog_parent_name);
        btnAddParent = (Button) this.addParentDialog.findViewById(R.id.btn_add_parent);
        btnCancel = (Button) this.addParentDialog.findViewById(R.id.btn_cancel);
        txtParentName.requestFocus();

        btnSelectContacts = (Button) this.addParentDialog.findViewById(R.id.btn_select_contacts);
        btnSelectContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

                // If no app can handle the pick, the button does nothing.
                if ((contactPickerIntent.resolveActivity(activityContext.getPackageManager())) != null) {
                    // The picked contact comes back to the activity's onActivityResult under
                    // request code 8881, not to this class.
                    activityContext.startActivityForResult(contactPickerIntent, 8881);
                }
            }
        });

        btnAddParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String countryCode = txtCountryCode.getText().toString();
                String parentPhone = txtParentNumber.getText().toString();
                String parentName = txtParentName.getText().toString();

                // All errors are collected so one dialog lists every problem; the duplicate-number
                // check runs only when the other fields pass.
                List<String> errors = validateParentDetails(countryCode, parentPhone, parentName);
                if (errors.size() > 0) {
                    KidharHaiDialogs.showValidationErrorDialog(
                            activityContext,
                            activityContext.getResources().getString(R.string.lbl_error_dialog_header),
                            errors
                    );
                } else {
                    // The number is combined with the country code before confirmation. That
                    // combined form is what validateParentDetails compared with the stored
                    // parents, and it is the number that is shown, sent and stored.
                    parentPhone = KidharHaiUtils.getFilteredPhoneNumber(countryCode, parentPhone);
                    showSendSMSConfirmation(parentPhone, parentName);
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses the dialog; the typed values stay in the views for a later
                // show.
                if (addParentDialog != null && addParentDialog.isShowing()) {
                    addParentDialog.dismiss();
                }
            }
        });

        isdCodes = KidharHaiUtils.getCountryListWithISDcodes(activity);
        countryNames = new ArrayList<>(isdCodes.keySet());
        Collections.sort(countryNames, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });

        // Appended after sorting so "Other" stays last whatever the country names are.
        countryNames.add("Other");
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, countryNames);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        spnCountry.setAdapter(countryAdapter);
        spnCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String country = (String) adapterView.getAdapter().getItem(position);
                // "Other" and any country without a code clear a listed code from the field so the
                // code can be typed in; a code typed or picked from a contact stays.
                if (isdCodes.get(country) != null) {
                    txtCountryCode.setText(isdCodes.get(country));
                } else {
                    if (isdCodes.containsValue(txtCountryCode.getText().toString()))
                        txtCountryCode.setText("");
                    Toast.makeText(activityContext, "Please add the country code manually.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Starts on India, and the selection listener then fills in its code.
        spnCountry.setSelection(KidharHaiUtils.getIndexForValue(countryNames, "India"));

        // Typing a code by hand switches the spinner to "Other"
        txtCountryCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returns false so the key event still reaches the field and the character is
                // typed.
                spnCountry.setSelection(countryNames.size() - 1);
                return false;
            }
        });

    }

    public void show() {
        if (addParentDialog != null) {
            addParentDialog.show();
        }
    }

    /**
     * sendSMS comes from the confirmation checkbox. The progress dialog cannot be cancelled, so it
     * stays up until one of the callbacks dismisses it.
     */
    private void addParent(final String phoneNumber, final String name, final boolean sendSMS) {
        progressDialog = new ProgressDialog(activityContext);
        progressDialog.setMessage(activityContext.getResources().getString(R.string.dialog_adding_parent));
        progressDialog.setCancelable(false);
        progressDialog.show();

        KidharHaiAPI.addParent(activityContext, phoneNumber, name, new KidharHaiAPI.OnAddParentCallback() {
            @Override
            public void onSuccess(String message) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The parent is stored locally only after the server accepts it, so a failed
                // request leaves the local list unchanged.
                DatabaseManager.getInstance(activityContext).addParent(new Parent(name, phoneNumber));

                // The list fragment is refreshed only when its static flag is set.
                if (ParentListFragment.refreshParentList) {
                    ParentListFragment.refreshParentList();
                }

                if (addParentDialog != null && addParentDialog.isShowing()) {
                    addParentDialog.dismiss();
                }

                if (sendSMS) {
                    KidharHaiSMSBuilder.sendParentAddedSMS(activityContext, phoneNumber);
                }
            }

            @Override
            public void onFailure(CustomException error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // If the lower-cased failure message contains the login error text, all data is
                // cleared and the app restarts instead of showing a toast.
                if (error.getMessage().toLowerCase(Locale.getDefault()).contains(activityContext.getResources().getString(R.string.api_login_error))) {
                    KidharHaiApplication.ClearDataAndStartFresh();
                } else {
                    Toast.makeText(activityContext, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void showSendSMSConfirmation(final String parentNumber, final String parentName) {
        final Dialog dialog = new Dialog(activityContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_for_sms);
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        TextView txtAddParentMessage = (TextView) dialog.findViewById(R.id.txt_confirmation_message);
        txtAddParentMessage.setText(activityContext.getResources().getString(R.string.dialog_add_parent_sms_message));

        TextView txtParentNumber = (TextView) dialog.findViewById(R.id.txt_confirm_number);
        txtParentNumber.setText(parentNumber);

        final CheckBox chkSendSMS = (CheckBox) dialog.findViewById(R.id.chk_send_sms);
        chkSendSMS.setText(activityContext.getResources().getString(R.string.dialog_add_parent_sms_note));

        // In SOS mode the note shows the SOS note followed by the general SMS note on a new line.
        if (sendSOSMessage) {
            TextView txtMessageNote = (TextView) dialog.findViewById(R.id.txt_confirmation_note);
            String noteMessage = new StringBuilder()
                    .append(activityContext.getResources().getString(R.string.dialog_sms_sos_note))
                    .append("\n")
                    .append(activityContext.getResources().getString(R.string.dialog_sms_note)).toString();
            txtMessageNote.setText(noteMessage);
        }

        Button btnPositive = (Button) dialog.findViewById(R.id.btn_confirmation_positive);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog closes first; the main dialog stays open until addParent
                // succeeds.
                dialog.dismiss();

                // The location is sent to this parent before the request and whatever the
                // request's outcome.
                if (sendSOSMessage) {
                    SMSHandler smsHandler = new SMSHandler(activityContext, SMSHandler.TYPE_SOS);
                    smsHandler.sendDeviceLocation(parentNumber);
                }

                addParent(parentNumber, parentName, chkSendSMS.isChecked());
            }
        });

        Button btnNegative = (Button) dialog.findViewById(R.id.btn_confirmation_negative);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private List<String> validateParentDetails(String contryCode, String phoneNumber, String name) {
        List<String> errors = new ArrayList<>();

        // The name must be 3 to 15 characters, so a 2-character name fails and a 5-character one
        // passes. The code must be non-empty and the number at least 5 characters, all counted
        // before any filtering.
        if (name.length() < 3 || name.length() > 15) {
            errors.add(activityContext.getResources().getString(R.string.error_parent_name));
        }

        if (contryCode.length() == 0) {
            errors.add(activityContext.getResources().getString(R.string.error_country_code));
        }

        if (phoneNumber.length() < 5) {
            errors.add(activityContext.getResources().getString(R.string.error_parent_number));
        }

        // This check compares the filtered number exactly with each stored parent's number and
        // stops at the first match, so at most one duplicate error is added.
        if (errors.size() == 0) {
            List<Parent> listParents = DatabaseManager.getInstance(activityContext).getParents();
            phoneNumber = KidharHaiUtils.getFilteredPhoneNumber(contryCode, phoneNumber);

            for (Parent parent : listParents) {
                if (parent.getParentNumber().equals(phoneNumber)) {
                    errors.add(activityContext.getResources().getString(R.string.error_repeated_parent_number));
                    break;
                }
            }
        }

        return errors;
    }

    /**
     * Fills the fields from a picked contact. With a country code, the spinner follows the code
     * and the leading "+" and code are cut off the number. Non-digits are stripped in both
     * branches, and long names are shortened.
     */
    public void setContactValues(int contactCountryCode, String parentPhone, String parentName) {
        // A code of 0 means the picked number carries no country code
        if (contactCountryCode == 0) {
            parentPhone = parentPhone.replaceAll("\\D", "");
            txtParentNumber.setText(parentPhone);
            // This only warns; the number keeps its leading zero in the field.
            if (parentPhone.startsWith("0")) {
                String message = activityContext.getResources().getString(R.string.error_zero_initialting_number);
                Toast.makeText(activityContext, message, Toast.LENGTH_LONG).show();
            }
        } else {
            // The int code becomes text so it can be compared with the field and used to measure
            // how much to cut from the number.
            String countryCode = "" + contactCountryCode;
            // The spinner moves only when the code differs, because moving it runs onItemSelected,
            // which may rewrite the code field. The code is set again just after either way.
            if (!txtCountryCode.getText().toString().equals(countryCode)) {
                String key = KidharHaiUtils.getKeyOfValue(isdCodes, countryCode);
                if (key != null) {
                    int keyPosition = KidharHaiUtils.getIndexForValue(countryNames, key);
                    spnCountry.setSelection(keyPosition);
                } else {
                    spnCountry.setSelection(countryNames.size() - 1);
                }
            }

            txtCountryCode.setText(countryCode);

            // Expects the number to start with "+" and the code. For code 91 and "+91 12345
            // 67890", the substring leaves " 12345 67890", which becomes "1234567890" after
            // non-digits are stripped.
            parentPhone = parentPhone.substring(countryCode.length() + 1, parentPhone.length());
            parentPhone = parentPhone.replaceAll("\\D", "");
            txtParentNumber.setText(parentPhone);
        }

        // A name over 15 characters is cut to its first word, then to 14 characters if it is still
        // too long. "Grandmother Home" (16 characters) becomes "Grandmother", and a 20-letter
        // single word keeps its first 14 letters.
        if (parentName.length() > 15) {
            if (parentName.matches(".*\\s+.*")) {
                int whiteSpaceIndex = parentName.indexOf(' ');
                parentName = parentName.substring(0, whiteSpaceIndex);
            }

            if (parentName.length() > 15) {
                parentName = parentName.substring(0, 14);
            }
        }

        txtParentName.setText(parentName);
    }

}
