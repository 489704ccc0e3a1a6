/*
 * Runs the subscription purchase screen: it loads store details for two subscription products,
 * shows their prices and starts a purchase when a buy button is tapped. On each resume the
 * activity registers itself in the shared application object and queries details for both product
 * IDs; the async callback fills productList and then renders the UI on the main thread. A
 * completed purchase arrives in onPurchasesUpdated, is kept in subPurchase, and its token is
 * posted to a backend by a background task. Only a "subscribed" reply marks the user subscribed in
 * the application state, acknowledges the purchase and closes the screen.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private TextView tvHeader, tvDescription;
    private LinearLayout premiumView;
    private Button buyButton;
    private Button buyButton2;
    private GroundhopperApplication delegate;
    private ProgressBar pb;
    /**
     * Latest purchase from onPurchasesUpdated, read later by processPurchase and again by
     * processResponse when acknowledging, so it must stay set until the backend reply arrives.
     */
    private Purchase subPurchase;
    /**
     * Store details keyed by product ID, filled by the details callback and read by displayStoreUI
     * and buySubscription through delegate.productID1 and delegate.productID2.
     */
    private Map<String, ProductDetails> productList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription);

        // The application object carries the shared state used throughout: billing client, product
        // IDs, user IDs, subscription status and the logging helper out2.
        delegate = (GroundhopperApplication) getApplicationContext();
        // sanity check
        if(delegate == null || !delegate.initiated){
            // Restarts from the package's launch activity so app start-up can run its
            // initialisation; CLEAR_TOP drops any activities stacked above it.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }

        pb = findViewById(R.id.pbar);
        // Stays hidden until processPurchase sends a purchase to the backend; processResponse
        // hides it again.
        pb.setVisibility(View.INVISIBLE);

        // Product data
        tvHeader = findViewById(R.id.productHeader);
        tvDescription = findViewById(R.id.productDescription);

        buyButton = findViewById(R.id.buybutton);
        buyButton2 = findViewById(R.id.buybutton2);

        premiumView = findViewById(R.id.premiumview);
        // Revealed only by displayStoreUI, once product details have arrived.
        premiumView.setVisibility(View.INVISIBLE);

        buyButton.setOnClickListener(clickedBuy);
        buyButton2.setOnClickListener(clickedBuy2);
        productList = new HashMap<>();
    }

    @Override
    public void onResume () {
        super.onResume();
        delegate.out2("onResume()");
        delegate.purchaseScreen = this; // the billing client's purchase updates come here
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), (currentNightMode != Configuration.UI_MODE_NIGHT_YES), this);
        // Details are queried on every resume, so prices are refreshed each time the screen
        // returns; repeated results overwrite the same keys in productList.
        getProductDetails();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change re-requests portrait, so the layout is only ever shown upright.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // lock to portrait
    }


    /**
     * Empty and without a call to super, so no state is restored here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Empty and without a call to super, so the framework's default saving of view state is
     * skipped.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only if it still points at this instance, so a newer screen
        // that registered in its own onResume is not unhooked.
        if (delegate.purchaseScreen == this) delegate.purchaseScreen = null;
    }

    /**
     * The first button buys productID1, which displayStoreUI labels as the monthly price.
     */
    View.OnClickListener clickedBuy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buySubscription(delegate.productID1);
        }
    };

    /**
     * The second button buys productID2, labelled as the yearly price and shown only when yearly
     * subscriptions are offered.
     */
    View.OnClickListener clickedBuy2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buySubscription(delegate.productID2);
        }
    };

    /**
     * Sends one subscription-type query for both product IDs; the result comes back in the
     * listener below, which may run off the main thread, hence the runOnUiThread hop before any
     * view is touched.
     */
    private void getProductDetails() {
        QueryProductDetailsParams.Product p1 = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(delegate.productID1)
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        QueryProductDetailsParams.Product p2 = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(delegate.productID2)
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        List<QueryProductDetailsParams.Product> productList1 = new ArrayList<>();
        productList1.add(p1);
        productList1.add(p2);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList1)
                        .build();

        // Used only as a log prefix for the cancelled and error cases.
        final String TAG = "onProductDetailsResponse";

        ProductDetailsResponseListener productDetailsResponseListener =
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult queryProductDetailsResult ) {

                        // A missing result is treated the same as an unavailable store.
                        if (billingResult == null) {
                            delegate.out2("onProductsDetailsResponse: null BillingResult");
                            showMsgError("Google Play Store is not available.");
                        } else {
                            int responseCode = billingResult.getResponseCode();
                            String debugMessage = billingResult.getDebugMessage();

                            switch (responseCode) {
                                case BillingClient.BillingResponseCode.OK:
                                    delegate.out2("onProductsDetailsResponse: " + responseCode + " " + debugMessage);
                                    List<ProductDetails> productDetailsList = queryProductDetailsResult
                                            .getProductDetailsList();

                                    // An empty list usually means neither requested ID was found
                                    // for this app, so there is nothing to show.
                                    if (productDetailsList == null || productDetailsList.isEmpty()) {
                                        delegate.out2("onProductsDetailsResponse: Expected 2, Found null ProductDetails. " + "Check to see if the products IDs you requested are correctly published "
                                                + "in the Google Play Console.");
                                        showMsgError("Google Play Store is not available.");
                                    } else {
                                        // fetch product list
                                        for (ProductDetails pd : productDetailsList)
                                            productList.put(pd.getProductId(), pd);
                                        delegate.out2("Got products: " + productList.size());
                                        delegate.out2("Displaying store UI");
                                        // Even if only one of the two products came back, the
                                        // store UI is still shown; displayStoreUI handles a
                                        // missing first product by returning early.
                                        runOnUiThread(new Runnable() { public void run() { displayStoreUI(); } });// UI modification from non-GUI thread

                                    }

                                    break;

                                // Cancellation is logged only; no message is shown to the user.
                                case BillingClient.BillingResponseCode.USER_CANCELED:
                                    delegate.out2(TAG + ": " + responseCode + " "
                                            + debugMessage);
                                    break;

                                // Each of these codes is shown to the user as the numeric code
                                // plus the debug text; any response code not listed in this switch
                                // is neither logged nor shown.
                                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                case BillingClient.BillingResponseCode.ERROR:
                                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:

                                    delegate.out2(TAG + ": " + responseCode + " "
                                            + debugMessage);
                                    showMsgError(responseCode + " " + debugMessage);
                                    break;
                            }
                        }
                    }
                };
        delegate.billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Shows the premium panel first, then fills it from productID1's details; the price comes from
     * the first pricing phase of the first offer. With a formatted price of "$2.99" the button
     * reads "<buy>: $2.99 / <month>", where the bracketed parts are string resources.
     */
    private void displayStoreUI() {
        delegate.out2("displayStoreUI()");
        String price, description;
        premiumView.setVisibility(View.VISIBLE);
        final ProductDetails productDetails = productList.get(delegate.productID1);
        if (productDetails == null) {
            delegate.out2("Got empty product!");
            return;
        }
        price = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        description = productDetails.getDescription();
        tvHeader.setText("Futbology Premium");
        delegate.out2(productDetails.toString());
        delegate.out2("Price: " + price);
        delegate.out2("Description: " +description);
        tvDescription.setText(description);
        String buttonText = (String) getResources().getText(R.string.buy) + ": " + price + " / " + (String) getResources().getText(R.string.month);
        delegate.out2("buttonText: " + buttonText);
        buyButton.setText(buttonText);

        // Without the yearly flag the second button is set to GONE, so it takes no layout space at
        // all.
        if (delegate.offerYearlySubscription) {
            price = productList.get(delegate.productID2).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            buttonText = (String) getResources().getText(R.string.buy) + ": " + price + " / " + (String) getResources().getText(R.string.year);
            buyButton2.setText(buttonText);
        } else
            buyButton2.setVisibility(View.GONE);
        // A "grace" status, compared case-insensitively, adds a notice dialog on top of the store
        // UI.
        if (delegate.subscriptionStatus.equalsIgnoreCase("grace"))
            showGraceDialog(); // check extended grace status
    }




    /**
     * Builds the billing flow for one product using the token of its first offer and starts it;
     * the purchase outcome is delivered later to onPurchasesUpdated, not returned here.
     */
    private void buySubscription(String productID) {

        // Disables the monthly button as soon as a purchase starts, whichever button was tapped,
        // so it cannot be tapped again while the flow is open.
        buyButton.setEnabled(false);
        ProductDetails pDetails = productList.get(productID);
        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
        // for a list of offers that are available to the user
        String offerToken = pDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(pDetails)
                        // "setOfferToken" can be called for subscription products only
                        .setOfferToken(offerToken)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The returned code only says whether the purchase dialog could be launched, so it is just
        // logged.
        BillingResult billingResult =
                delegate.billingClient.launchBillingFlow(this, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        delegate.out2("billingResult: " + responseCode);
    }

    /**
     * On success only the first purchase in the list is kept and processed; cancellation and every
     * other code are logged only.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            subPurchase = purchases.get(0);
            delegate.out2("Purchase successful!");
            processPurchase();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            delegate.out2("User canceled purchase dialog!");
        } else {
            // Handle any other error codes.
            delegate.out2("Response code: " + billingResult.getResponseCode());
        }
    }


    /**
     * Sends the purchase to the backend only when its state is PURCHASED; pending or unspecified
     * purchases are logged and left alone.
     */
    private void processPurchase() {
        String token = subPurchase.getPurchaseToken();
        // Purchase time is milliseconds since the epoch and is sent as its decimal string form.
        Long ptime = subPurchase.getPurchaseTime();
        String productID = subPurchase.getProducts().get(0);
        String orderID = subPurchase.getOrderId();
        delegate.out2("Processing purchase...");
        delegate.out2("Token = " + token);
        delegate.out2("Product ID: " + productID);

        switch(subPurchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                // The user has completed the transaction.
                pb.setVisibility(View.VISIBLE);
                // Argument order matters: doInBackground reads the values by position as data[0]
                // to data[5].
                new ProcessPurchaseTask().execute(delegate.gUserDBID,
                        delegate.gUserSID,
                        token,
                        ""+ptime,
                        productID,
                        orderID);
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
            case Purchase.PurchaseState.PENDING:
            default:
                delegate.out2("Purchase status: " + subPurchase.getPurchaseState());
                return;
        }
    }

    /**
     * Posts the purchase fields as a form to the backend on a worker thread and passes the raw
     * reply text to processResponse on the main thread.
     */
    private class ProcessPurchaseTask extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String...data) {
            // Stays "error" if anything throws, which processResponse then treats as a failed
            // validation.
            String s = "error";
            try {
                String strUrl = "https://backend.example/uploadgptoken";
                URL url = new URL(strUrl);
                // parameters for url connection
                String charset = "UTF-8";
                // Insertion order is kept, so the body lists the fields in exactly this order.
                Map<String, String> params = new LinkedHashMap<>();
                params.put("gUserDBID", data[0]);
                params.put("gSID", data[1]);
                params.put("token", data[2]);
                params.put("ptime", data[3]);
                params.put("productID", data[4]);
                params.put("orderID", data[5]);

                StringBuilder postData = new StringBuilder();
                // Each key and value is URL-encoded and pairs are joined with '&'; for example
                // gUserDBID "42" and gSID "a b" give "gUserDBID=42&gSID=a+b".
                for(Map.Entry<String,String> param : params.entrySet()) {
                    if(postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), charset));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), charset));
                }
                // Content-Length below is taken from this byte array, because it must count
                // encoded bytes rather than characters.
                byte[] postDataBytes = postData.toString().getBytes(charset);
                // connect
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length) );
                // Only the connect timeout is set to 60 seconds; reading the reply has no timeout
                // of its own here.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                // The body is written before getInputStream, which completes the request and opens
                // the reply.
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
                StringBuilder sb = new StringBuilder();
                // Reads every character until end of stream and keeps the whole reply as the
                // result.
                for (int c; (c = in.read()) >= 0;) sb.append((char)c);
                s = sb.toString();
            } catch (Exception e) {
                delegate.out2(e.toString());
                return s;
            }
            return s;
        }

        @Override
        protected void onPostExecute(final String result) {
            processResponse(result);
        }
    }

    /**
     * Applies the backend verdict; the checks at the top cover a task that finishes after the user
     * has already left the screen.
     */
    private void processResponse(final String result) {
        if (isFinishing() || isDestroyed()) {
            return;//exit if destroyed
        }
        pb.setVisibility(View.INVISIBLE);
        delegate.out2(result);
        // The match ignores case but not whitespace: "Subscribed" passes, while "subscribed\n"
        // fails and shows the validation-failed message.
        if (!result.equalsIgnoreCase("subscribed")) {
            showMsg((String)getResources().getText(R.string.validationfailed));
            return;
        }

        // subscriptionStatus
        delegate.subscriptionStatus = "subscribed";
        delegate.needToCheckGooglePlay = false;


        // Acknowledges only a purchase the store has not yet marked acknowledged; the screen
        // finishes right after sending the request without waiting for its callback.
        if (!subPurchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(subPurchase.getPurchaseToken())
                            .build();
            delegate.billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
        finish();

    }

    /**
     * Shows a light, untitled message dialog and closes it automatically after 2000 ms via a
     * Handler on the calling thread's looper.
     */
    private void showMsg(final String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Hide after some seconds
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
    }

    /**
     * Error variant: the message is shown as the title, with a dark theme and alert icon, and the
     * same 2-second auto-dismiss.
     */
    private void showMsgError(final String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Hide after some seconds
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
    }

    /**
     * The message view is looked up after show(), because the dialog's content views exist only
     * once it has been shown; it is then centred with small padding.
     */
    private void showGraceDialog() {
        String message = (String)getResources().getText(R.string.grace1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(message).setTitle("Futbology Premium")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // center the text
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(1, 1, 1, 1);
        textView.setTextSize(16);
    }


    /**
     * Only logs the result; no request code is acted upon.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        delegate.out2("onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }

    /**
     * Logs "Purchase acknowledged" whatever response code the billing result carries.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
            new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    delegate.out2("Purchase acknowledged");
                }
            };
}
