/*
 * Asks the user for a domain, username and password for one realm and hands them to a
 * CredentialProvider. newInstance sets the provider on the object and puts the realm in the
 * arguments. onCreateDialog builds the form, prefilling the domain and username the provider
 * already has for that realm. OK, or the done key on the password field, calls submitCredentials,
 * which passes the values with the realm, hides the keyboard and dismisses; cancelling passes all
 * nulls instead. The instance is retained across configuration changes, which keeps the provider,
 * because only the realm is stored in the arguments.
 */
package se.lanteno.dynapp.view.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.LocalizationManager;

/**
 * Simple modal dialog for getting the credentials for a domain/url
 */
public class AuthDialog extends DialogFragment implements TextView.OnEditorActionListener {

  /**
   * Set only by newInstance and never saved in the arguments.
   */
  private CredentialProvider credentialProvider;
  private String realm;
  private EditText domainInput;
  private EditText usernameInput;
  private EditText passwordInput;
  private TextView domainLabel;
  private TextView usernameLabel;
  private TextView passwordLabel;
  private ImageView domainLockStatus;

  public static AuthDialog newInstance(CredentialProvider provider, String realm) {
    AuthDialog dialog = new AuthDialog();
    dialog.setProvider(provider);
    Bundle args = new Bundle();
    // Without a realm the key is absent, so getString later returns null and setCredentials gets a
    // null realm, which AuthActivityHost ignores.
    if (realm != null) args.putString("realm", realm);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);
  }

  /**
   * Uses the realm field set in onCreateDialog; the domain is read even while its field is
   * disabled.
   */
  private void submitCredentials() {
    String domain = domainInput.getText().toString();
    String username = usernameInput.getText().toString();
    String password = passwordInput.getText().toString();

    // send the credentials to the credential handler
    credentialProvider.setCredentials(domain, username, password, realm);

    // make sure the keyboard is hidden
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

    dismiss();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(LocalizationManager.getInstance().getString(AppResources.StringIds.backend_auth_title));
    builder.setPositiveButton(LocalizationManager.getInstance().getString(AppResources.StringIds.button_ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        submitCredentials();
      }
    });
    builder.setNegativeButton(LocalizationManager.getInstance().getString(AppResources.StringIds.button_cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // cancel, unlike dismiss, leads to onCancel, which clears the attempt and hides the
        // keyboard.
        getDialog().cancel();
      }
    });

    // Get the layout inflater
    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Inflate the layout
    View view = inflater.inflate(AppResources.LayoutIds.backend_auth, null);

    domainLabel = (TextView)view.findViewById(AppResources.IdRes.domain_label);
    usernameLabel = (TextView)view.findViewById(AppResources.IdRes.username_label);
    passwordLabel = (TextView)view.findViewById(AppResources.IdRes.password_label);
    domainInput = (EditText)view.findViewById(AppResources.IdRes.domain);
    usernameInput = (EditText)view.findViewById(AppResources.IdRes.username);
    passwordInput = (EditText)view.findViewById(AppResources.IdRes.password);
    // Only the password field handles the done key; see onEditorAction.
    passwordInput.setOnEditorActionListener(this);
    domainLockStatus = (ImageView)view.findViewById(AppResources.IdRes.domainLockStatus);

    // set the labels
    setLabels();

    // get the realm if any
    realm = getArguments().getString("realm");

    // if the domain field has content, display it and make it read-only
    if (!TextUtils.isEmpty(credentialProvider.getDomain(realm))) {
      // A domain already known for the realm is filled in and locked; with none, the field stays
      // editable and the icon keeps its layout image.
      domainInput.setText(credentialProvider.getDomain(realm));
      domainInput.setEnabled(false);
      domainLockStatus.setImageResource(AppResources.DrawableRes.ic_lock_black);
    }
    // The username is prefilled even when empty; the password is never prefilled.
    usernameInput.setText(credentialProvider.getUsername(realm));

    // Toggles editing of the domain and swaps between the closed and open lock images.
    domainLockStatus.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (domainInput.isEnabled()) {
          domainInput.setEnabled(false);
          domainLockStatus.setImageResource(AppResources.DrawableRes.ic_lock_black);
        } else {
          domainInput.setEnabled(true);
          domainLockStatus.setImageResource(AppResources.DrawableRes.ic_lock_open_black);
        }
      }
    });

    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    builder.setView(view);

    // Create the AlertDialog object and show the keyboard when it is displayed
    AlertDialog dialog = builder.create();
    // Asks for the soft keyboard to show as soon as the dialog window appears.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    return dialog;
  }

  private void setLabels() {
    domainLabel.setText(LocalizationManager.getInstance().getString(AppResources.StringIds.backend_auth_domain));
    usernameLabel.setText(LocalizationManager.getInstance().getString(AppResources.StringIds.backend_auth_username));
    passwordLabel.setText(LocalizationManager.getInstance().getString(AppResources.StringIds.backend_auth_password));
  }

  /**
   * Also runs when the dialog is closed with the back key; the null realm makes AuthActivityHost
   * store nothing.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    // cancel the authentication attempt by removing the credentials
    credentialProvider.setCredentials(null, null, null, null);
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
  }

  /**
   * Returns true only for the done action, so other keys keep their default handling.
   */
  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
    boolean handled = false;
    // handle the case when the user hits 'done' when in the password field
    if (EditorInfo.IME_ACTION_DONE == actionId) {
      submitCredentials();
      handled = true;
    }
    return handled;
  }

  private void setProvider(CredentialProvider provider) {
    this.credentialProvider = provider;
  }
}
