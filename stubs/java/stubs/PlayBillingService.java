package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's in-app billing service (the Play Store is not here). It answers as
 * for a user who has paid for nothing: billing supported, no purchases, no listing details, and
 * for getBuyIntent a purchase screen intent carrying the SKU, its type and the developer payload,
 * from which whoever answers that screen builds the purchase. Only recordOwnedPurchase, which
 * only a test calls, adds an owned purchase. Hand it in where Android binds the Play Store.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private final Context context;
    /** type, SKU, purchase data and signature of each owned purchase */
    private final List<String[]> owned = new ArrayList<String[]>();

    public PlayBillingService(Context context) {
        this.context = context;
    }

    public synchronized void recordOwnedPurchase(String type, String sku, String purchaseData, String signature) {
        owned.add(new String[]{type, sku, purchaseData, signature});
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for any API version and type, where Play answers an unsupported version with
        // an error code.
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent(ACTION_PURCHASE).putExtra("SKU", sku).putExtra("ITEM_TYPE", type)
                .putExtra("DEVELOPER_PAYLOAD", developerPayload);
        Bundle bundle = answer(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // The continuation token is ignored and no continuation token is returned, so every owned
        // purchase of the type comes in one answer, where Play may split them into pages.
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                skus.add(purchase[1]);
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    // Not used by the app: answered as unavailable.
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }
}
