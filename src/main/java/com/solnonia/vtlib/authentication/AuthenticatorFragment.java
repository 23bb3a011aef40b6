/*
 * Drives a login screen and passes its input to an injected login presenter. The login button and
 * the no-network dialog's retry and continue actions trim the typed credentials and hand them to
 * the presenter. The presenter calls back through the LoginListener methods to show progress,
 * errors or a no-network dialog, or to forward a final result to the host activity. The form can
 * be prefilled from the launching intent or from a private preferences file that stores the last
 * login, an optional saved password and the save-password flag. Calls must run in order:
 * newInstance sets the AUTH_TYPE argument, onAttach reads it together with the context and
 * preferences, onCreate injects the dependencies, and onCreateView then builds the form from all
 * of them.
 */
package com.solnonia.vtlib.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.activities.freeregistration.FreeRegistrationTask;
import com.solnonia.vtlib.activities.freeregistration.SignUpActivity;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.dialogs.ForgotPasswordDialog;
import com.solnonia.vtlib.dialogs.AppVersionTooOldDialog;
import com.solnonia.vtlib.dialogs.ErrorDialogFragment;
import com.solnonia.vtlib.dialogs.MessageDialog;
import com.solnonia.vtlib.dialogs.NoNetworkDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.model.impl.VtLanguage;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.util.NetworkChecker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

/**
 * Keeps its instance across configuration changes, so the field values survive an activity
 * recreate while the views are rebuilt. It is the presenter's LoginListener, and it is the
 * NoNetworkDialog listener whose onRetry and onContinueWithoutNetwork start a new attempt.
 */
public final class AuthenticatorFragment extends Fragment implements AuthContracts.LoginListener, NoNetworkDialog.NoNetworkDialogListener {

    /**
     * Static holder for the newInstance factory, created once when the class loads.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * The four injected fields are null until onCreate runs the injector; the getters and null
     * checks below throw through Intrinsics if they are read before that.
     */
    @Inject
    public VtDevicePreferences devicePrefs;
    @Inject
    public NetworkChecker networkUtils;
    @Inject
    public AuthContracts.LoginPresenter authenticatorPresenter;
    @Inject
    public OkHttpHelper okHttpHelper;
    /**
     * Application context captured in onAttach; toasts and strings use it on the paths that run
     * when the fragment is not resumed.
     */
    private Context appContext;
    private EditText accountNameEt;
    private EditText passwordEt;
    private LinearLayout signUpSuccessLL;
    private TextView signupNotificationMessageTv;
    /**
     * Set in onActivityCreated, either to a dialog already registered under the "ProgressDialog"
     * tag or to a new one, and used only by showProgress.
     */
    private ProgressDialogFragment progressDialog;
    /**
     * accountType comes from the activity intent's ACCOUNT_TYPE extra and authTokenType from the
     * fragment's AUTH_TYPE argument; onAttach is the only place that sets either one.
     */
    private String accountType;
    private String authTokenType;
    /**
     * Request code passed with setTargetFragment when the no-network dialog is shown.
     */
    private final int dialogRequestCode = 2;
    /**
     * Keys inside privatePrefs. The LAST_PASSWD entry is written only while the SAVE_PASSWD flag
     * is true, and it is removed when the checkbox is cleared or when the user logs in with the
     * flag off.
     */
    private final String lastLoginKey = "com.solnonia.vtlib.authentication.AuthenticatorFragment.LAST_LOGIN";
    private final String lastPasswordKey = "com.solnonia.vtlib.authentication.AuthenticatorFragment.LAST_PASSWD";
    /**
     * Name of the private SharedPreferences file that holds the three keys above.
     */
    private final String accountPrefsName = "com.solnonia.vtlib.authentication.AuthenticatorFragment.ACCOUNT_PREFS";
    private final String savePasswordKey = "com.solnonia.vtlib.authentication.AuthenticatorFragment.SAVE_PASSWD";
    private SharedPreferences privatePrefs;
    /**
     * Email from a successful sign-up, shown in the sign-up message and sent by the resend task;
     * it stays "" until onActivityResult receives a result.
     */
    private String resentEmail = "";

    /**
     * Inner task that supplies the hooks FreeRegistrationTask needs to resend the registration
     * email for resentEmail, reading the outer fragment's state each time.
     */
    private final class ResendEmailTask extends FreeRegistrationTask {
        public ResendEmailTask(OkHttpHelper okHttpHelper) {
            super(okHttpHelper);
        }

        @Override
        public Map<String, String> buildRequestParams() {
            Map<String, String> map = (Map<String, String>) (new HashMap<String, String>());
            map.put("accountName", resentEmail);
            map.put("resetPassword", "true");
            map.put("email", resentEmail);
            return map;
        }

        @Override
        public String getErrorMessage() {
            String errorMessage = AuthenticatorFragment.this.getString(R.string.error_email_resend_failed);
            Intrinsics.checkExpressionValueIsNotNull(errorMessage, "getString(R.string.error_email_resend_failed)");
            return errorMessage;
        }

        @Override
        protected void showResentDialog() {
            MessageDialog.Companion messageDialogFactory = MessageDialog.Companion;
            String title = AuthenticatorFragment.this.getString(R.string.email_resent);
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            String messageFormat = AuthenticatorFragment.this.getString(R.string.email_resent_message);
            Intrinsics.checkExpressionValueIsNotNull(messageFormat, "getString(R.string.email_resent_message)");
            Object[] formatArgs = new Object[]{resentEmail};
            String message = String.format(messageFormat, Arrays.copyOf(formatArgs, formatArgs.length));
            Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(format, *args)");
            messageDialogFactory.newInstance(title, message, null, null).show(AuthenticatorFragment.this.requireFragmentManager(), "ResentEmail");
        }

        @Override
        protected FragmentManager getFragmentManagerForTask() {
            FragmentManager fragmentManager = AuthenticatorFragment.this.requireFragmentManager();
            Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "this@AuthenticatorFragme\u2026.requireFragmentManager()");
            return fragmentManager;
        }

        @Override
        protected Activity getActivityForTask() {
            FragmentActivity activity = AuthenticatorFragment.this.requireActivity();
            Intrinsics.checkExpressionValueIsNotNull(activity, "this@AuthenticatorFragment.requireActivity()");
            return (Activity) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        super.onAttach(context);
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context.applicationContext");
        this.appContext = applicationContext;
        // Mode 0 is Context.MODE_PRIVATE, so only this app can open the file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(this.accountPrefsName, 0);
        Intrinsics.checkExpressionValueIsNotNull(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        this.privatePrefs = sharedPreferences;
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            String authType = arguments.getString("AUTH_TYPE");
            if (authType != null) {
                this.authTokenType = authType;
                FragmentActivity activity = this.requireActivity();
                Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
                Intent intent = activity.getIntent();
                // The null check below throws IllegalStateException if the host activity was
                // started without an ACCOUNT_TYPE extra.
                String accountTypeExtra = intent.getStringExtra("ACCOUNT_TYPE");
                Intrinsics.checkExpressionValueIsNotNull(accountTypeExtra, "requireActivity().intent\u2026ctivity.ARG_ACCOUNT_TYPE)");
                this.accountType = accountTypeExtra;
                return;
            }
        }

        // Reached when there are no arguments or they have no AUTH_TYPE; newInstance is the path
        // that always sets it.
        throw new IllegalArgumentException("AUTH_TYPE argument required");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injects before super.onCreate so every @Inject field is set before onCreateView and the
        // click listeners read them.
        VtApplication.Companion.getInstance().getAppComponent().authenticatorComponentBuilder().fragment(this).build().inject(this);
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its fields, across activity recreation, including the recreate
        // caused by the language buttons.
        this.setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reuses a progress dialog that the fragment manager still holds under the
        // "ProgressDialog" tag, for example after a rotation, so a second one is not created.
        ProgressDialogFragment dialog = (ProgressDialogFragment) this.requireFragmentManager().findFragmentByTag("ProgressDialog");
        if (dialog == null) {
            Context context = this.appContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
            }

            dialog = ProgressDialogFragment.newInstance("", context.getString(R.string.authenticating), false);
            Intrinsics.checkExpressionValueIsNotNull(dialog, "ProgressDialogFragment.n\u2026g.authenticating), false)");
        }

        progressDialog = dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        AuthContracts.LoginPresenter presenter = authenticatorPresenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("authenticatorPresenter");
        }

        presenter.cancelLogin();
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        // setupAccountName and setupPasswordFields assign accountNameEt and passwordEt; the login
        // listener and the dialog callbacks read those fields, so these calls must run before any
        // click.
        this.setupAccountName(view);
        this.initLanguageButtons(view);
        this.setupPasswordFields(view);
        this.setupForgotPassword(view);
        this.setupSignUp(view);
        // Reads both fields, trims them, saves the login preferences, then checks that neither is
        // empty before submitting.
        view.findViewById(R.id.loginBtn).setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                EditText field = getAccountNameEt(AuthenticatorFragment.this);
                CharSequence text = (CharSequence) field.getText().toString();
                // trim whitespace and control characters from both ends
                int startIndex = 0;
                // Trims every char at or below a space at each end. For "  bob\t" (length 6),
                // startIndex goes 0, 1, 2 and stops at 'b'; endIndex drops from 5 to 4 at the tab;
                // the result is subSequence(2, 5) = "bob".
                int endIndex = text.length() - 1;
                int startFound = 0;

                while (startIndex <= endIndex) {
                    boolean match = text.charAt(startFound == 0 ? startIndex : endIndex) <= ' ';
                    if (startFound == 0) {
                        if (!match) {
                            startFound = 1;
                        } else {
                            ++startIndex;
                        }
                    } else {
                        if (!match) {
                            break;
                        }

                        --endIndex;
                    }
                }

                // All-blank input moves startIndex past endIndex, so the result is ""; empty input
                // skips the loop and also gives "".
                String username = text.subSequence(startIndex, endIndex + 1).toString();
                field = getPasswordEt(AuthenticatorFragment.this);
                text = (CharSequence) field.getText().toString();
                startIndex = 0;
                endIndex = text.length() - 1;
                startFound = 0;

                while (startIndex <= endIndex) {
                    boolean match = text.charAt(startFound == 0 ? startIndex : endIndex) <= ' ';
                    if (startFound == 0) {
                        if (!match) {
                            startFound = 1;
                        } else {
                            ++startIndex;
                        }
                    } else {
                        if (!match) {
                            break;
                        }

                        --endIndex;
                    }
                }

                String password = text.subSequence(startIndex, endIndex + 1).toString();
                // The username is saved before validation, so even an empty username overwrites
                // the stored last login. The password is stored or removed according to the
                // save-password flag.
                SharedPreferences loginPrefs = getPrivatePrefs(AuthenticatorFragment.this);
                SharedPreferences.Editor loginEditor = loginPrefs.edit().putString(getLastLoginKey(AuthenticatorFragment.this), username);
                if (loginPrefs.getBoolean(getSavePasswordKey(AuthenticatorFragment.this), false)) {
                    loginEditor.putString(getLastPasswordKey(AuthenticatorFragment.this), password);
                } else {
                    loginEditor.remove(getLastPasswordKey(AuthenticatorFragment.this));
                }

                loginEditor.apply();
                // Only one error shows per click: an empty username is reported first, and the
                // password is checked only when the username is present.
                if (TextUtils.isEmpty((CharSequence) username)) {
                    getAccountNameEt(AuthenticatorFragment.this).setError((CharSequence) AuthenticatorFragment.this.getString(R.string.error_required_username));
                    getAccountNameEt(AuthenticatorFragment.this).requestFocus();
                } else if (TextUtils.isEmpty((CharSequence) password)) {
                    getPasswordEt(AuthenticatorFragment.this).setError((CharSequence) AuthenticatorFragment.this.getString(R.string.error_required_password));
                    getPasswordEt(AuthenticatorFragment.this).requestFocus();
                } else {
                    submitCredentials(username, password);
                }

            }
        }));
        Resources resources = this.getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "resources");
        Configuration configuration = resources.getConfiguration();
        // The low four bits of screenLayout hold the screen size class; 1 and 2 are the two
        // smallest classes, and only they get the mobile window background.
        int screenSize = configuration.screenLayout & 15;
        if (screenSize == 2 || screenSize == 1) {
            FragmentActivity activity = this.requireActivity();
            Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
            Window window = activity.getWindow();
            window.setBackgroundDrawableResource(R.drawable.mobile_login_background);
        }

        return view;
    }

    /**
     * Each of the three buttons stores its language in devicePrefs and recreates the activity. The
     * button for the current default locale is drawn at full opacity and the others are dimmed.
     */
    private final void initLanguageButtons(View view) {
        final View langEnLL = view.findViewById(R.id.langEnLL);
        final View langEsLL = view.findViewById(R.id.langEsLL);
        final View langFrLL = view.findViewById(R.id.langFrLL);
        langEnLL.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                getDevicePrefs().setAppVtLanguage(VtLanguage.ENGLISH);
                // Recreating the activity rebuilds the views under the new language, while this
                // retained fragment keeps its fields.
                requireActivity().recreate();
            }
        }));
        langFrLL.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                getDevicePrefs().setAppVtLanguage(VtLanguage.CANADA_FRENCH);
                requireActivity().recreate();
            }
        }));
        langEsLL.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                getDevicePrefs().setAppVtLanguage(VtLanguage.MEXICO_SPANISH);
                requireActivity().recreate();
            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(langEnLL, "langEnLL");
        // All three buttons start dimmed; the switch below brings exactly one back to full
        // opacity.
        langEnLL.setAlpha(0.6F);
        Intrinsics.checkExpressionValueIsNotNull(langEsLL, "langEsLL");
        langEsLL.setAlpha(0.6F);
        Intrinsics.checkExpressionValueIsNotNull(langFrLL, "langFrLL");
        langFrLL.setAlpha(0.6F);
        VtLanguage.Companion languageCompanion = VtLanguage.Companion;
        Locale locale = Locale.getDefault();
        Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.getDefault()");
        VtLanguage lang = languageCompanion.fromLocale(locale);
        // Any language other than Canadian French or Mexican Spanish highlights the English
        // button.
        switch (lang) {
            case CANADA_FRENCH:
                langFrLL.setAlpha(1.0F);
                break;
            case MEXICO_SPANISH:
                langEsLL.setAlpha(1.0F);
                break;
            default:
                langEnLL.setAlpha(1.0F);
                break;
        }

    }

    /**
     * Binds passwordEt, prefills it when the save flag is set, and wires the save and
     * show-password checkboxes to privatePrefs and the field's input type.
     */
    private final void setupPasswordFields(final View view) {
        View temp = view.findViewById(R.id.passwordEt);
        Intrinsics.checkExpressionValueIsNotNull(temp, "view.findViewById(R.id.passwordEt)");
        this.passwordEt = (EditText) temp;
        SharedPreferences prefs = privatePrefs;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("privatePrefs");
        }

        boolean savePassword = prefs.getBoolean(savePasswordKey, false);
        EditText passwordField;
        // With the flag on, the stored password is put in the field, or "" if none was saved.
        if (savePassword) {
            passwordField = passwordEt;
            if (passwordField == null) {
                Intrinsics.throwUninitializedPropertyAccessException("passwordEt");
            }

            prefs = privatePrefs;
            if (prefs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("privatePrefs");
            }

            passwordField.setText((CharSequence) prefs.getString(lastPasswordKey, ""));
        }

        CheckBox savePasswordCb = (CheckBox) view.findViewById(R.id.savePasswordCb);
        Intrinsics.checkExpressionValueIsNotNull(savePasswordCb, "savePasswordCb");
        // Sets the initial checked state before the listener is attached, so restoring the state
        // does not write back to the preferences.
        savePasswordCb.setChecked(savePassword);
        // The R.bool.activate_save_password resource decides whether the user can change the
        // checkbox; when it is false the checkbox also gets a different text color.
        savePasswordCb.setEnabled(this.getResources().getBoolean(R.bool.activate_save_password));
        if (!this.getResources().getBoolean(R.bool.activate_save_password)) {
            savePasswordCb.setTextColor(-7829368);
        }

        savePasswordCb.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intrinsics.checkParameterIsNotNull(buttonView, "<anonymous parameter 0>");
                // Saves the new flag. Clearing it also removes any stored password in the same
                // edit, so turning saving off forgets the last password at once.
                SharedPreferences.Editor editor = getPrivatePrefs(AuthenticatorFragment.this).edit().putBoolean(getSavePasswordKey(AuthenticatorFragment.this), isChecked);
                if (!isChecked) {
                    editor.remove(getLastPasswordKey(AuthenticatorFragment.this));
                }

                editor.apply();
            }
        }));
        CheckBox showPasswordCb = (CheckBox) view.findViewById(R.id.showPasswordCb);
        showPasswordCb.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean b) {
                Intrinsics.checkParameterIsNotNull(buttonView, "<anonymous parameter 0>");
                // Saves the cursor position before switching between the two input types and puts
                // it back afterwards, so the cursor stays where it was.
                int selectionStart = getPasswordEt(AuthenticatorFragment.this).getSelectionStart();
                getPasswordEt(AuthenticatorFragment.this).setInputType(b ? 145 : 129);
                getPasswordEt(AuthenticatorFragment.this).setSelection(selectionStart);
            }
        }));
    }

    /**
     * Chooses the account name with this priority: the HOS_USER_ID and HOS_DOMAIN extras joined as
     * "id@domain" with the field locked; else the ACCOUNT_NAME extra; else the last saved login
     * with the field enabled.
     */
    private final void setupAccountName(View view) {
        View accountNameView = view.findViewById(R.id.accountNameEt);
        Intrinsics.checkExpressionValueIsNotNull(accountNameView, "view.findViewById(R.id.accountNameEt)");
        this.accountNameEt = (EditText) accountNameView;
        FragmentActivity activity = this.requireActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
        Intent userIdIntent = activity.getIntent();
        String hosId = userIdIntent.getStringExtra("HOS_USER_ID");
        activity = this.requireActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
        Intent domainIntent = activity.getIntent();
        String domain = domainIntent.getStringExtra("HOS_DOMAIN");
        activity = this.requireActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
        Intent accountNameIntent = activity.getIntent();
        String lastAccountName = accountNameIntent.getStringExtra("ACCOUNT_NAME");
        EditText accountNameField;
        // Both extras must be present. For example, an id "driver7" and domain "fleet" give
        // "driver7@fleet", and the user cannot edit that name.
        if (hosId != null && domain != null) {
            lastAccountName = hosId + "@" + domain;
            accountNameField = accountNameEt;
            if (accountNameField == null) {
                Intrinsics.throwUninitializedPropertyAccessException("accountNameEt");
            }

            accountNameField.setEnabled(false);
        } else if (lastAccountName == null) {
            SharedPreferences prefs = privatePrefs;
            if (prefs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("privatePrefs");
            }

            lastAccountName = prefs.getString(lastLoginKey, "");
            accountNameField = accountNameEt;
            if (accountNameField == null) {
                Intrinsics.throwUninitializedPropertyAccessException("accountNameEt");
            }

            accountNameField.setEnabled(true);
        }

        accountNameField = accountNameEt;
        if (accountNameField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("accountNameEt");
        }

        // The prefs lookup defaults to "", so a first launch with no extras shows an empty field.
        accountNameField.setText((CharSequence) lastAccountName);
    }

    /**
     * The R.bool.activate_forgot_password resource controls whether the link is enabled and what
     * text color it gets; a click opens ForgotPasswordDialog with the trimmed account name.
     */
    private final void setupForgotPassword(View view) {
        TextView forgotPassword = (TextView) view.findViewById(R.id.forgotPasswordTv);
        Intrinsics.checkExpressionValueIsNotNull(forgotPassword, "forgotPassword");
        forgotPassword.setEnabled(this.getResources().getBoolean(R.bool.activate_forgot_password));
        if (!this.getResources().getBoolean(R.bool.activate_forgot_password)) {
            forgotPassword.setTextColor(-7829368);
        }

        forgotPassword.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                EditText field = getAccountNameEt(AuthenticatorFragment.this);
                CharSequence text = (CharSequence) field.getText().toString();
                int startIndex = 0;
                int endIndex = text.length() - 1;
                int startFound = 0;

                while (startIndex <= endIndex) {
                    boolean match = text.charAt(startFound == 0 ? startIndex : endIndex) <= ' ';
                    if (startFound == 0) {
                        if (!match) {
                            startFound = 1;
                        } else {
                            ++startIndex;
                        }
                    } else {
                        if (!match) {
                            break;
                        }

                        --endIndex;
                    }
                }

                String accountName = text.subSequence(startIndex, endIndex + 1).toString();
                // The dialog is shown without a tag.
                ForgotPasswordDialog.newInstance(accountName).show(AuthenticatorFragment.this.requireFragmentManager(), (String) null);
            }
        }));
    }

    /**
     * Does nothing unless devicePrefs reports free registration support. signUpSuccessLL and
     * signupNotificationMessageTv are bound only here, and updateSignupMessage needs both.
     */
    private final void setupSignUp(View view) {
        VtDevicePreferences prefs = devicePrefs;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("devicePrefs");
        }

        if (prefs.getSupportFreeRegistration()) {
            View found = view.findViewById(R.id.signUpSuccessLL);
            Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.signUpSuccessLL)");
            this.signUpSuccessLL = (LinearLayout) found;
            found = view.findViewById(R.id.signupNotificationMessageTv);
            Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.s\u2026nupNotificationMessageTv)");
            this.signupNotificationMessageTv = (TextView) found;
            TextView signUpTv = (TextView) view.findViewById(R.id.signupTv);
            Intrinsics.checkExpressionValueIsNotNull(signUpTv, "signUpTv");
            signUpTv.setVisibility(View.VISIBLE);
            signUpTv.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SignUpActivity.class);
                    // Request code 1 is the one onActivityResult checks for the sign-up result.
                    startActivityForResult(intent, 1);
                }
            }));
            // Each tap starts a new ResendEmailTask, which sends whatever resentEmail holds at
            // that moment.
            view.findViewById(R.id.resendTv).setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    (new ResendEmailTask(getOkHttpHelper())).execute(new Void[0]);
                }
            }));
            // Fills the message right away, so a retained resentEmail from an earlier sign-up
            // shows again after the view is recreated.
            this.updateSignupMessage();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == -1) {
            if (data == null) {
                Intrinsics.throwNpe();
            }

            Bundle extras = data.getExtras();
            if (extras == null) {
                Intrinsics.throwNpe();
            }

            String email = extras.getString("result_intent_extra_email", "");
            Intrinsics.checkExpressionValueIsNotNull(email, "data!!.extras!!.getStrin\u2026y.EXTRA_INTENT_EMAIL, \"\")");
            this.resentEmail = email;
            this.updateSignupMessage();
        }

    }

    /**
     * Appends resentEmail inside a font-color tag to the success text and renders the result as
     * HTML. The success layout is made visible only when the email is non-empty, and this method
     * never hides it again.
     */
    private final void updateSignupMessage() {
        String signupMessage = this.getString(R.string.signup_success_message) + " <font color=#0000FF>" + this.resentEmail + "</font>";
        TextView messageTv = this.signupNotificationMessageTv;
        if (messageTv == null) {
            Intrinsics.throwUninitializedPropertyAccessException("signupNotificationMessageTv");
        }

        messageTv.setText((CharSequence) Html.fromHtml(signupMessage));
        if (!TextUtils.isEmpty((CharSequence) this.resentEmail)) {
            LinearLayout successLayout = this.signUpSuccessLL;
            if (successLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("signUpSuccessLL");
            }

            successLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sends the trimmed credentials with both stored types to the presenter's authenticate; each
     * missing field throws through Intrinsics before the call.
     */
    private final void submitCredentials(String username, String password) {
        AuthContracts.LoginPresenter presenter = authenticatorPresenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("authenticatorPresenter");
        }

        String type = accountType;
        if (type == null) {
            Intrinsics.throwUninitializedPropertyAccessException("accountType");
        }

        String tokenType = authTokenType;
        if (tokenType == null) {
            Intrinsics.throwUninitializedPropertyAccessException("authTokenType");
        }

        presenter.authenticate(username, password, type, tokenType);
    }

    @Override
    public void showMessage(String message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        if (this.isResumed()) {
            AppVersionTooOldDialog.newInstance(message).show(this.requireFragmentManager(), "AppVersionTooOldDialog");
        } else {
            Context context = this.appContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
            }

            Toast.makeText(context, (CharSequence) message, 0).show();
        }

    }

    @Override
    public void onLoginResult(boolean responsePresent, String accountName, int networkConnectionAttempts) {
        Intrinsics.checkParameterIsNotNull(accountName, "accountName");
        if (this.isResumed()) {
            NoNetworkDialog.Companion noNetworkDialogFactory = NoNetworkDialog.Companion;
            Resources resources = this.getResources();
            Intrinsics.checkExpressionValueIsNotNull(resources, "resources");
            NetworkChecker checker = this.networkUtils;
            if (checker == null) {
                Intrinsics.throwUninitializedPropertyAccessException("networkUtils");
            }

            NoNetworkDialog noNetDialog = noNetworkDialogFactory.newInstance(resources, accountName, networkConnectionAttempts, responsePresent, checker.isNetworkAvailable(), true);
            // Makes this fragment the dialog's target with request code 2, so the listener methods
            // below can receive the user's choice.
            noNetDialog.setTargetFragment((Fragment) this, this.dialogRequestCode);
            noNetDialog.show(this.requireFragmentManager(), (String) null);
        } else {
            Context toastContext = this.appContext;
            if (toastContext == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
            }

            Context stringContext = this.appContext;
            if (stringContext == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
            }

            Toast.makeText(toastContext, (CharSequence) stringContext.getString(R.string.error_login_failed_no_network), 1).show();
        }

    }

    @Override
    public void navigateTo(String accountName) {
        Intrinsics.checkParameterIsNotNull(accountName, "accountName");
        Intent intent = (new Intent()).putExtra("LOGIN_WITHOUT_SYNC", true).putExtra("authAccount", accountName);
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        this.handleActivityResult(-1, intent);
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        Intrinsics.checkParameterIsNotNull(dialog, "dialog");
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        Intrinsics.checkParameterIsNotNull(dialog, "dialog");
    }

    @Override
    public void showError(String message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        if (this.isResumed()) {
            ErrorDialogFragment.newInstance(message).show(this.requireFragmentManager(), "LoginFailedDialog");
        } else {
            Context context = this.appContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
            }

            Toast.makeText(context, (CharSequence) message, 0).show();
        }

    }

    @Override
    public void showProgress(boolean show) {
        if (show) {
            ProgressDialogFragment dialog = progressDialog;
            if (dialog == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progressDialog");
            }

            dialog.showDialog(this.getFragmentManager());
        } else {
            ProgressDialogFragment dialog = progressDialog;
            if (dialog == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progressDialog");
            }

            dialog.dismissIfResumed();
        }

    }

    @Override
    public void handleActivityResult(int result, Intent intent) {
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        // The cast throws ClassCastException if the host activity does not implement
        // AuthResultNotifier.ActivityResultHandler.
        AuthResultNotifier.ActivityResultHandler listener = (AuthResultNotifier.ActivityResultHandler) this.getActivity();
        if (listener != null) {
            listener.handleActivityResult(result, intent);
        }

    }

    @Override
    public void onRetry(DialogFragment dialog) {
        Intrinsics.checkParameterIsNotNull(dialog, "dialog");
        EditText field = accountNameEt;
        if (field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("accountNameEt");
        }

        CharSequence text = (CharSequence) field.getText().toString();
        int startIndex = 0;
        int endIndex = text.length() - 1;
        int startFound = 0;

        while (startIndex <= endIndex) {
            boolean match = text.charAt(startFound == 0 ? startIndex : endIndex) <= ' ';
            if (startFound == 0) {
                if (!match) {
                    startFound = 1;
                } else {
                    ++startIndex;
                }
            } else {
                if (!match) {
                    break;
                }

                --endIndex;
            }
        }

        String username = text.subSequence(startIndex, endIndex + 1).toString();
        field = passwordEt;
        if (field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("passwordEt");
        }

        text = (CharSequence) field.getText().toString();
        startIndex = 0;
        endIndex = text.length() - 1;
        startFound = 0;

        while (startIndex <= endIndex) {
            boolean match = text.charAt(startFound == 0 ? startIndex : endIndex) <= ' ';
            if (startFound == 0) {
                if (!match) {
                    startFound = 1;
                } else {
                    ++startIndex;
                }
            } else {
                if (!match) {
                    break;
                }

                --endIndex;
            }
        }

        String password = text.subSequence(startIndex, endIndex + 1).toString();
        AuthContracts.LoginPresenter presenter = authenticatorPresenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("authenticatorPresenter");
        }

        String type = accountType;
        if (type == null) {
            Intrinsics.throwUninitializedPropertyAccessException("accountType");
        }

        String tokenType = authTokenType;
        if (tokenType == null) {
            Intrinsics.throwUninitializedPropertyAccessException("authTokenType");
        }

        presenter.authenticate(username, password, type, tokenType);
    }

    @Override
    public void onContinueWithoutNetwork(DialogFragment dialog, String accountType) {
        Intrinsics.checkParameterIsNotNull(dialog, "dialog");
        EditText field = accountNameEt;
        if (field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("accountNameEt");
        }

        CharSequence text = (CharSequence) field.getText().toString();
        int startIndex = 0;
        int endIndex = text.length() - 1;
        int startFound = 0;

        while (startIndex <= endIndex) {
            boolean match = text.charAt(startFound == 0 ? startIndex : endIndex) <= ' ';
            if (startFound == 0) {
                if (!match) {
                    startFound = 1;
                } else {
                    ++startIndex;
                }
            } else {
                if (!match) {
                    break;
                }

                --endIndex;
            }
        }

        String username = text.subSequence(startIndex, endIndex + 1).toString();
        field = passwordEt;
        if (field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("passwordEt");
        }

        text = (CharSequence) field.getText().toString();
        startIndex = 0;
        endIndex = text.length() - 1;
        startFound = 0;

        while (startIndex <= endIndex) {
            boolean match = text.charAt(startFound == 0 ? startIndex : endIndex) <= ' ';
            if (startFound == 0) {
                if (!match) {
                    startFound = 1;
                } else {
                    ++startIndex;
                }
            } else {
                if (!match) {
                    break;
                }

                --endIndex;
            }
        }

        String password = text.subSequence(startIndex, endIndex + 1).toString();
        AuthContracts.LoginPresenter presenter = authenticatorPresenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("authenticatorPresenter");
        }

        // Calls the presenter's login with just the two credentials, instead of authenticate with
        // the account and token types.
        presenter.login(username, password);
    }

    /**
     * Public getters for the injected fields; each throws if it is read before onCreate has
     * injected it.
     */
    public final VtDevicePreferences getDevicePrefs() {
        VtDevicePreferences prefs = this.devicePrefs;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("devicePrefs");
        }

        return prefs;
    }

    public final OkHttpHelper getOkHttpHelper() {
        OkHttpHelper helper = this.okHttpHelper;
        if (helper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("okHttpHelper");
        }

        return helper;
    }

    /**
     * Static accessors that let the anonymous listeners read private state; each throws if the
     * view or preferences field has not been set yet.
     */
    public static final EditText getAccountNameEt(AuthenticatorFragment fragment) {
        EditText field = fragment.accountNameEt;
        if (field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("accountNameEt");
        }

        return field;
    }

    public static final EditText getPasswordEt(AuthenticatorFragment fragment) {
        EditText field = fragment.passwordEt;
        if (field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("passwordEt");
        }

        return field;
    }

    public static final SharedPreferences getPrivatePrefs(AuthenticatorFragment fragment) {
        SharedPreferences prefs = fragment.privatePrefs;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("privatePrefs");
        }

        return prefs;
    }

    /**
     * The three key accessors return constant strings and never throw.
     */
    public static final String getLastLoginKey(AuthenticatorFragment fragment) {
        return fragment.lastLoginKey;
    }

    public static final String getLastPasswordKey(AuthenticatorFragment fragment) {
        return fragment.lastPasswordKey;
    }

    public static final String getSavePasswordKey(AuthenticatorFragment fragment) {
        return fragment.savePasswordKey;
    }

    /**
     * Factory holder; newInstance is the supported way to create the fragment with its required
     * argument.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Stores authType under AUTH_TYPE, the argument onAttach requires; a fragment created
         * without this factory fails in onAttach with IllegalArgumentException.
         */
        public AuthenticatorFragment newInstance(String authType) {
            Intrinsics.checkParameterIsNotNull(authType, "authType");
            Bundle args = new Bundle();
            args.putString("AUTH_TYPE", authType);
            AuthenticatorFragment fragment = new AuthenticatorFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Delegates to the private constructor; the marker argument is ignored, and the static
         * field passes null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
