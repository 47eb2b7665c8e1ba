/*
 * Holds two OAuth prefix strings; toString returns the literal text, such as "oauth2:".
 */
package app.auth;

public enum OAuthPrefix {
	OAUTH2("oauth2:"),
	OAUTH2CODE("oauth2code:");

	private final String value;

	OAuthPrefix(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
