/*
 * Groups the string names of a broadcasts authority and of a provider's read and write
 * permissions; it holds no state.
 */
package com.belvaren;

public final class ProviderContract {

    public static final class Permissions {
        public static final String BROADCASTS_AUTHORITY = "com.belvaren.thoriumx.broadcasts";

        public static final String PROVIDER_PERMISSION_READ = "com.belvaren.thoriumxfes.provider.PERMISSION_READ";
        public static final String PROVIDER_PERMISSION_WRITE = "com.belvaren.thoriumxfes.provider.PERMISSION_WRITE";
    }
}
