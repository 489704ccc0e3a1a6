// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 8, which
// talks to the Play Store). It plays a store on this device: it connects at once, answers product
// details for whatever product ids are asked (each a subscription with one offer), holds no
// purchase until a test puts one in place with setTestPurchase, ends every purchase flow as
// cancelled by the user, and acknowledges purchases it holds. Answers come on the main looper.
// Purchases are kept per application, so each test's application starts unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {

    /**
     * Only some of the library's response codes are defined here; ITEM_ALREADY_OWNED,
     * ITEM_NOT_OWNED and NETWORK_ERROR, among others, are missing.
     */
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
    }

    /**
     * Only subscriptions are defined; the library also has INAPP for one-time products, for which
     * this stub gives no offers and no purchases.
     */
    public @interface ProductType {
        String SUBS = "subs";
    }

    /** The price every product of the stand-in store is offered at. */
    private static final String PRICE = "€2.99";

    /** The purchases and connected clients of one application: the store as seen on this device. */
    private static final class Store {
        final List<Purchase> purchases = new ArrayList<>();
        final List<BillingClient> connected = new ArrayList<>();
    }

    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private static synchronized Store storeOf(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Store store = STORES.get(app);
        if (store == null) {
            store = new Store();
            STORES.put(app, store);
        }
        return store;
    }

    /**
     * Test access: puts in place a bought, not yet acknowledged purchase of productId for the
     * application of context (null takes every purchase away). Connected clients' listeners hear of
     * the new purchase, as of one made outside the app.
     */
    public static void setTestPurchase(Context context, String productId) {
        Store store = storeOf(context);
        List<BillingClient> clients;
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            store.purchases.clear();
            if (productId != null) {
                purchase = new Purchase(productId, UUID.randomUUID().toString(),
                        "GPA." + Math.abs(UUID.randomUUID().getMostSignificantBits() % 10000000000000000L),
                        System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED);
                store.purchases.add(purchase);
            }
            clients = new ArrayList<>(store.connected);
        }
        if (purchase == null) return;
        List<Purchase> update = Collections.singletonList(purchase);
        for (BillingClient client : clients) {
            client.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), update));
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;
        private boolean autoReconnect;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            this.autoReconnect = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (pendingPurchasesParams == null || !pendingPurchasesParams.oneTimeProducts) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(context, listener, autoReconnect);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Store store;
    private final PurchasesUpdatedListener listener;
    private final boolean autoReconnect;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener, boolean autoReconnect) {
        this.store = storeOf(context);
        this.listener = listener;
        this.autoReconnect = autoReconnect;
    }

    /**
     * The library binds to the Play Store and may later call onBillingServiceDisconnected; this
     * stub never calls it, and it has no endConnection or isReady.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connect();
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!usable()) {
            post(() -> responseListener.onProductDetailsResponse(disconnected(),
                    new QueryProductDetailsResult(Collections.emptyList())));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.productList) {
            details.add(detailsOf(p.productId, p.productType));
        }
        post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(details)));
    }

    /** Opens the purchase flow; the user always leaves it without buying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity and params are ignored, so no purchase screen opens and the offer token is
        // never checked; the library opens the Play purchase screen for the chosen offer.
        if (!usable()) return disconnected();
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow."), null));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!usable()) {
            post(() -> responseListener.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
            return;
        }
        List<Purchase> held = new ArrayList<>();
        synchronized (BillingClient.class) {
            // A query for any type but SUBS gets an empty list, where the library would return
            // that type's purchases.
            if (ProductType.SUBS.equals(params.productType)) held.addAll(store.purchases);
        }
        post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), held));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (!usable()) {
            post(() -> responseListener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        BillingResult answer = result(BillingResponseCode.DEVELOPER_ERROR, "Invalid purchase token.");
        synchronized (BillingClient.class) {
            for (Purchase p : store.purchases) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.acknowledged = true;
                    answer = result(BillingResponseCode.OK, "");
                }
            }
        }
        BillingResult done = answer;
        post(() -> responseListener.onAcknowledgePurchaseResponse(done));
    }

    private void connect() {
        synchronized (BillingClient.class) {
            ready = true;
            if (!store.connected.contains(this)) store.connected.add(this);
        }
    }

    /** Connected, or (with auto reconnection) connected now. */
    private boolean usable() {
        if (!ready && autoReconnect) connect();
        return ready;
    }

    private static ProductDetails detailsOf(String productId, String productType) {
        List<ProductDetails.SubscriptionOfferDetails> offers = null;
        if (ProductType.SUBS.equals(productType)) {
            List<ProductDetails.PricingPhase> phases = new ArrayList<>();
            phases.add(new ProductDetails.PricingPhase(PRICE));
            offers = Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(
                    "offer-" + productId, new ProductDetails.PricingPhases(phases)));
        }
        return new ProductDetails(productId, productType, "Subscription " + productId, offers);
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
