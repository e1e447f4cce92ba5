/*
 * Supplies the security provider name by platform level: API 28 and above get an empty name, and
 * older releases get "BC".
 */
package app.security.android;

import android.os.Build;

import app.crypto.service.IdSupplier;

public class AndroidIdSupplier implements IdSupplier {
    @Override
    public String getProviderName() {
        String providerName;
        if (Build.VERSION.SDK_INT >= 28) {
            providerName = "";
        } else {
            providerName = "BC";
        }
        return providerName;
    }
}
