// Stand-in of the Intercom Android SDK's user attributes (see Intercom.java).
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public final class UserAttributes {
    private final String email;
    private final Map<String, Object> customAttributes;

    private UserAttributes(String email, Map<String, Object> customAttributes) {
        this.email = email;
        this.customAttributes = customAttributes;
    }

    public static final class Builder {
        private String email;
        private final Map<String, Object> customAttributes = new HashMap<>();

        public Builder withCustomAttribute(String key, Object value) {
            customAttributes.put(key, value);
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(email, new HashMap<>(customAttributes));
        }
    }
}
