package app.keystore;

import app.crypto.service.IdSupplier;

public class BcProvider implements IdSupplier {
    @Override
    public String getDeviceId() {
        return "BC";
    }
}
