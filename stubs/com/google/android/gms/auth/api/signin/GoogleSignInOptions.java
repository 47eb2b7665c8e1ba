// Sign-in stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which is not on
// Maven Central: the options a sign-in asks for (scopes, email, a preset account name).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<>(), false, null);

    final List<Scope> scopes;
    final boolean email;
    final String accountName;

    GoogleSignInOptions(List<Scope> scopes, boolean email, String accountName) {
        this.scopes = scopes;
        this.email = email;
        this.accountName = accountName;
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private boolean email;
        private String accountName;

        public Builder(GoogleSignInOptions options) {
            this.scopes = new ArrayList<>(options.scopes);
            this.email = options.email;
            this.accountName = options.accountName;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestEmail() {
            this.email = true;
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes), email, accountName);
        }
    }
}
