/*
 * Lists store products and starts the billing checkout for the product the user taps. onCreate
 * starts BillingService and reads the module extra, then startLoad runs an AsyncTask that fetches
 * products from WebProvider while a ViewFlipper shows the loading page. A positive module ID loads
 * that module only; otherwise every applicable module is queried and the results are merged
 * without duplicates. The result shows the list page, or the empty page with a no-products or
 * error text, and the retry button calls startLoad again. Tapping an item requests a purchase,
 * records it through PurchaseController and launches the checkout pending intent.
 */
package com.lanmelin;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanmelin.billing.BillingException;
import com.lanmelin.billing.BillingHelper;
import com.lanmelin.billing.BillingService;
import com.lanmelin.billing.PurchaseResponse;
import com.lanmelin.controllers.PurchaseController;
import com.lanmelin.model.StoreProduct;
import com.lanmelin.model.web.ProductsResponse;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.ExMath;
import com.lanmelin.util.StringUtils;
import com.lanmelin.view.BaseArrayAdapter;

import java.util.ArrayList;

import org.json.JSONException;

public class ProductsList extends SportyPalActivity {
	/**
	 * Intent extra holding the module ID; when it is missing or 0, products of all applicable
	 * modules are loaded.
	 */
	public static final String EXTRAS_KEY_MODULE_INT = "module";
	private static final String TAG = "ProductsList";
	/**
	 * Child indexes of the ViewFlipper, in the order its pages appear in the layout.
	 */
	private static final int VIEW_LOADING = 0, VIEW_EMPTY = 1, VIEW_LIST = 2;
	private ViewFlipper flipper;
	private ListView list;
	/**
	 * Set in onPostExecute only when products were found, and read by the item click listener to
	 * find the tapped product.
	 */
	private BaseArrayAdapter<StoreProduct> storeProductAdapter;
	private int module;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (safelySetContentView(R.layout.products_list)) {
			startService(new Intent(this, BillingService.class));
			module = getIntent().getIntExtra(EXTRAS_KEY_MODULE_INT, 0);
			flipper = (ViewFlipper) findViewById(R.id.root);
			list = (ListView) findViewById(R.id.list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
					try {
						StoreProduct p = storeProductAdapter.getItem(index);
						final PurchaseResponse response = BillingHelper.requestPurchase(ProductsList.this, p.getStoreID());
						final int code = response.getResponseCode();
						// Response code 0 means the request was accepted; any other code is only
						// logged, with no message to the user.
						if (code == 0) {
							// The purchase is stored under the response's request ID before
							// checkout is launched.
							PurchaseController.getInstance(ProductsList.this).createPurchase(response.getRequestID(), p);
							// Activity.startIntentSender exists from API level 5; older versions
							// send the pending intent directly.
							if (Build.VERSION.SDK_INT > 4) {
								try {
									ProductsList.this.startIntentSender(response.getPendingIntent().getIntentSender(), null, 0, 0, 0);
								} catch (IntentSender.SendIntentException e) {
									Log.e(TAG, "Unable to show purchase checkout intent", e);
									Toast.makeText(ProductsList.this, R.string.billing_cant_show_checkout, Toast.LENGTH_LONG).show();
								}
							} else {
								try {
									response.getPendingIntent().send(ProductsList.this, 0, null);
								} catch (PendingIntent.CanceledException e) {
									Log.e(TAG, "Unable to show purchase checkout intent", e);
									Toast.makeText(ProductsList.this, R.string.billing_cant_show_checkout, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							Log.e(TAG, "Purchase request failed: " + code);
						}
					} catch (JSONException e) {
						Log.e(TAG, "Missing store ID for item " + index);
						Toast.makeText(ProductsList.this, R.string.billing_invalid_item_state, Toast.LENGTH_LONG).show();
					} catch (BillingException e) {
						Log.e(TAG, "Unable to request purchase", e);
						Toast.makeText(ProductsList.this, StringUtils.errorMessageFormat(ProductsList.this, R.string.generic_error, e.getMessage()), Toast.LENGTH_LONG).show();
					}
				}
			});
			findViewById(R.id.btn_try_again).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startLoad();
				}
			});
			startLoad();
		}
	}
	private void startLoad() {
		flipper.setDisplayedChild(VIEW_LOADING);
		final TextView statusText = (TextView) findViewById(R.id.status_text);
		final AsyncTask<Void, String, StoreProduct[]> task = new AsyncTask<Void, String, StoreProduct[]>() {
			private String errorMessage;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				statusText.setText(R.string.fetching_requested_products);
			}
			@Override
			protected StoreProduct[] doInBackground(Void... voids) {
				// Single-module path: an error response or exception returns null, and
				// errorMessage holds the reason shown on the empty page.
				if (module > 0) {
					try {
						final ProductsResponse response = WebProvider.getAppleProducts(ProductsList.this, module);
						if (response.isOk()) {
							return response.getProducts();
						} else {
							errorMessage = StringUtils.errorMessageFormat(response.getErrorMessage(), String.valueOf(response.getErrorCode()));
							return null;
						}
					} catch (Exception e) {
						errorMessage = e.getMessage();
						Log.e(TAG, "Unable to get product list for module " + module, e);
						return null;
					}
				} else {
					// All-modules path: each module is queried in turn; a failing module is logged
					// and skipped, and the others still count.
					final int[] ids = com.lanmelin.model.Module.getApplicableModuleIDs(getApplicationContext());
					publishProgress(getString(R.string.fetching_requested_products_of_x, 0));
					final ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
					int modulesDone = 0;
					for (int i = 0, total = ids.length; i < total; i++) {
						final int id = ids[i];
						try {
							final ProductsResponse response = WebProvider.getAppleProducts(ProductsList.this, id);
							if (response.isOk()) {
								final StoreProduct[] tmp = response.getProducts();
								for (StoreProduct p : tmp) {
									// Duplicates are found with StoreProduct's equality, so a
									// product offered by several modules is listed once.
									if (!products.contains(p)) {
										products.add(p);
									}
								}
								modulesDone++;
							} else {
								Log.e(TAG, "Unable to get product list for module " + id);
								Log.e(TAG, StringUtils.errorMessageFormat(response.getErrorMessage(), String.valueOf(response.getErrorCode())));
							}
						} catch (Exception e) {
							Log.e(TAG, "Unable to get product list for module " + id, e);
						}
						// Progress uses ExMath.pct(i + 1, total), rounded, and advances for failed
						// modules too.
						publishProgress(getString(R.string.fetching_requested_products_of_x, Math.round(ExMath.pct(i + 1, total))));
					}
					// Cleared so that, when every module fails, the cant_get_products text gets an
					// empty reason.
					errorMessage = "";
					// null only when no module succeeded, which also happens when there are no
					// applicable IDs; one success with no products gives an empty array and the
					// no-products page instead.
					return modulesDone > 0 ? products.toArray(new StoreProduct[products.size()]) : null;
				}
			}
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				statusText.setText(values[0]);
			}
			@Override
			protected void onPostExecute(StoreProduct[] products) {
				super.onPostExecute(products);
				if (products != null) {
					if (products.length > 0) {
						list.setAdapter(storeProductAdapter = new BaseArrayAdapter<StoreProduct>(products) {
							public View getView(int position, View convertView, ViewGroup parent) {
								// Rows are reused; a new row is inflated only when there is none
								// to recycle.
								if (convertView == null) {
									convertView = View.inflate(ProductsList.this, R.layout.product_list_item, null);
								}
								final View vRef = convertView;
								final StoreProduct product = getItem(position);
								try {
									((TextView) convertView.findViewById(R.id.name)).setText(product.getName());
									((TextView) convertView.findViewById(R.id.description)).setText(product.getDescription());
								} catch (JSONException e) {
									Log.e(TAG, "Unable to get name or description of product " + product.ID + " for products list", e);
								}
								final ImageView icon = (ImageView) vRef.findViewById(R.id.icon);
								// Clears the picture left from the row's previous product while
								// the new image loads.
								icon.setImageBitmap(null);
								// The tag marks which product the row shows now; the image
								// callback sets the bitmap only if the tag still matches, so a
								// late image cannot land on a recycled row.
								icon.setTag(product);
								product.doLoadImage(new StoreProduct.OnImageLoadListener() {
									public void onImageLoaded(Bitmap image) {
										if (icon.getTag() == product) {
											icon.setImageBitmap(image);
										}
									}
									public void onImageLoadingFailed(Throwable exc) {
										Log.e(TAG, "Unable to load image for product " + product.ID, exc);
									}
								});
								return convertView;
							}
						});
						flipper.setDisplayedChild(VIEW_LIST);
					} else {
						((TextView) findViewById(R.id.negative_text)).setText(R.string.no_products_found);
						flipper.setDisplayedChild(VIEW_EMPTY);
					}
				} else {
					((TextView) findViewById(R.id.negative_text)).setText(getString(R.string.cant_get_products, errorMessage));
					flipper.setDisplayedChild(VIEW_EMPTY);
				}
			}
		};
		// Each call builds and runs a new task, which is how the retry button reloads.
		task.execute();
	}
}
