/*
 * Builds the About screen: an action bar with an up arrow, a rate button that calls
 * KidharHaiUtils.rateOnPlayStore, and four text links. Each link uses a touch listener rather than
 * a click listener. ACTION_DOWN switches the text to a pressed colour, ACTION_UP or ACTION_CANCEL
 * restores the normal colour, and only ACTION_UP goes on to open the target. Two links start
 * in-app activities through openTermsOfServices and openPrivacyPolicy, and the other two send
 * implicit browser and mail intents built from string resources.
 */
package com.tornerex.kidharhai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tornerex.kidharhai.utils.KidharHaiUtils;

public class AboutActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate; openTermsOfServices and openPrivacyPolicy build their
     * explicit intents from it, so they only work once onCreate has run.
     */
    Context context;

    TextView txtCompanyWebsite, txtCompanyEmail, txtTermsOfServices, txtPrivacyPolicy;
    Button btnRateApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        context = this;

        ActionBar ab = getSupportActionBar();
        // Enabling home-as-up shows an up arrow whose press reaches onOptionsItemSelected as
        // android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);
        ab.setTitle(context.getResources().getString(R.string.title_about));
        btnRateApp = (Button) findViewById(R.id.btn_rate_app);
        btnRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KidharHaiUtils.rateOnPlayStore(context);
            }
        });

        txtTermsOfServices = (TextView)findViewById(R.id.txt_term_of_services);
        // The listener returns true for every event so it keeps receiving the gesture; returning
        // false on ACTION_DOWN would stop the later ACTION_UP from arriving, and the link would
        // never open.
        txtTermsOfServices.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)view).setTextColor(0xFF0076A3);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((TextView)view).setTextColor(0xFF00AEEF);
                        // CANCEL shares the colour reset with UP but breaks here, so a gesture the
                        // system takes away, for example to scroll, leaves the colour normal
                        // without opening the page.
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) break;
                        openTermsOfServices();
                        break;
                }

                return true;
            }
        });

        txtPrivacyPolicy = (TextView)findViewById(R.id.txt_privacy_policy);
        txtPrivacyPolicy.setOnTouchListener(new View.OnTouchListener() {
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
                        openPrivacyPolicy();
                        break;
                }

                return true;
            }
        });

        txtCompanyWebsite = (TextView)findViewById(R.id.txt_company_website);
        txtCompanyWebsite.setOnTouchListener(new View.OnTouchListener() {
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
                        // ACTION_VIEW with the parsed link lets whichever installed app handles
                        // that URI's scheme show it.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_company_website)));
                        startActivity(browserIntent);
                        break;
                }

                return true;
            }
        });

        txtCompanyEmail = (TextView)findViewById(R.id.txt_company_email);
        txtCompanyEmail.setOnTouchListener(new View.OnTouchListener() {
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
                        // The recipient is also given in EXTRA_EMAIL as a one-element array, and
                        // the message/rfc822 type limits the chooser titled "Send mail" to apps
                        // that accept mail content.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:" + getResources().getString(R.string.link_company_email)));
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.link_company_email)});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_feedback));
                        startActivity(Intent.createChooser(emailIntent, "Send mail"));
                        break;
                }

                return true;
            }
        });
    }

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the up arrow is handled here: finish returns to the activity below in the back
        // stack instead of starting a new parent, and every other id goes to the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reached only from the terms link's ACTION_UP branch; openPrivacyPolicy below works the same
     * way for the privacy link.
     */
    private void openTermsOfServices() {
        Intent termsOfServicesActivity = new Intent(context, TermsOfServicesActivity.class);
        startActivity(termsOfServicesActivity);
    }

    private void openPrivacyPolicy() {
        Intent privacyPolicyActivity = new Intent(context, PrivacyPolicyActivity.class);
        startActivity(privacyPolicyActivity);
    }
}
