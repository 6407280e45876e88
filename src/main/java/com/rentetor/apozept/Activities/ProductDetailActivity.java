/*
 * Shows a product's details as server-supplied HTML in a WebView and lets the user add the
 * product, with a chosen quantity, to the current order. onCreate takes either an existing order
 * item or product info from the intent extras, or in the isPom mode asks the server which product
 * to show. The socket callback fills productInfo and decides which controls to reveal. A product
 * picture is downloaded into an off-screen ImageView, and addButtonClicked later compresses,
 * encrypts and stores it with a new OrderItem that it appends to the shared order list before
 * opening the order overview.
 */
package com.rentetor.apozept.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.HelperClasses.DownloadImageTaskCallback;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.StandardHeader;
import com.rentetor.apozept.models.ProductInfo;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetailActivity extends BaseActivity {

	Button            closeButton, addButton;
	WebView           webView;
	TextView          quantityTextView;
	LinearLayout      controlLayout, buttonLayout, prescriptionOnlyLayout, backgroundLayout;
	StandardHeader    header;

	/**
	 * In isPom mode this is replaced by the object built in the server callback, so
	 * addButtonClicked uses whatever was loaded last.
	 */
	ProductInfo productInfo;
	OrderItem orderItem;
	/**
	 * Never attached to the layout; it only receives the downloaded picture, whose bitmap
	 * addButtonClicked reads.
	 */
	ImageView backgroundImage;

	Boolean isPom = false;
	/**
	 * Set by the download callback; addButtonClicked reads backgroundImage only when this is true.
	 */
	boolean loadedImage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		
		productInfo = (ProductInfo)getIntent().getSerializableExtra("productInfo");
		orderItem = (OrderItem)getIntent().getSerializableExtra("orderItem");
		
		webView = (WebView)findViewById(R.id.webView);
		quantityTextView = (TextView) findViewById(R.id.quantityTextView);
		addButton = (Button)findViewById(R.id.addButton);
		closeButton = (Button)findViewById(R.id.closeButton);
		controlLayout = (LinearLayout) findViewById(R.id.controlLayout);
		prescriptionOnlyLayout = (LinearLayout) findViewById(R.id.prescriptionOnlyViewLayout);
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		header = (StandardHeader) findViewById(R.id.header);
		backgroundLayout = (LinearLayout) findViewById(R.id.backgroundLayout);
		
		// Every action control starts hidden; the existing order item or the server response
		// decides which become visible.
		addButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		controlLayout.setVisibility(View.GONE);
		prescriptionOnlyLayout.setVisibility(View.GONE);
		buttonLayout.setVisibility(View.GONE);

		// The extra is optional, and a missing one yields null, so the next check replaces it with
		// false before the if (isPom) unboxing would throw.
		isPom = (Boolean)getIntent().getSerializableExtra("isPom");

		if (isPom == null)
			isPom = false;

		if (isPom) {
			header.setTitle("EMPFEHLUNGEN");
			backgroundLayout.setBackgroundColor(0xff73ae42);
			controlLayout.setBackgroundColor(0xff9c9ea2);

			// Reports a placement view to the partner's tracking page
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					try {
						URL url = new URL("https://www.pharmacy-partner.example/placement-views/?mtm_campaign=app-placement&mtm_kwd=aufrufe-insgesamt");
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						conn.setRequestMethod("GET");
						conn.getResponseCode();
						conn.disconnect();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		String pzn = "";
		// An existing order item wins over product info: only the close button row is shown, and
		// no picture is downloaded.
		if (orderItem != null) {
			pzn = orderItem.metaInfoPzn;
			closeButton.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.VISIBLE);
		} else if (productInfo != null) {
			pzn = productInfo.pzn;
			// Only the entries at indices 2 and 3 of pictureUrls go to the download queue, so the
			// list must hold at least four entries.
			String[] pictureUrls = new String[2];
			
			for (int i = 2; i < 4; ++i)
				pictureUrls[i-2] = productInfo.pictureUrls.get(i);

			backgroundImage = new ImageView(this);

			Static.downloadController.downloadQueuedImage("productDownload", backgroundImage, pictureUrls, new DownloadImageTaskCallback() {
				@Override
				public void onCallback(Boolean succeeded) {
					loadedImage = true;
				}
			});
		}
		
		final Activity activity = this;
		Integer pharmacyId = null;
		
		// Prefers the current pharmacy, falls back to the last one, and stays null if neither is
		// set.
		if (Static.orderController.actualPharmacyInfo != null)
			pharmacyId = Static.orderController.actualPharmacyInfo.pharmacyId;
		else if (Static.orderController.lastPharmacy != null)
			pharmacyId = Static.orderController.lastPharmacy.pharmacyId;
		
		try {
			String command = "getOtcDetails";
			JSONObject data = new JSONObject();
			// Normal mode sends the pharmacy id and pzn; isPom mode sends an empty object with
			// another command, and the server chooses the product.
			if (!isPom) {
				data.put("pharmacyId", pharmacyId);
				data.put("pzn", pzn);
			} else {
				command = "getLindaProductOfMonth";
			}

			Static.connectionController.sendJson(command, data, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
				@Override
				public void onCallback(Integer result, final JSONObject json) {
					// Only result 0 is handled; any other result leaves all controls hidden.
					if(result == 0){
						if (isPom) {
							productInfo = new ProductInfo();

							try {
								// An empty pzn becomes null, which later keeps the add controls
								// hidden in isPom mode.
								productInfo.pzn = json.optString("pzn");

								if (productInfo.pzn.equals(""))
									productInfo.pzn = null;

								if (productInfo.pzn != null) {
									productInfo.name = json.getString("name");
									productInfo.ean = json.optString("ean", "");
									productInfo.quantity = json.optString("quantity", "");
									productInfo.unit = json.optString("unit", "");
									productInfo.pictureUrls = new ArrayList<>();

									// Any exception in this block ends it silently, for example a
									// missing name or fewer than four picture URLs, leaving
									// productInfo partly filled.
									JSONArray pictureUrlsJsonArray = json.optJSONArray("pictureUrl");
									for (int i = 0; i < pictureUrlsJsonArray.length(); i++) {
										productInfo.pictureUrls.add(pictureUrlsJsonArray.getString(i));
									}

									backgroundImage = new ImageView(activity);

									String[] pictureUrls = new String[2];

									for (int i = 2; i < 4; ++i) {
										pictureUrls[i - 2] = productInfo.pictureUrls.get(i);
									}

									Static.downloadController.downloadQueuedImage("productDownload", backgroundImage, pictureUrls, new DownloadImageTaskCallback() {
										@Override
										public void onCallback(Boolean succeeded) {
											loadedImage = true;
										}
									});
								}
							} catch (Exception ex) {
							}
						}

						// The HTML under "view" and the visibility changes are applied through
						// runOnUiThread, since views must be touched on the UI thread.
						final String html = json.optString("view");
						
						if(html != null){
							activity.runOnUiThread(new Runnable(){
								public void run() {
									webView.loadDataWithBaseURL(null, html, "text/html; charset=utf8", "UTF-8", null);

									Boolean prescriptionOnly = json.optBoolean("prescriptionOnly", false);
									Boolean withoutLmiv = json.optBoolean("withoutLmiv", false);

									// withoutLmiv hides all controls in both modes. isPom mode
									// also needs a pzn. Otherwise prescriptionOnly shows its
									// notice instead, and the add controls appear only when no
									// order item was passed in.
									if (isPom) {
										if (!withoutLmiv && productInfo.pzn != null) {
											controlLayout.setVisibility(View.VISIBLE);
											addButton.setVisibility(View.VISIBLE);
											buttonLayout.setVisibility(View.VISIBLE);
										}
									} else {
										if (!withoutLmiv) {
											if (prescriptionOnly)
												prescriptionOnlyLayout.setVisibility(View.VISIBLE);
											else if (orderItem == null) {
												controlLayout.setVisibility(View.VISIBLE);
												addButton.setVisibility(View.VISIBLE);
												buttonLayout.setVisibility(View.VISIBLE);
											}
										}
									}
								}
							});
						}
					}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
	}
	
	/**
	 * Starts at 1, and decButtonClicked never takes it below 1; incButtonClicked has no upper
	 * bound.
	 */
	int quantity = 1;
	
	public void incButtonClicked(View view){
		quantity += 1;
		quantityTextView.setText(Integer.toString(quantity));
	}
	
	public void decButtonClicked(View view){
		if(quantity > 1){
			quantity -= 1;
			quantityTextView.setText(Integer.toString(quantity));
		}
	}
	
	/**
	 * Builds a "text" order item from productInfo and does nothing if productInfo is null. Each
	 * non-empty pzn, ean and name is added to the text; for example, pzn "123" and name "X" give
	 * "PZN: 123\nName: X".
	 */
	public void addButtonClicked(View view){
		if(productInfo != null){
			String infoText = "";
			
			OrderItem orderItem = new OrderItem();
			orderItem.type = "text";

			orderItem.isSearchedProduct = true;

			if(!TextUtils.isEmpty(productInfo.pzn)){
				infoText += "PZN: " + productInfo.pzn + "\n";
				orderItem.metaInfoPzn = productInfo.pzn;
			}
			if(!TextUtils.isEmpty(productInfo.ean)){
				infoText += "EAN: " + productInfo.ean + "\n";
				orderItem.metaInfoEan = productInfo.ean;
			}
			if(!TextUtils.isEmpty(productInfo.name)){
				infoText += "Name: " + productInfo.name;
				orderItem.productName = productInfo.name;
			}

			if(!TextUtils.isEmpty(productInfo.quantity)){
				orderItem.productQuantity = productInfo.quantity;
			}

			if(!TextUtils.isEmpty(productInfo.unit)){
				orderItem.productUnit = productInfo.unit;
			}
			
			orderItem.text = infoText;

			orderItem.quantity = quantity;

			// The picture is saved only after its download finished. It is written as JPEG at
			// quality 80, encrypted with the item's own aesKey and iv, and stored under a random
			// UUID name, with a 192x192 thumbnail kept. On any failure the item is still added,
			// without a picture.
			if (loadedImage && backgroundImage.getDrawable() != null) {
				String fileName = UUID.randomUUID().toString();
				try {
					Bitmap bm = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					byte[] byteArray = stream.toByteArray();

					byte[] encryptedByteArray = Static.securityController.encryptWithAesKey(orderItem.aesKey, orderItem.iv, byteArray);

					FileController.saveFile(fileName, encryptedByteArray);

					orderItem.thumbnail = DesignController.resizeBitmap(((BitmapDrawable)backgroundImage.getDrawable()).getBitmap(), 192, 192);

					orderItem.fileName = fileName;
				} catch (Exception ex) {
				}
			}

			
			// The item is appended to the shared order list before the overview opens, so the
			// overview already lists it.
			Static.orderController.actualOrderItems.add(orderItem);
			
			Intent intent = new Intent(this, NewOrderOverviewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
		}
	}
	
	public void closeButtonClicked(View view){
		onBackPressed();
	}
}
