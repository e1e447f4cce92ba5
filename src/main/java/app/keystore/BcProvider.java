/*
 * Supplies the fixed provider name "BC" through the IdSupplier interface.
 */
package app.keystore;

import app.crypto.service.IdSupplier;

public class BcProvider implements IdSupplier {
    @Override
    public String getProviderName() {
        return "BC";
    }
}
