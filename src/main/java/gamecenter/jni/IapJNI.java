/*
 * Connects Google Play Billing in-app purchases to native code. init stores the activity and
 * handler. startConnect then builds the billing client and connects; once setup succeeds, it loads
 * product details for the requested SKUs into mSkuDetailsList, which purchase needs. Purchase
 * outcomes arrive in purchasesUpdatedListener, which keeps bought items in mPurchases and reports
 * them. consume finds one by order id and consumes it, and getOwnList refreshes mPurchases from
 * the client. Native callbacks get a purchase object as JSON text with pid, orderId, data and
 * sign.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapJNI {
	static final String TAG = "IapJNI";
	static final int RC_REQUEST = 10001;

	private static BillingClient billingClient = null;

	private static Handler mainHandler = null;
	private static Activity mainActivity = null;

	/**
	 * Null until a product query succeeds; purchase does nothing while it is null.
	 */
	private static List<SkuDetails> mSkuDetailsList = null;
	/**
	 * Purchases awaiting consume; getOwnList replaces it with the list the client returns.
	 */
	private static List<Purchase> mPurchases = new LinkedList<Purchase>();

	public static void init(Activity a, Handler h)
	{
		mainHandler = h;
		mainActivity = a;
	}

	/**
	 * json must look like {"skus":["a","b"]}. Each call builds a new client; a disconnect is only
	 * logged, with no reconnect and no native callback.
	 */
	public static void startConnect(final String json) {
		billingClient = BillingClient.newBuilder(mainActivity)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases()
				.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					getSkuDetailList(json2ListWithKey(json, "skus"));
				} else {
					complain("Error Start Connect. ErrorCode: " + responseCode);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				complain("BillingSeviceDisconnected");
			}
		});
	}

	/**
	 * A non-OK code here is only logged; the purchase outcome itself arrives later through
	 * purchasesUpdatedListener.
	 */
	private static void doBillingFlow(SkuDetails details) {
		// Incorporate the SkuDetails into the BillingFlowParams
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(details)
				.build();

		// Launch the billing dialog
		BillingResult result = billingClient.launchBillingFlow(mainActivity, billingFlowParams);
		int responseCode = result.getResponseCode();

		if (responseCode != BillingClient.BillingResponseCode.OK) {
			complain("Error Billing Flow. ErrorCode: " + responseCode);
		}
	}

	//구글 응답콜백 - 구매함수 후 응답을 여기서 파싱한다.
	private static final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			int responseCode = billingResult.getResponseCode();

			// A user cancel is reported as nativePurchaseCanceled, and any other response than OK
			// as nativePurchaseFail.
			if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
				Purchase purchase = null;

				// Each purchase is kept for a later consume and reported to native on its own.
				for (Purchase p : purchases) {
					purchase = p;
					mPurchases.add(purchase);
					Log.d(TAG, "BillingSuccess : " + purchase.getOrderId());
					nativePurchaseSuccess(purchase2Json(purchase).toString());
				}

			} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
				complain("Purchase canceled: " + responseCode);

				// No purchase exists on cancel or failure, so native gets the placeholder object
				// whose fields are all "0".
				nativePurchaseCanceled(purchase2Json(null).toString());
			} else {
				complain("Error purchasing: " + responseCode);

				nativePurchaseFail(purchase2Json(null).toString(), billingResult.toString());
			}
		}
	};

	/**
	 * Consumes by purchase token; the result returns asynchronously to the listener, which reports
	 * success or failure to native.
	 */
	private static void handlePurchase(Purchase purchase) {
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();

		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String outToken) {
				Log.d(TAG, "code" + billingResult.getResponseCode());
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

					// Matches by SKU, not by order id, so with two kept purchases of one SKU the
					// first in the list is removed; the break stops iteration right after the
					// removal.
					for(int i = 0; i < mPurchases.size(); i++)
					{
						Purchase temp = mPurchases.get(i);
						if(temp.getSku().equals(purchase.getSku()))
						{
							mPurchases.remove(temp);
							break;
						}
					}

					// Handle the success of the consume operation.
					Log.d(TAG, "ConsumeSuccess");
					Log.d(TAG, "purchase detail :" +String.valueOf(purchase));
					nativeConsumeSuccess(purchase2Json(purchase).toString());
				} else {
					complain("Error while consuming: " + billingResult.getResponseCode());

					nativeConsumeFail(purchase2Json(purchase).toString(), "Error consuming gas. OrderId "+purchase.getOrderId()+" is fail");
				}
			}
		};

		billingClient.consumeAsync(consumeParams, listener);
	}

	/**
	 * Queries only INAPP products. The list is stored only when the code is OK and the list is
	 * non-null, and no reply goes to native either way.
	 */
	private static void getSkuDetailList(List<String> sList) {
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

		List<String> skuList = sList;

		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

		billingClient.querySkuDetailsAsync(
				params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
						int responseCode = billingResult.getResponseCode();

						if (responseCode != BillingClient.BillingResponseCode.OK) {
							complain("Error Product error. ErrorCode: " + responseCode);
							return;
						}

						if (skuDetailsList == null) {
							complain("InApp Product data Not found");
							return;
						} else {
							Log.d(TAG, "InApp Product data : " + skuDetailsList.size());

							for (int i = 0; i < skuDetailsList.size(); i++) {
								SkuDetails skuDetail = skuDetailsList.get(i);

								Log.d(TAG, skuDetail.getSku() + ": "
										+ skuDetail.getTitle() + ", "
										+ skuDetail.getPrice());

								Log.d(TAG, skuDetail.getOriginalJson());
							}

							// Replaces any earlier list.
							mSkuDetailsList = skuDetailsList;
						}
					}
				});
	}

	public static void purchase(final String pid){
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Before any product list is loaded, the request is silently dropped.
				if(mSkuDetailsList != null) {
					Log.d(TAG, "purchase start");
					SkuDetails details = null;
					// Linear scan for the SKU equal to pid; details is reset after each mismatch,
					// so it ends null when none matches.
					for (int i = 0; i < mSkuDetailsList.size(); i++) {
						details = mSkuDetailsList.get(i);

						if (details.getSku().equals(pid))
							break;

						details = null;
					}
					// Exceptions from launching are only logged; native gets no callback for them.
					try {
						doBillingFlow(details);
					}
					catch(Exception e) {
						complain("Error launching purchase flow. Another async operation in progress.");
						return;
					}
				}
			}
		});
	}

	public static void consume(final String orderId) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Purchase purchase = null;

				// Looks up the kept purchase by order id; an unknown id yields nativeConsumeFail
				// with the placeholder object.
				for (int i = 0; i < mPurchases.size(); i++) {
					purchase = mPurchases.get(i);

					if(purchase.getOrderId().equals(orderId)) {
						break;
					}

					purchase = null;
				}

				if(purchase == null) {
					complain("Error consuming gas. OrderId "+orderId+" is not exist.");

					nativeConsumeFail(purchase2Json(purchase).toString(), "Error consuming gas. OrderId "+orderId+" is not exist.");
					return;
				}

				try {
					handlePurchase(purchase);
				} catch(Exception e) {
					complain("Error consuming gas. Another async operation in progress.");
				}
			}
		});
	}

	/**
	 * Synchronous query of the client's cached INAPP purchases, returned as {"value":[...]}. If
	 * anything throws, for example because billingClient is still null before startConnect, the
	 * result is "{}".
	 */
	public static String getOwnList() {
		JSONObject receiveMSG = new JSONObject();
		JSONArray sendMSG = new JSONArray();

		try {
			Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			mPurchases = purchasesResult.getPurchasesList();

			for(int i = 0; i < mPurchases.size(); i++)
			{
				Purchase purchase = mPurchases.get(i);
				sendMSG.put(purchase2Json(purchase));
			}

			receiveMSG.put("value", sendMSG);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error parsing data " + e.toString());
		}

		return receiveMSG.toString();
	}

	/**
	 * data carries the signature and sign carries the original purchase JSON; a null purchase
	 * gives "0" in all four fields.
	 */
	private static JSONObject purchase2Json(Purchase purchase) {
		JSONObject obj = new JSONObject();

		try {
			if (purchase != null) {
				obj.put("pid", purchase.getSku());
				obj.put("orderId", purchase.getOrderId());
				obj.put("data", purchase.getSignature());
				obj.put("sign", purchase.getOriginalJson());
			}
			else
			{
				obj.put("pid", "0");
				obj.put("orderId", "0");
				obj.put("data", "0");
				obj.put("sign", "0");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * object.getString on an array value returns its JSON text, which is parsed back;
	 * {"skus":["gem_10","gem_50"]} gives [gem_10, gem_50]. On a JSON error, the items read so far
	 * are returned, possibly none.
	 */
	private static List<String> json2ListWithKey(final String json, final String key) {
		List<String> list = new ArrayList<String>();

		try {
			// Create JSONObject from Jsonstring
			JSONObject object = new JSONObject(json);

			// Fetch JSONArray stored under key
			JSONArray skuArr = new JSONArray(object.getString(key));

			for(int i = 0; i < skuArr.length(); i++)
				list.add(skuArr.getString(i));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Only logs; nothing reaches native.
	 */
	private static void complain(String message) {
		Log.e(TAG, "Error: " + message);
	}

	/**
	 * Despite the parameter names, each receives a purchase object as JSON text, not a bare order
	 * id.
	 */
	public static native void nativeConsumeSuccess(String orderId);
	public static native void nativeConsumeFail(String orderId, String msg);
	public static native void nativePurchaseSuccess(String orderId);
	public static native void nativePurchaseFail(String orderId, String msg);
	public static native void nativePurchaseCanceled(String orderId);
}
