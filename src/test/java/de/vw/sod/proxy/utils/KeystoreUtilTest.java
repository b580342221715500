/*
 * Checks KeystoreUtil on a JKS store made by stubs/make-stores.sh. The right password validates
 * the store, while a wrong password or non-store bytes do not. Loading with a wrong password gives
 * an empty array rather than an exception.
 */
package de.vw.sod.proxy.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.sod.proxy.Support;

import org.junit.jupiter.api.Test;

/** KeystoreUtil's loading and validity check of JKS stores. */
class KeystoreUtilTest {

    @Test
    void validity() throws Exception {
        char[] password = Support.PASSWORD.toCharArray();
        byte[] store = KeystoreUtil.getKeystoreContent(Support.store("proxy-keystore"), password);
        assertTrue(KeystoreUtil.isKeyStoreValid(store, password));
        assertFalse(KeystoreUtil.isKeyStoreValid(store, "wrong".toCharArray()));
        assertFalse(KeystoreUtil.isKeyStoreValid("no store".getBytes(), password));
        assertEquals(0, KeystoreUtil.getKeystoreContent(Support.store("proxy-keystore"), "wrong".toCharArray()).length);
    }
}
