package com.evtero.notas.kan;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.jasypt.util.text.BasicTextEncryptor;

public class KanKeeper {
    public static final String KAN_TAG = "KanKeeper";

    private static final boolean kan_debug = false;


    private static final String LOG_TAG = "KanKeeper";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";


    /**
     * Verifies that the data was signed with the given signature.
     * The data is in JSON format and signed with a private key.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData     the signed JSON string (signed, not encrypted)
     * @param signature      the signature for the data, signed with the private key
     * @return true if the data is present and correctly signed
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null or empty argument fails before any decoding, so a purchase with missing fields is
        // rejected with false instead of throwing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            Log.e(LOG_TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // A malformed key is not caught here. generatePublicKey throws IllegalArgumentException,
        // which propagates out of this method instead of becoming false.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(LOG_TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey  public key associated with the developer account
     * @param signedData signed data from server
     * @param signature  server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] sig;
        try {
            // Bad Base64 in the signature yields false, unlike a bad key, which throws.
            sig = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e("ContentValues", "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(sig)) {
                Log.e("ContentValues", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("ContentValues", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("ContentValues", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("ContentValues", "Signature exception.");
        }
        return false;
    }

    /**
     * Accepts a purchase only if every check passes, in this order: a valid signature over the
     * original JSON, the expected SKU, the expected package name, purchase state 0, and a
     * developer payload that decrypts to the expected marker. A null purchase returns false.
     */
    public static boolean verifyKan(Purchase p, BasicTextEncryptor textEncryptor) {
        if (p != null) {
            // The signature is checked first and logged as an error. The later field checks log
            // only at verbose level.
            if (!verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5a9+YV9OBGvmFqv88zqQOHLPmt1f+vzUXChq4tgSKRk5n+sAb1s6tyBdxju/ELpAnDBpJezXrR7jzco3ZfIhjEknIFQmiaUCKWg4H4R2E79wVFKF1UcTSWMLuuls+Wb4T4ubFxKZBVn1oP5KJTVSDQRsO2URUHxktiFBnKAxkO6nH4nXNNXfunno7J1kCo/IWdBXfOmWwlKJ06pd7urwkS0Z4KuTS6WnFPpOiZfQ/LWV+ZdRjhmFwzP9eB9wi2BH3rTdyOxIByuopAMexHjLl6UcnMdnkFuzxYlfeJUGWVwde4bZwKFM8qnODpThBZR+bNzRdm7JCD7xo7lRaeIonwIDAQAB",
                    p.getOriginalJson(), p.getSignature())) {
                Log.e(KAN_TAG, "Signature verification failed");
                return false;
            }

            String premium_sku = "premium_notes";

            if (!p.getSku().equals(premium_sku)) {
                Log.v(KAN_TAG, "Bad sku");
                return false;
            }
            if (!p.getPackageName().equals("com.evtero.notas")) {
                Log.v(KAN_TAG, "Bad packagename");
                return false;
            }
            if (p.getPurchaseState() != 0) {
                Log.v(KAN_TAG, "Bad purchase state");
                return false;
            }
            // jasypt's decrypt throws rather than returning null when the payload was not made
            // with the same password. That exception propagates to the caller instead of producing
            // false.
            if (!textEncryptor.decrypt(p.getDeveloperPayload()).equals("kanload")) {
                Log.v(KAN_TAG, "Bad payload");
                return false;
            }
        }else{
            Log.d(KAN_TAG, "Purchase is null");
            return false;
        }
        return true;
    }

}
