/*
 * Pairs a code with a name; the no-argument form leaves both null.
 */
package hu.melrevel.eta.model;

public class LoginCredentials {

	public String code;

	public String name;

	public LoginCredentials() {
	}

    public LoginCredentials(String aCode, String aName) {
        code = aCode;
        name = aName;
    }
    
}
