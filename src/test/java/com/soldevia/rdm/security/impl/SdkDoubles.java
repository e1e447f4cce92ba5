/*
 * Lets tests replace ExecutorRegistry's static services through reflection and build SDK objects
 * without running their constructors. install writes a named static field directly, so a double
 * stays in place for every later caller until install is called again with null. store and
 * deviceKeys make the doubles that go into those fields.
 */
package com.soldevia.rdm.security.impl;

import app.crypto.api.CertificateHelper;
import app.crypto.api.SecureStore;
import app.rdm.dispatch.ExecutorRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Map;

/**
 * Test doubles for the rules that run without the hidden store: an in-memory key/value store and
 * a device key holder put in ExecutorRegistry's place, and instances built without their
 * constructors (which load the native library).
 */
public class SdkDoubles {

    /**
     * registryField must name a field declared in ExecutorRegistry; an unknown name throws
     * NoSuchFieldException. The value is written with a null target, so the field must be static.
     */
    public static void install(String registryField, Object service) throws Exception {
        Field field = ExecutorRegistry.class.getDeclaredField(registryField);
        field.setAccessible(true);
        field.set(null, service);
    }

    /** fetchValue answers from the map ("" when absent); the other store calls do nothing. */
    public static SecureStore store(Map<String, String> values) {
        // fetchValue's second argument is used as the key. Any method other than fetchValue
        // answers null.
        return (SecureStore) Proxy.newProxyInstance(SecureStore.class.getClassLoader(), new Class<?>[]{SecureStore.class},
                (proxy, method, args) -> method.getName().equals("fetchValue") ? values.getOrDefault((String) args[1], "") : null);
    }

    /** Holds one device key pair for every alias. */
    public static CertificateHelper deviceKeys(KeyPair keyPair) {
        // Writes are accepted and dropped: storeKeyPair reports true but keeps nothing, and
        // getCertificate always answers null.
        return new CertificateHelper() {
            public String getCertificate(String where, String alias) { return null; }
            public boolean storeKeyPair(String where, KeyPair pair, String cert, String alias) { return true; }
            public PrivateKey loadPrivateKey(String where, String alias) { return keyPair.getPrivate(); }
            public void deleteKeyEntry(String where, String alias) { }
            public void upgradeKeyStore(String where, String source) { }
        };
    }

    @SuppressWarnings("unchecked")
    public static <T> T withoutConstructor(Class<T> type, Object... fieldValues) throws Exception {
        // Unsafe.allocateInstance creates the object with every field at its default and runs no
        // constructor or field initializer, so only the fields set here hold values.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        T instance = (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
        for (int i = 0; i < fieldValues.length; i += 2) {
            Field field = type.getDeclaredField((String) fieldValues[i]);
            field.setAccessible(true);
            field.set(instance, fieldValues[i + 1]);
        }
        return instance;
    }
}
