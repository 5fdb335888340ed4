/*
 * Shows the signed-in customer's stored cards in a RecyclerView and lets the user add, edit or
 * delete them. Each onResume calls refreshData, which fetches the customer through
 * CustomerProvider and keeps its "braintrees" array in brainTrees. From there it either opens
 * CursusPaymentAddCard (on the first appearance with no cards) or calls loadData to build
 * favoriteListViewItems and the adapter. The adapter reports taps through itemClicked, whose
 * position indexes favoriteListViewItems. Edits go through PaymentProvider.editCreditCard and
 * deletions through showPopupMessage and deleteCard, and each successful change calls refreshData
 * again so the list is rebuilt.
 */
package com.welsanix.sky.grabsdk.paymentMethods;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welsanix.sky.grabsdk.CardUtil;
import com.welsanix.sky.grabsdk.CursusActivityBase;
import com.welsanix.sky.grabsdk.CustomerProvider;
import com.welsanix.sky.grabsdk.HttpGenericResponse;
import com.welsanix.sky.grabsdk.PaymentProvider;
import com.welsanix.sky.grabsdk.Procedure;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.YesNoPromptDialog;
import com.welsanix.sky.grabsdk.commonclasses.CursusUser;
import com.welsanix.sky.grabsdk.login.CursusUserDataObject;
import com.welsanix.sky.grabsdk.util.CursusLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CursusPaymentMain extends CursusActivityBase
		implements
			OnClickListener,
			CursusPaymentEditRecyclerView.ClickListner {
	/**
	 * Card array from the last successful customer response; null until then, read by loadData to
	 * build rows and by deleteCard to find a card's type.
	 */
	JSONArray brainTrees;
	RecyclerView pageLayoutListView;
	FragmentActivity webserviceActivity;
	/**
	 * Backing list handed to the adapter, rebuilt on every loadData with the footer row last, so
	 * the position passed to itemClicked indexes straight into it.
	 */
	ArrayList<FavoriteListViewItems> favoriteListViewItems;
	Button addPaymentMethod;
	RelativeLayout noPaymentMethods;
	/**
	 * True from onCreate until the first time an empty card list auto-opens the add-card screen;
	 * after that, returning with still no cards shows the noPaymentMethods view instead of
	 * reopening that screen.
	 */
	boolean isInitialAppearance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// When the activity is already finishing after base setup, no layout or listeners are
		// created for it.
		if (isFinishing()) {
			return;
		}

		this.isInitialAppearance = true;
		_context = this; // save reference to the context
		this.webserviceActivity = this;

		setContentView(R.layout.activity_payment_method_main);
		toolbar = (Toolbar)findViewById(R.id.app_bar); 
		setSupportActionBar(toolbar);
		getSupportActionBar().show();
		getSupportActionBar().setTitle("Payment");
		toolbar.setNavigationIcon(getTintedBackButton());
		// The toolbar back arrow closes this screen.
		toolbar.setNavigationOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.pageLayoutListView = (RecyclerView) findViewById(R.id.pageLayoutListView);
		addPaymentMethod = (Button) findViewById(R.id.addPaymentMethod);
		noPaymentMethods = (RelativeLayout) findViewById(R.id.noPaymentMethods);
		// Taps on the add button are handled by onClick below.
		addPaymentMethod.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume makes cards added or edited on CursusPaymentAddCard show up
		// when the user comes back.
		refreshData();
	}

	public void refreshData() {
		CustomerProvider provider = new CustomerProvider();
		provider.getCustomer(this, CursusUser.getEmail(this),true,
				new Procedure<HttpGenericResponse<JSONObject>>() {

					@Override
					public void execute(
							HttpGenericResponse<JSONObject> result) {
						try {
							if (result.Error == null) {
								CursusPaymentMain.this.fullCustomerData = result.ResponseObject;
								// An "exception" value longer than one character is treated as a
								// server error and shown; an empty value means success, and a
								// missing key throws and is reported by the catch below.
								if (CursusPaymentMain.this.fullCustomerData.getString("exception").length() > 1) {
									alertMessage(CursusPaymentMain.this.fullCustomerData.getString("exception"));
								} else {
									CursusPaymentMain.this.brainTrees = CursusPaymentMain.this.fullCustomerData.getJSONArray("braintrees");

									// Both conditions are needed: the flag is cleared before
									// launching so the empty case opens the add-card screen once
									// per activity instance, and later refreshes fall through to
									// loadData.
									if (isInitialAppearance && (CursusPaymentMain.this.brainTrees == null || CursusPaymentMain.this.brainTrees.length() == 0)) {
										isInitialAppearance = false;
										Intent intent = new Intent(webserviceActivity, CursusPaymentAddCard.class);
										intent.putExtra("newCard", true);
										startActivity(intent);
									} else {
										loadData();
									}
								}
							} else {
								alertMessage(result.Error.getMessage());
							}
						} catch (Exception ex) {
							alertMessage(ex.getMessage());
						}
					}
				});
	}

	private void loadData() {
		// Detaches the old adapter before the item list is replaced.
		pageLayoutListView.setAdapter(null);
		this.favoriteListViewItems = new ArrayList<FavoriteListViewItems>();

		if (this.brainTrees != null && this.brainTrees.length() > 0) {
			pageLayoutListView.setVisibility(View.VISIBLE);
			noPaymentMethods.setVisibility(View.GONE);
			for (int i = 0; i < this.brainTrees.length(); i++) {
				try {
					JSONObject jsoncart = this.brainTrees
							.getJSONObject(i);
					String returnValue = jsoncart.getString("cardMaskedNumber");
					
					int drawableResourceId = 0;
					// If the drawable lookup throws, the icon id is 0 and the raw masked number is
					// kept; if only formatting throws, the id is reset to 0 while returnValue
					// stays unformatted.
					try {
						drawableResourceId = CardUtil.getCardDrawableId(returnValue);
						returnValue = CardUtil.getCardFormattedString(returnValue);
					} catch (Exception e){
						drawableResourceId = 0;
					}
					
					
					String formattedString = jsoncart.getString("cardExpiration");
					FavoriteListViewItems favoriteListViewItem = new FavoriteListViewItems();
					favoriteListViewItem.setItemType(PaymentMainCardType.CARD);
					favoriteListViewItem.setCardData(jsoncart);
					favoriteListViewItem.setCreditCardImage(drawableResourceId);
					favoriteListViewItem.setLine1(jsoncart.getString("cardType"));
					favoriteListViewItem.setLine2(returnValue);
					favoriteListViewItem.setLine3(formattedString);
					favoriteListViewItem.setLine4(jsoncart.getString("cardDescription"));
					
					this.favoriteListViewItems.add(favoriteListViewItem);
				} catch (Exception ex) {
					// just ignore credit cards that failed to process
				}
			}
			// The footer is always appended after the cards, so with three parsed cards it sits at
			// position 3, and it still appears alone if every card failed to parse.
			FavoriteListViewItems favoriteListViewItem3 = new FavoriteListViewItems();
			favoriteListViewItem3
					.setItemType(PaymentMainCardType.FOOTER);
			favoriteListViewItem3.setLine1("ADD NEW CARD");
			favoriteListViewItems.add(favoriteListViewItem3);

			CursusPaymentEditRecyclerView cursusPaymentEditRecyclerView = new CursusPaymentEditRecyclerView(
					this, favoriteListViewItems);
			cursusPaymentEditRecyclerView.setClickListner(this);
			pageLayoutListView.setAdapter(cursusPaymentEditRecyclerView);
			pageLayoutListView.setLayoutManager(new LinearLayoutManager(this));
		} else {
			// Reached only when brainTrees is null or empty.
			noPaymentMethods.setVisibility(View.VISIBLE);
			pageLayoutListView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.addPaymentMethod) {
			Intent intent = new Intent(webserviceActivity,
					CursusPaymentAddCard.class);
			intent.putExtra("newCard", true);
			startActivity(intent);
		}
	}

	@Override
	public void itemClicked(View v, int position, String cardFriendlyName,
			String expirationMonth, String expirationYear, String cardToken,
			String cardName, String billingZipCode, String btCardToken,
			String errorMessage) {
		try {
			// Any exception here, including a position outside favoriteListViewItems, is swallowed
			// by the outer catch and the tap is ignored.
			switch (favoriteListViewItems.get(position).getItemType()) {
			case CARD:
				if (v.getId() == R.id.deleteText) {
					// Deletion is never sent directly; it waits for the confirmation dialog, which
					// carries btCardToken to deleteCard.
					showPopupMessage(this, "Grab",
							"Are you sure you wish to delete this card?",
							"CANCEL", "YES", btCardToken);
				} else if (v.getId() == R.id.saveText) {
					// A non-empty errorMessage from the adapter is shown instead of sending the
					// edit request.
					if (errorMessage != null
							&& !errorMessage.equals("")) {
						alertMessage(errorMessage);
					} else {
						CursusUserDataObject cursusUser = CursusUser
								.getSignedInInfo(this);
						PaymentProvider paymentProvider = new PaymentProvider();
						paymentProvider
								.editCreditCard(
										this,
										cursusUser.getEmail(),
										cardToken,
										expirationMonth,
										expirationYear,
										cardName,
										billingZipCode,
										btCardToken, true,
										new Procedure<HttpGenericResponse<JSONObject>>() {
											@Override
											public void execute(
													HttpGenericResponse<JSONObject> result) {
												// ResponseObject is read without checking
												// result.Error; a null object makes getString throw,
												// and the catch below shows that as an alert.
												JSONObject response = result.ResponseObject;
												try {
													if (response
															.getString("exception")
															.length() > 1) {
														alertMessage(response
																.getString("exception"));
													} else {
														// A successful edit reloads the customer so the list
														// reflects the server's copy.
														refreshData();
													}
												} catch (Exception ex) {
													alertMessage(ex.toString());
												}

											}

										});
					}
				}
				break;
			case FOOTER:
				// Only the footer label opens the add-card screen; other views in the footer row
				// do nothing.
				if (v.getId() == R.id.footerLabel) {
					Intent intent = new Intent(this,
							CursusPaymentAddCard.class);
					intent.putExtra("newCard", true);
					startActivity(intent);
				}
				
				break;
			} // outer case switch
		} catch (Exception ex) {
			// unexpected
		}
	}

	private static Context _context;
	/**
	 * Last customer object received in refreshData.
	 */
	JSONObject fullCustomerData;

	/*
	 * Ask for confirmation before deleting the card identified by btCardToken
	 */
	public void showPopupMessage(Context context, String title,
			String message, String leftButtonText, String rightButtonText,
			final String btCardToken) {
		final YesNoPromptDialog dialog = new YesNoPromptDialog(this, title,
				message, leftButtonText, rightButtonText);
		// The left button only dismisses; the right button deletes first and then dismisses.
		dialog.setLeftButtonOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setRightButtonOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CursusPaymentMain.this.deleteCard(btCardToken);

				dialog.dismiss();
			}
		});
		dialog.showDialog();
	}

	private void deleteCard(String btCardToken) {
		// search brainTrees to find out the card type of the card identified by btCardToken
		// and pass this card type to logging
		try {
			if (this.brainTrees != null && this.brainTrees.length() > 0) {
				for (int i = 0; i < this.brainTrees.length(); i++) {
					JSONObject jsoncart = this.brainTrees
							.getJSONObject(i);
					// The match ignores case and stops at the first card with that token.
					if (btCardToken.equalsIgnoreCase(jsoncart.getString("btCardToken"))) {
						String cardType = jsoncart.getString("cardType");
						CursusLog logger = new CursusLog();
						logger.logCustomerAction(this, "23", cardType);
						break;
					}
				}
			}
		} catch (Exception ex) {
			
		}
		
		// The delete request goes out whether or not the token was found in brainTrees.
		CursusUserDataObject cursusUser = CursusUser.getSignedInInfo(this);
		PaymentProvider paymentProvider = new PaymentProvider();
		paymentProvider.deleteCreditCard(this, cursusUser.getEmail(),
				btCardToken, true,
				new Procedure<HttpGenericResponse<JSONObject>>() {
					@Override
					public void execute(HttpGenericResponse<JSONObject> result) {
						JSONObject response = result.ResponseObject;
						try {
							// Same "exception" convention as refreshData: longer than one
							// character is an error, otherwise the list is reloaded.
							if (response.getString("exception").length() > 1) {
								alertMessage(response.getString("exception"));
							} else {
								refreshData();
							}
						} catch (Exception ex) {
							alertMessage(ex.toString());
						}
					}
				});
	}
}
