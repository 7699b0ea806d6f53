package se.lanteno.dynapp.view.auth;

/**
 * Interface class for credentials handling.
 */
public interface CredentialProvider {
  /**
   * Store the credentials for the given domain and realm.  Will be called by the DialogFragment
   * after the user has entered their information.
   */
  public void setCredentials(String domain, String username, String password, String realm);

  /**
   * Get the domain used for a given realm
   * @return domain or an empty string if no domain found
   */
  public String getDomain(String realm);

  /**
   * Get the username used for a given realm
   * @return username or an empty string if no username found
   */
  public String getUsername(String realm);
}
