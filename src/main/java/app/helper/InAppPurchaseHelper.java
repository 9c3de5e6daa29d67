/*
 * Links the remove-ads purchase to an activity. purchase() only shows a toast.
 * handleActivityResult is called from the activity's onActivityResult: it claims results carrying
 * REQUEST_CODE and records a completed remove-ads purchase through CommonUtils.saveData.
 */
package app.helper;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The remove-ads purchase. The billing service is not part of this build: this stand-in has no
 * store to reach, so a purchase never starts and the state stays unpaid. A result is read in the
 * billing service's format (RESPONSE_CODE and INAPP_PURCHASE_DATA extras) and saves "Success" for
 * CommonUtils.loadSavedData only when it reports the remove-ads item bought.
 */
public class InAppPurchaseHelper {
    /**
     * handleActivityResult uses this code to pick purchase results out from the activity's other
     * results.
     */
    public static final int REQUEST_CODE = 10001;
    public static final String SKU_REMOVE_ADS = "remove_ads";

    private Activity activity;

    public InAppPurchaseHelper(Activity activity) {
        this.activity = activity;
    }

    public void purchase() {
        Toast.makeText(activity, "Purchase is not available", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when the result belongs to the purchase request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests are left for the caller to handle.
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // A response code of 0 means success in this result format. A missing extra reads as -1
        // and is ignored.
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
            try {
                // A missing purchase data extra passes null to JSONObject, which throws and ends
                // in the catch below.
                JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                if (SKU_REMOVE_ADS.equals(purchase.getString("productId"))
                        && purchase.optInt("purchaseState", -1) == 0) {
                    CommonUtils.saveData(activity, "Success");
                }
            } catch (Exception e) {
                CommonUtils.logInfo("InAppPurchaseHelper", e.toString());
            }
        }
        // Returns true even when the purchase failed or was cancelled, because the result still
        // belonged to this request.
        return true;
    }
}
