/*
 * Declares the two contracts of the login flow: a presenter that takes credentials, logs in and
 * can cancel, and a listener that drives the view (navigation, progress, messages, errors),
 * receives the login outcome and also handles activity results.
 */
package com.solnonia.vtlib.authentication;

public interface AuthContracts {

    interface LoginPresenter {
        void authenticate(String accountName, String accountPassword, String accountHost, String protocol);

        void login(String accountName, String accountPassword);

        void cancelLogin();
    }

    interface LoginListener extends AuthResultNotifier.ActivityResultHandler {
        void navigateTo(String accountName);

        void showProgress(boolean show);

        void showMessage(String message);

        void showError(String error);

        void onLoginResult(boolean result, String accountName, int authErrorCode);
    }

}
