package hu.melrevel.eta.model;

/**
 * Holds both values as plain strings; both null by default.
 */
public class LoginCredentials {

	public String username;

	public String password;

	public LoginCredentials() {
	}

    public LoginCredentials(String aUsername, String aPassword) {
        username = aUsername;
        password = aPassword;
    }
    
}
