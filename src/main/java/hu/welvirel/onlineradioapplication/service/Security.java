/*
 * verifyPurchase decodes the stored base64 key on every call and checks a SHA1withRSA signature
 * over the UTF-8 bytes of the data. Any failure along the way becomes false.
 */
package hu.welvirel.onlineradioapplication.service;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the store's public key (base64 X.509, RSA).
 */
public class Security {

    private final String base64PublicKey;

    public Security(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    public boolean verifyPurchase(String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // A mismatch returns false: a signature made over one text fails for any edited
            // version of that text, as BillingTest shows.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Malformed base64, an unusable key or null input end up here; the error is logged
            // with its stack trace and the purchase is treated as unverified.
            MyLog.addMessage("verifyPurchase", e);
            return false;
        }
    }
}
