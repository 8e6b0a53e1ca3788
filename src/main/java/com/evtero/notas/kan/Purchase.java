/*
 * Wraps one purchase record. The constructor parses the JSON once and copies its fields out, while
 * keeping the raw text and the signature unchanged so both can be read back exactly as given.
 */
package com.evtero.notas.kan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it: its signed JSON and the signature over it.
 * Nothing in the app creates one.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mPackageName;
    private final int mPurchaseState;
    private final String mDeveloperPayload;

    /**
     * Throws JSONException only when the text is not a JSON object.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Keys are read with optString and optInt, so a missing key yields an empty string or 0
        // rather than an error.
        mSku = o.optString("productId");
        mPackageName = o.optString("packageName");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getSku() { return mSku; }
    public String getPackageName() { return mPackageName; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
