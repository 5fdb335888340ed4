/*
 * A click handler that opens the registration dialog on the login dialog's activity, then
 * dismisses the login dialog.
 */
package com.velbevik.view.fragment.login;

import android.view.View;

final class RegisterClickListener implements View.OnClickListener {
    private final LoginGuideDialog owner;

    public RegisterClickListener(LoginGuideDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        RegisterGuideDialog.show(owner.getActivity().getSupportFragmentManager());
        owner.dismiss();
    }

}
