package com.welvavex.agmantra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvavex.agmantra.R;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.country.Country;
import com.welvavex.agmantra.country.CountryService;
import com.welvavex.agmantra.api.sso.SsoAccountClient;
import com.welvavex.agmantra.api.sso.request.SsoAccountRequest;
import com.welvavex.agmantra.view.CountryAdapter;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.view.FontLoader;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registration form fragment. It loads the country list on a background thread, validates the form
 * locally and submits the account request on a second background thread. Spinner position 0 is
 * always a "select" placeholder, so spinner position N maps to countries.get(N - 1).
 */
public class SignUpFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    // Task names
    private static final String REGISTER_TASK_NAME = "register sso account";
    /**
     * Each name is set on its worker thread and then looked up with DateFormatter.isThreadRunning,
     * so a second thread is not started while one with that name is still running.
     */
    private static final String FETCH_COUNTRIES_TASK_NAME = "fetch country list";

    // Regular expressions for validation
    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Password must be 8 to 20 characters and contain at least one digit, one lowercase letter,
     * one uppercase letter and one of @ # $ %. For example, "Abcdef1@" passes and "abcdef1@" fails
     * because it has no uppercase letter.
     */
    private static final String PASSWORD_REGEX = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{8,20})";

    /**
     * Email validator
     */
    private java.util.regex.Pattern emailPattern;

    /**
     * Password validator
     */
    private java.util.regex.Pattern passwordPattern;

    /**
     * The countries.
     */
    private volatile List<Country> countries = null;

    /**
     * The selected country.
     */
    private Country selectedCountry = null;

    /**
     * The selected country index.
     */
    private int selectedCountryIndex = -1;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The patterns are compiled whenever the view is created, so the validators can only be
        // used after onCreateView has run.
        emailPattern = java.util.regex.Pattern.compile(EMAIL_REGEX);
        passwordPattern = java.util.regex.Pattern.compile(PASSWORD_REGEX);
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    /**
     * Builds the list of countries from the ISO country codes known to the device.
     */
    private void loadCountries() {
        // Fallback list used when the server list cannot be fetched. Names come from the device's
        // default locale and are left unsorted.
        String[] temp = Locale.getISOCountries();
        List<Country> local = new ArrayList<Country>(temp.length);
        Country country;
        Locale locale;
        for (String str : temp) {
            // An empty language with a country code gives a locale whose display country is the
            // country name alone.
            locale = new Locale("", str);
            country = new Country(0, locale.getDisplayCountry(), locale.getCountry(), 0);
            local.add(country);
        }
        countries = local;
    }

    /**
     * Sets up the title bar, buttons and terms text, and starts loading the country list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Title Bar
        View titleBar = getView().findViewById(R.id.title_bar);
        titleBar.setPadding(0, getResources().getDimensionPixelSize(R.dimen.app_bar_top_padding), 0, 0);
        titleBar.findViewById(R.id.done_btn).setVisibility(View.INVISIBLE);
        ((TextView) titleBar.findViewById(R.id.titletext)).setText(R.string.registration_title_submit);

        // Hook up submit button
        Button submitButton = (Button) getView().findViewById(R.id.signup);
        submitButton.setOnClickListener(this);

        // Hook up discard button
        TextView discardButton = (TextView) getView().findViewById(R.id.discard_btn);
        discardButton.setOnClickListener(this);

        // Populate the terms legal information text with HTML links
        TextView txtTerms = (TextView) getView().findViewById(R.id.txt_registration);
        String terms = getString(R.string.registration_message_terms);
        txtTerms.setText(Html
                .fromHtml(String.format(
                        terms,
                        "<a href=\"" + getString(R.string.dnt_terms_of_use_url) + "\">",
                        "</a>",
                        "<a href=\"https://www.agdata.example/DataUse/\">",
                        "</a>")));
        txtTerms.setLinkTextColor(Color.BLUE);
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());

        // Load fonts
        Typeface textFaceLight = FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE, getActivity());
        discardButton.setTypeface(textFaceLight);

        // Bind action
        EditText confirm = (EditText) getView().findViewById(R.id.verify_et_password);
        confirm.setOnEditorActionListener(new SubmitOnEditorAction());

        // Fetch the list of countries available for selection and populate the spinner.
        // The list is loaded asynchronously in a separate thread.
        final WelvavexBaseActivity activity = (WelvavexBaseActivity) getActivity();
        // Progress is shown before the thread check, so the branch that skips the fetch must hide
        // it again.
        activity.showProgressDialogRes(R.string.Loading);
        // If not already loading, load countries asynchronously.
        // If no network is present, use the local list and stop waiting.
        // Each fragment instance names its own fetch, so a new instance is not held back by an old one's.
        final String fetchTaskName = FETCH_COUNTRIES_TASK_NAME + System.identityHashCode(this);
        if (!DateFormatter.isThreadRunning(fetchTaskName)) {
            Thread fetchCountriesThread = new Thread() {

                @Override
                public void run() {
                    if (isAdded()) {
                        try {
                            // If device is connected to the network, fetch countries from server and store in local memory cache
                            if (DateFormatter.isNetworkAvailable(getActivity())) {
                                Session session = Session.getInstance(getActivity().getApplicationContext());
                                CountryService cService = new CountryService();
                                // This replaces the whole list. The spinner indexes into it
                                // positionally, so it must not be replaced or reordered after the
                                // spinner is populated.
                                List<Country> fetched = cService.fetchCountries(session, getActivity().getApplicationContext());

                                // Sort countries to be used in country selection.
                                Collections.sort(fetched);
                                countries = fetched;
                            } else {
                                loadCountries();
                            }
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                            // Any IOException falls back to the device's ISO country list, so the
                            // spinner always gets populated.
                            loadCountries();
                            activity.showToastRes(R.string.No_Network);
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadCountries();
                            activity.showToastRes(R.string.No_Network);
                        } finally {
                            // This is in finally so that the spinner is filled and progress is
                            // dismissed on both the server path and the fallback path.
                            populateCountrySpinner();
                            // Dismiss progress bar.
                            activity.dismissProgressDialog();
                        }
                    }
                }
            };
            fetchCountriesThread.setName(fetchTaskName);
            fetchCountriesThread.start();
        } else {
            // The country list is already being fetched.
            activity.dismissProgressDialog();
        }
    }

    /**
     * Repopulates the country spinner.
     */
    @Override
    public void onResume() {
        // Populate the country selection spinner.
        populateCountrySpinner();
        // The spinner is rebuilt before the superclass call.
        super.onResume();
    }

    /**
     * Populate spinner with the list of countries.<br>
     * Auto-select the spinner to the country corresponding to the locale country code found from calling getCountryCode method.
     */
    private void populateCountrySpinner() {
        // This method is called from the fetch thread, so the list is built here and only the view
        // update is posted to the UI thread.
        if (isAdded()) {
            final WelvavexBaseActivity activity = (WelvavexBaseActivity) getActivity();
            // Populate the country list with a default selection at the top.
            final ArrayList<String> listOfCountries;
            if (countries != null) {
                // Capacity is one extra for the placeholder entry at index 0.
                listOfCountries = new ArrayList<String>(countries.size() + 1);
                listOfCountries.add(0, getString(R.string.select));
                // Display the list of retrieved supported countries.
                String locationCountryCode = getCountryCode(getActivity());
                Country autoCountry;
                for (Country country : countries) {
                    autoCountry = country;
                    // equalsIgnoreCase is needed because getCountryCode may return lowercase,
                    // while the stored codes and locale country codes may be uppercase.
                    if (locationCountryCode.equalsIgnoreCase(autoCountry.getIsoCode())) {
                        selectedCountry = autoCountry;
                        // This is computed before the name is added, so it is the country's index
                        // in countries. For example, a match on the first country gives size 1,
                        // minus 1, which is 0, and the spinner shows position 1. If nothing
                        // matches, the index stays -1 and the spinner shows the placeholder at
                        // position 0.
                        selectedCountryIndex = listOfCountries.size() - 1;
                    }
                    listOfCountries.add(autoCountry.getName());
                }
                // Android views must be touched only on the UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showCountries(listOfCountries);
                    }
                });
            }
        }
    }

    /**
     * Will try to retrieve the current SIM Country; if for any reason this fails, gracefully fall back to getting the network API
     * and then to the device locale.
     * 
     * @return The country Code in ISO-3166 alpha-2 form.
     */
    public String getCountryCode(final Context applicationContext) {
        // The lookup order is SIM country, then network country (not on CDMA phones), then the
        // configured locale. Only two-letter values are accepted from telephony.
        String locationCountryCode = null;
        try {
            TelephonyManager manager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                String simCountryIso = manager.getSimCountryIso();
                if (simCountryIso != null && simCountryIso.length() == 2) { // SIM country code is available
                    // Locale.US keeps lowercasing independent of the user's locale.
                    locationCountryCode = simCountryIso.toLowerCase(Locale.US);
                } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    // network country is unreliable on CDMA devices
                    String networkCountryIso = manager.getNetworkCountryIso();
                    if (networkCountryIso != null && networkCountryIso.length() == 2) { // get network country code
                        locationCountryCode = networkCountryIso.toLowerCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
            // Telephony failures are swallowed so that the locale fallback still runs.
            e.printStackTrace();
        }
        if (locationCountryCode == null || locationCountryCode.trim().length() == 0) {
            // This can be an empty string if the locale has no country, in which case no country
            // is preselected.
            locationCountryCode = getActivity().getResources().getConfiguration().locale.getCountry();
        }
        return locationCountryCode;
    }

    /**
     * Updates the spinner view with a list of available country names.
     * 
     * @param listOfCountries
     *            the list of countries descriptions.
     */
    private void showCountries(final List<String> listOfCountries) {
        if (isAdded()) {
            Spinner spinner = (Spinner) getView().findViewById(R.id.spinner_country_list);
            CountryAdapter aCountryAdapter = new CountryAdapter(getActivity(), R.layout.spinner_item, listOfCountries);
            aCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(aCountryAdapter);
            spinner.setOnItemSelectedListener(this);
            // The offset of +1 skips the placeholder. An index of -1 selects the placeholder
            // itself.
            spinner.setSelection(selectedCountryIndex + 1);
        }
    }

    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.signup:
                submitRegistration();
                break;
            case R.id.discard_btn:
                getActivity().finish();
                break;
        }
    }

    /**
     * Checks run in a fixed order: missing fields, email format, password strength, password
     * match, then network. Only the first failure is reported.
     */
    private void submitRegistration() {
        // Read all input fields and report syntax errors on invalid (null or empty) fields if any
        final String firstName = readField(R.id.et_firstname, R.id.tv_firstname);
        final String lastName = readField(R.id.et_lastname, R.id.tv_lastname);
        // Company is optional. A label ID of -1 means no label is colored.
        final String companyName = readField(R.id.et_companyname, -1);
        final String email = readField(R.id.signup_email, R.id.tv_emailid);
        final String password = readField(R.id.et_password, R.id.tv_password);
        final String confirm = readField(R.id.verify_et_password, R.id.tv_verified_password);
        if (selectedCountry == null) {
            // Mark the country label as missing.
            readField(-1, R.id.tv_countryname);
        }

        final WelvavexBaseActivity activity = (WelvavexBaseActivity) getActivity();

        if (isEmpty(firstName) || isEmpty(lastName) || isEmpty(email) || isEmpty(password) || isEmpty(confirm) || selectedCountry == null) {
            activity.showToastRes(R.string.registration_error_missing_fields);
            return;
        }

        // Validate the email format is valid.
        if (!isValidEmail(email)) {
            // Report that the email format is invalid.
            activity.showToastRes(R.string.registration_error_invalid_email_format);
            return;
        }

        // validate password strength.
        else if (!isValidPassword(password)) {
            activity.showToastRes(R.string.registration_error_passwords_not_strong);
            return;
        }

        // check retyped password and password match.
        else if (!password.equals(confirm)) {
            activity.showToastRes(R.string.registration_error_passwords_mismatch);
            return;
        }

        // Check network availability
        else if (!DateFormatter.isNetworkAvailable(getActivity())) {
            activity.showToastRes(R.string.registration_error_nonetwork);
            return;
        } else { // No validation error and network is available
            activity.showProgressDialogRes(R.string.registration_message_registration_progress);

            // Send registration
            final String timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
            final SsoAccountRequest request = new SsoAccountRequest(email, password,
                    firstName, lastName, companyName, selectedCountry.getIsoCode(),
                    null, timezone, true);

            if (!DateFormatter.isThreadRunning(REGISTER_TASK_NAME)) {
                Thread registerTask = new Thread() {

                    @Override
                    public void run() {
                        // getActivity() is called here on the worker thread, after the request has
                        // been sent off.
                        Session session = Session.getInstance(getActivity().getApplicationContext());
                        SsoAccountClient ssoClient = new SsoAccountClient();

                        try {
                            String serverResponse = ssoClient.createSsoAccount(session, SignUpFragment.this.getActivity()
                                    .getApplicationContext(),
                                    request);
                            if (isAdded() && getActivity() != null) {
                                if (serverResponse != null) {
                                    // The server echoes the email on success. Any other non-null
                                    // text is treated as an error message.
                                    if (serverResponse.equals(email)) {
                                        // Analytics Event
                                        activity.trackEventRes(R.string.ScoutCategory_Login, R.string.CommonAction_Register);
                                        // Handle successfully account registration; set username and password on login fragment.
                                        Intent intent = new Intent();
                                        // These extras hand the new credentials back to the
                                        // activity that started this screen.
                                        intent.putExtra("user_name", email);
                                        intent.putExtra("password", password);
                                        getActivity().setResult(Activity.RESULT_OK, intent);
                                        getActivity().finish();
                                    } else {
                                        // Analytics Event
                                        activity.trackEventRes(R.string.ScoutCategory_Login, R.string.CommonAction_Error,
                                                R.string.Event_Login_RegisterFailure);
                                        // Present error message to user.
                                        String msg = getString(R.string.registration_error_server);
                                        if (msg != null) {
                                            // The server text is inserted into the localized error
                                            // format string.
                                            activity.showToast(String.format(msg, serverResponse));
                                        }
                                    }
                                }
                                // Dismiss progress dialog.
                                activity.dismissProgressDialog();
                            }
                        } catch (IOException e) {
                            // Only IOException is caught here. Progress is still hidden by the
                            // finally block.
                            activity.showToastRes(R.string.No_Network);
                            e.printStackTrace();
                        } finally {
                            // Dismiss progress bar even in case an error is found.
                            activity.dismissProgressDialog();
                        }
                    }
                };
                // This name is what the isThreadRunning check above looks up, which blocks duplicate
                // submissions while a request is in flight.
                registerTask.setName(REGISTER_TASK_NAME);
                registerTask.start();
            } else {
                // dismiss progress bar if sso account is already being registered.
                activity.dismissProgressDialog();
            }
        }
    }

    /**
     * Check if a string is empty.
     * 
     * @param s
     *            the string to check for an empty value.
     * @return <code>true</code> if the string is empty, else <code>false</code>.
     */
    private boolean isEmpty(final String s) {
        // A trimmed, all-whitespace entry counts as empty because readField trims its value.
        return s.length() == 0;
    }

    /**
     * Read the values of a field in a signup form.
     * 
     * @param fieldId
     *            the ID of the EditText field containing the text data.
     * @param labelId
     *            the ID of the TextView element associated with the field. If the field is missing data, the TextView label color
     *            will change to red.
     * @return the trimmed text read from the edit field or null if no field was read.
     */
    private String readField(final int fieldId, final int labelId) {
        // A negative or unknown fieldId finds no view, and null is returned.
        EditText view = (EditText) getView().findViewById(fieldId);
        String value = null;
        if (view != null) {
            value = view.getText().toString().trim();
        }
        TextView text = (TextView) getView().findViewById(labelId);
        if (text != null) {
            if (value == null || value.length() == 0) {
                // Red marks a missing value and black clears an earlier mark on a later
                // submission.
                text.setTextColor(Color.RED);
            } else {
                text.setTextColor(Color.BLACK);
            }
        }
        return value;
    }

    /**
     * Validate whether a string matches the email pattern.
     * 
     * @param email
     *            the email to validate.
     * @return <code>true</code> if the email is valid, else <code>false</code>.
     */
    public boolean isValidEmail(final String email) {
        return emailPattern.matcher(email).matches();
    }

    /**
     * Validate whether a string matches the password pattern.
     * 
     * @param password
     *            the password to validate.
     * @return <code>true</code> if the password is valid, else <code>false</code>.
     */
    public boolean isValidPassword(final String password) {
        return passwordPattern.matcher(password).matches();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch (parent.getId()) {
            case R.id.spinner_country_list:
                // handle country list selection.
                if (pos == 0) {
                    // Position 0 is the placeholder, so choosing it clears the selection and fails
                    // the missing-fields check.
                    selectedCountry = null; // default selection.
                } else {
                    // On item selected, get the country object from its description.
                    selectedCountry = countries.get(pos - 1);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // No need to know when no country is selected.
    }

    private class SubmitOnEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Submits on the Search or Done actions, or on a key event whose action is key-down
            // and whose key code is Enter.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) ||
                    ((event != null) && ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                submitRegistration();
            }
            // Returning false lets the editor also apply its default handling of the action.
            return false;
        }
    }
}
