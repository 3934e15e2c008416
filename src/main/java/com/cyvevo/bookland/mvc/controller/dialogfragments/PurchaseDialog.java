/*
 * Lets the user confirm buying or renting a book file, paid from the account balance or, when a
 * card is passed in, after topping the balance up from that card. A showDialog overload builds the
 * fragment through newInstance, which packs the item, file, rent flag and optional card data into
 * the arguments Bundle. onCreate reads them back and picks a DialogType, and onCreateView either
 * uses the balance snapshot from the arguments or starts UpdateBalanceInfoTask before
 * setUIByDialogType chooses between the buy and continue layouts. Tapping buy starts PurchaseTask
 * directly, or tops up first and starts it from onTopUpComplete. Both tasks sit in static fields
 * and are re-attached through setDialog when the fragment is recreated.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Card;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.PayOnlineCardInfo;
import com.cyvevo.bookland.models.PayOnlineResponseStatus;
import com.cyvevo.bookland.models.Renting;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.CardUtils;
import com.cyvevo.bookland.util.FragmentUtils;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;

/**
 * topUpBalance and the fallback onTopUpComplete handling come from BaseTopUpbalanceDialog; this
 * class overrides onTopUpComplete to chain the purchase after a successful top-up.
 */
public class PurchaseDialog extends BaseTopUpbalanceDialog implements TopUpCompletionListener {
	private static final String DIALOG_TAG = "PurchaseDialog.tag";
	private static final String ITEM_KEY = "PurchaseDialog.itemKey";
	private static final String FILE_KEY = "PurchaseDialog.fileKey";
	private static final String IS_RENT = "PurchaseDialog.isRent";
	private static final String WAITING_UPDATE_RESULT_KEY = "PurchaseDialog.waitingResultKey";
	private static final String WAITING_PURCHASE_RESULT_KEY = "PurchaseDialog.waitingResultKey";
	private static final String ACCOUNT_BALANCE_KEY = "PurchaseDialog.accountBalanceKey";
	private static final String AGREEMENT_CONFIRMED_KEY = "PurchaseDialog.AgreementConfirmedKey";
	/**
	 * When newInstance gets a card, exactly one of CARD_KEY and PO_CARD_KEY is present in the
	 * arguments.
	 */
	private static final String CARD_KEY = "PurchaseDialog.cardKey";
	private static final String PO_CARD_KEY = "PurchaseDialog.cardIdKey";
	private static final String TOP_UP_AMOUNT_KEY = "PurchaseDialog.topUpAmountKey";
	private static final String CURRENCIES_KEY = "PurchaseDialog.currenciesKey";

	/**
	 * At most one of card and poCardInfo is non-null; both are null in the balance-only flow.
	 */
	private Card card;
	private PayOnlineCardInfo poCardInfo;
	/**
	 * Amount charged to the card by topUpBalance when the balance does not cover the price.
	 */
	private Money topUpAmount;
	private CurrenciesResponse poCurrencies;
	/**
	 * Null until it comes from the arguments, the saved state or UpdateBalanceInfoTask; the
	 * isEnoughMoney checks dereference it, so setUIByDialogType must not run before it is set.
	 */
	private Money accountBalance;
	private LinearLayout mainDialogContainerV;
	private ProgressBar progressBP;
	private View chargeBalanceLL, chargeCardLL, insuffBalanceLL;
	private View errorLL;
	private View contentLL;
	private View buyLL, continueLL;
	private Button buyBtn;
	private TextView chargeBalanceTV;
	private TextView accountBalanceTV;
	private ItemShort item;
	private FileModel file;
	private boolean isRent;
	private CheckBox agreementConfirmBtnCxb;
	/**
	 * Starts false, is restored in onCreate, and is the only thing that enables buyBtn.
	 */
	private boolean isAgreementConfirmed;
	private ImageView cardVIv;
	private TextView cardNumberVTv;
	private TextView chargeCardVTv;

	/**
	 * onCreate picks the value from which argument keys exist; PURCHASE and RENT read the balance,
	 * the card values show the card and the top-up charge.
	 */
	public enum DialogType {
		PURCHASE, RENT, EXISTS_CARD_PURCHASE, NEW_CARD_PURCHASE
	}

	;

	private DialogType dialogType;
	private boolean waitingUpdateResult;
	private boolean waitingPurchaseResult;
	/**
	 * Static, so a task keeps running when the fragment is recreated; the new instance re-binds it
	 * with setDialog, and both tasks skip their result while the dialog reference is null.
	 */
	private static UpdateBalanceInfoTask updateBalancetask;
	private static PurchaseTask purchasetask;

	/**
	 * Card flow with a PayOnline card; the resulting arguments also carry the current balance, the
	 * top-up amount and the currencies.
	 */
	public static void showDialog(FragmentActivity context, CurrenciesResponse poCurrencies,
	                              Money topUpAmount, PayOnlineCardInfo poCardInfo, ItemShort item, FileModel fileModel, boolean isRent) {
		PurchaseDialog dialogFragment = newInstance(item, fileModel, poCurrencies, topUpAmount, poCardInfo, null, isRent);
		FragmentUtils.showDialogSafely(context, dialogFragment, DIALOG_TAG);
	}

	public static void showDialog(FragmentActivity context, CurrenciesResponse poCurrencies,
	                              Money topUpAmount, Card card, ItemShort item, FileModel fileModel, boolean isRent) {
		PurchaseDialog dialogFragment = newInstance(item, fileModel, poCurrencies, topUpAmount, null, card, isRent);
		FragmentUtils.showDialogSafely(context, dialogFragment, DIALOG_TAG);
	}

	/**
	 * Balance-only flow: no balance in the arguments, so the dialog refreshes it with
	 * UpdateBalanceInfoTask.
	 */
	public static void showDialog(FragmentActivity context, ItemShort item, FileModel fileModel, boolean isRent) {
		PurchaseDialog dialogFragment = newInstance(item, fileModel, isRent);
		FragmentUtils.showDialogSafely(context, dialogFragment, DIALOG_TAG);
	}

	public static PurchaseDialog newInstance(ItemShort item, FileModel fileModel, boolean isRent) {
		return getDialogWithItemParams(item, fileModel, isRent);
	}

	/**
	 * Exactly one of card and poCardInfo must be non-null; passing both or neither throws
	 * IllegalArgumentException before anything is built.
	 */
	public static PurchaseDialog newInstance(ItemShort item, FileModel fileModel, CurrenciesResponse poCurrencies,
	                                         Money topUpAmount, PayOnlineCardInfo poCardInfo, Card card, boolean isRent) {
		if ((card == null && poCardInfo == null) || (card != null && poCardInfo != null))
			throw new IllegalArgumentException("Card xor payonline card info should not be null");
		PurchaseDialog purchaseDialog = getDialogWithItemParams(item, fileModel, isRent);

		Bundle arguments = purchaseDialog.getArguments();
		if (card != null) {
			arguments.putParcelable(CARD_KEY, card);
		} else if (poCardInfo != null) {
			arguments.putParcelable(PO_CARD_KEY, poCardInfo);
		}
		// Snapshot of the balance held by the account model at creation time; its presence in the
		// arguments is what onCreate and onCreateView use to skip the network refresh.
		Money accountBalance = ModelsFactory.getAccountModel().getAccountInfo().getBalance();
		arguments.putParcelable(ACCOUNT_BALANCE_KEY, accountBalance);
		arguments.putParcelable(TOP_UP_AMOUNT_KEY, topUpAmount);
		arguments.putParcelable(CURRENCIES_KEY, poCurrencies);

		return purchaseDialog;

	}

	/**
	 * Common base for both newInstance variants: stores only item, file and rent flag, which every
	 * flow needs.
	 */
	private static PurchaseDialog getDialogWithItemParams(ItemShort item, FileModel fileModel, boolean isRent) {
		PurchaseDialog purchaseDialog = new PurchaseDialog();
		Bundle arguments = new Bundle();
		arguments.putParcelable(ITEM_KEY, item);
		arguments.putParcelable(FILE_KEY, fileModel);
		arguments.putBoolean(IS_RENT, isRent);
		purchaseDialog.setArguments(arguments);
		return purchaseDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.OST_Theme_Dialog_NoActionBar_NoBackground);
		Bundle arguments = getArguments();
		item = (ItemShort) arguments.getParcelable(ITEM_KEY);
		file = (FileModel) arguments.getParcelable(FILE_KEY);
		isRent = arguments.getBoolean(IS_RENT);
		if (arguments.containsKey(ACCOUNT_BALANCE_KEY)) {
			accountBalance = (Money) arguments.getParcelable(ACCOUNT_BALANCE_KEY);
			topUpAmount = (Money) arguments.getParcelable(TOP_UP_AMOUNT_KEY);
			poCurrencies = (CurrenciesResponse) arguments.getParcelable(CURRENCIES_KEY);
			if (arguments.containsKey(PO_CARD_KEY)) {
				dialogType = DialogType.EXISTS_CARD_PURCHASE;
				poCardInfo = (PayOnlineCardInfo) arguments.getParcelable(PO_CARD_KEY);
			} else if (arguments.containsKey(CARD_KEY)) {
				dialogType = DialogType.EXISTS_CARD_PURCHASE;
				card = (Card) arguments.getParcelable(CARD_KEY);
			}
		} else {
			// Balance-only flow: the type depends only on the rent flag.
			dialogType = !isRent ? DialogType.PURCHASE : DialogType.RENT;
		}
		if (savedInstanceState != null) {
			waitingUpdateResult = savedInstanceState.getBoolean(WAITING_UPDATE_RESULT_KEY);
			waitingPurchaseResult = savedInstanceState.getBoolean(WAITING_PURCHASE_RESULT_KEY);
			// A balance is read from the saved state only when the arguments lack one, which
			// matches onSaveInstanceState saving it only in that case.
			if(accountBalance == null && savedInstanceState.containsKey(ACCOUNT_BALANCE_KEY)){
				accountBalance = (Money) savedInstanceState.getParcelable(ACCOUNT_BALANCE_KEY);
			}
			isAgreementConfirmed = savedInstanceState.getBoolean(AGREEMENT_CONFIRMED_KEY, false);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The layout draws its own title, so the window title bar is removed.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialogfragment_purchase_book, container, false);
		mainDialogContainerV = (LinearLayout) view.findViewById(R.id.ll_purch_dialog_main_container);
		progressBP = (ProgressBar) view.findViewById(R.id.bp_progress_indicator);
		errorLL = view.findViewById(R.id.v_error_description);
		errorLL.setVisibility(View.GONE);
		contentLL = view.findViewById(R.id.ll_content);
		buyLL = view.findViewById(R.id.ll_purchase_buy_layout);
		continueLL = view.findViewById(R.id.ll_purchase_continue_layout);
		chargeBalanceLL = view.findViewById(R.id.ll_charge_balance_contatiner);
		chargeCardLL = view.findViewById(R.id.ll_charge_card_container);
		insuffBalanceLL = view.findViewById(R.id.ll_insufficient_container);

		chargeBalanceTV = (TextView) view.findViewById(R.id.tv_charge_balance);
		accountBalanceTV = (TextView) view.findViewById(R.id.tv_account_balance);
		cardNumberVTv = (TextView) view.findViewById(R.id.tv_card_number);
		chargeCardVTv = (TextView) view.findViewById(R.id.tv_charge_card);
		cardVIv = (ImageView) view.findViewById(R.id.iv_card_icon);

		buyBtn = (Button) view.findViewById(R.id.btn_buy);
		buyBtn.setText(isRent ? R.string.dialog_purch_btn_rent
				: R.string.dialog_purch_btn_buy);

		agreementConfirmBtnCxb = (CheckBox) view.findViewById(R.id.dialog_purchase_confirm_agreement_checkbox);
		// Keeps buyBtn enabled exactly while the agreement box is checked and records the choice
		// for onSaveInstanceState.
		agreementConfirmBtnCxb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isAgreementConfirmed = isChecked;
				buyBtn.setEnabled(isAgreementConfirmed);
			}
		});
		// Applies the restored agreement state before the user touches the checkbox.
		buyBtn.setEnabled(isAgreementConfirmed);

		buyBtn.setOnClickListener(onClickListener);
		view.findViewById(R.id.btn_continue_purchase).setOnClickListener(onClickListener);

		// Tapping the card area takes the same path as the continue button.
		view.findViewById(R.id.ll_card_lay).setOnClickListener(onClickListener);

		CharSequence title;
		if (isRent) {
			// Rent title includes the rental duration from item.getRenting(), so a rent dialog
			// needs an item with renting data.
			title = getString(R.string.dialog_rent_title, item.getRenting().getDuration());
		} else {
			title = getString(R.string.dialog_purch_title);
		}
		((TextView) view.findViewById(R.id.tv_dialog_title)).setText(title);

		// Only the first contributor is shown; with an empty list the author view keeps its layout
		// text.
		if (item.getContributorsList().size() != 0) {
			String authorName = item.getContributorsList().get(0).getName();
			((TextView) view.findViewById(R.id.tv_book_author)).setText(getString(R.string.dialog_purch_author,
					authorName));
		}
		((TextView) view.findViewById(R.id.tv_book_title)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.tv_book_format)).setText(file.getFileFormat().getShortName());
		String priceText;
		if (isRent) {
			priceText = StringUtils.getRentingMoneyString(item.getRenting());
		} else {
			priceText = StringUtils.getMoneyString(item.getPrice());
		}
		((TextView) view.findViewById(R.id.tv_book_price)).setText(priceText);
		NetworkImageView coverImageVIv = (NetworkImageView) view.findViewById(R.id.iv_cover_image);
		String itemId = item.getId();
		// Default and error backgrounds are chosen per item id before the cover URL is loaded
		// through the shared Volley ImageLoader.
		coverImageVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
		coverImageVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));
		coverImageVIv.setImageUrl(item.getPictureUrl(), ImageLoaderContainer.getImageLoader());

		// Three cases: a balance is already known, a refresh was in progress before recreation, or
		// a first refresh is needed.
		if (accountBalance != null) {
			// skip balance update
			setUIByUpdateTaskState(false);
			setUIByDialogType();
		} else if (waitingUpdateResult) {
			// The flag survived in saved state but the static task is gone, so the refresh is
			// started again.
			if (updateBalancetask == null) {
				// the running task was lost, start it again
				updateBalancetask = new UpdateBalanceInfoTask(this);
				updateBalancetask.execute();
			} else {
				updateBalancetask.setDialog(this);
				// The task finished while no dialog was attached, so its onPostExecute result was
				// dropped; calling it again now applies the stored info to this instance.
				if (updateBalancetask.getStatus() == AsyncTask.Status.FINISHED) {
					updateBalancetask.onPostExecute(null);
				} else {
					setUIByUpdateTaskState(true);
				}
			}
		} else {
			// init get balance task
			updateBalancetask = new UpdateBalanceInfoTask(this);
			updateBalancetask.execute();
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (waitingPurchaseResult) {
			if (purchasetask == null) {
				dismiss();
			} else {
				purchasetask.setDialog(this);
				if (purchasetask.getStatus() == AsyncTask.Status.FINISHED) {
					// Replays the result that PurchaseTask skipped while detached in onStop, using
					// the values it kept in its fields.
					purchasetask.onPostExecute(null);
				}
			}
		}
		agreementConfirmBtnCxb.setText(R.string.dialog_purch_confirm_agreement);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (purchasetask != null) {
			purchasetask.setDialog(null);
		}

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_continue_purchase:
				case R.id.ll_card_lay:
					// Hands over to CardsDialog to choose a card for this item and file, then
					// closes this dialog.
					CardsDialog.showDialogForPurchase(getActivity(), item, file, isRent);
					PurchaseDialog.this.dismiss();
					break;
				case R.id.btn_buy:
					boolean isEnoughMoney;
					// The price compared is the rental price for rent and the item price
					// otherwise.
					if (!isRent) {
						isEnoughMoney = isEnoughMoneyToByItem();
					} else {
						isEnoughMoney = isEnoughMoneyToRentItem();
					}
					if (isEnoughMoney) {
						purchasetask = new PurchaseTask(PurchaseDialog.this, isRent);
						purchasetask.execute(item);
					} else if (card != null || poCardInfo != null) {
						if (card != null) {
							topUpBalance(topUpAmount, card, poCurrencies);
						} else {
							topUpBalance(topUpAmount, poCardInfo.getId(), poCurrencies);
						}
					}
					break;
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(WAITING_UPDATE_RESULT_KEY, waitingUpdateResult);
		outState.putBoolean(WAITING_UPDATE_RESULT_KEY, waitingPurchaseResult);
		// The balance is saved only when it came from UpdateBalanceInfoTask; one passed in the
		// arguments is already restored from there.
		if (!getArguments().containsKey(ACCOUNT_BALANCE_KEY) && accountBalance != null) {
			outState.putParcelable(ACCOUNT_BALANCE_KEY, accountBalance);
		}
		outState.putBoolean(AGREEMENT_CONFIRMED_KEY, isAgreementConfirmed);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (updateBalancetask != null) {
			updateBalancetask.setDialog(null);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (updateBalancetask != null && updateBalancetask.getStatus() == AsyncTask.Status.RUNNING) {
			updateBalancetask.cancel(true);
		}
	}

	/**
	 * Only a non-null status whose value is "ok" starts the purchase; a null result or any other
	 * status goes to the base class handling.
	 */
	public void onTopUpComplete(TopUpResult result) {
		if (result != null) {
			PayOnlineResponseStatus payStatus = result.getStatus();
			if (payStatus != null && "ok".equals(payStatus.getStatus())) {
				purchasetask = new PurchaseTask(this, isRent);
				purchasetask.execute(item);
				return;
			}
		}
		super.onTopUpComplete(result);
	}

	/**
	 * Chooses the visible layouts and texts from dialogType and the balance, then registers a
	 * one-time layout pass that shrinks the dialog to its content.
	 */
	private void setUIByDialogType() {
		switch (dialogType) {
			case PURCHASE:
				// Enough balance: show the buy button with the amount to be charged; otherwise
				// show the continue button and the current balance.
				if (isEnoughMoneyToByItem()) {
					buyLL.setVisibility(View.VISIBLE);
					continueLL.setVisibility(View.GONE);
					chargeCardLL.setVisibility(View.GONE);
					chargeBalanceLL.setVisibility(View.VISIBLE);
					Money price = item.getPrice();
					chargeBalanceTV.setText(getString(R.string.dialog_purch_balance_charge,
							StringUtils.getMoneyString(price)));
				} else {
					continueLL.setVisibility(View.VISIBLE);
					buyLL.setVisibility(View.GONE);
					insuffBalanceLL.setVisibility(View.VISIBLE);
					accountBalanceTV.setText(getString(R.string.dialog_purch_on_your_balance,
							StringUtils.getMoneyString(accountBalance)));
				}
				break;
			case RENT:
				if (isEnoughMoneyToRentItem()) {
					buyLL.setVisibility(View.VISIBLE);
					continueLL.setVisibility(View.GONE);
					chargeCardLL.setVisibility(View.GONE);
					chargeBalanceLL.setVisibility(View.VISIBLE);
					Renting renting = item.getRenting();
					chargeBalanceTV.setText(getString(R.string.dialog_purch_balance_charge,
							StringUtils.getRentingMoneyString(renting)));
				} else {
					continueLL.setVisibility(View.VISIBLE);
					buyLL.setVisibility(View.GONE);
					insuffBalanceLL.setVisibility(View.VISIBLE);
					accountBalanceTV.setText(getString(R.string.dialog_purch_on_your_balance,
							StringUtils.getMoneyString(accountBalance)));
				}
				break;
			case EXISTS_CARD_PURCHASE:
			case NEW_CARD_PURCHASE:
				// Card flow: the buy button is always shown, since a shortfall is covered by
				// topping up from the card.
				continueLL.setVisibility(View.GONE);
				buyLL.setVisibility(View.VISIBLE);
				chargeBalanceTV.setVisibility(View.GONE);
				chargeCardLL.setVisibility(View.VISIBLE);
				// A Card supplies its number and a PayOnline card its label; the text shows the
				// mask string and the last four characters, so 1234567890123456 gives the mask
				// followed by 3456.
				String numberString = "";
				if (card != null) {
					numberString = String.valueOf(card.getCardNumber());
				} else if (poCardInfo != null) {
					numberString = poCardInfo.getLabel();
				}
				cardNumberVTv.setText(getString(R.string.card_number_mask) + " "
						+ numberString.substring(numberString.length() - 4));

				// Stays card_add when the first two characters are not digits; for
				// 1234567890123456 the prefix 12 is passed to CardUtils.getCardImageResource.
				int cardImageResource = R.drawable.card_add;
				try {
					int prefix = Integer.parseInt(numberString.substring(0, 2));
					cardImageResource = CardUtils.getCardImageResource(prefix);
				} catch (NumberFormatException e) {
					OSTLogger.e("Could not parse card label first 2 numbers, label: " + numberString);
				}
				cardVIv.setImageResource(cardImageResource);
				String chargeMoney = StringUtils.getMoneyString(topUpAmount);
				chargeCardVTv.setText(getString(R.string.dialog_purch_will_be_charged, chargeMoney));

				break;
		}

		// Runs after layout so real heights are known; any failure is only logged and the dialog
		// keeps its size.
		try {
			contentLL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					try {
						// gets called after layout has been done but before
						// display
						// make sure you remove the listener or this will be
						// called for every layout rerendering
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							contentLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							contentLL.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

						int scrollViewHeight = contentLL.getHeight();
						// contentLL must be a ScrollView here, otherwise the cast throws and the
						// catch logs it.
						View scrollChild = ((ScrollView) contentLL).getChildAt(0);
						int scrollChildHeight = scrollChild.getHeight();
						// When the scroll view is taller than its child, the container shrinks by
						// the difference: with a 500 scroll view, a 300 child and an 800
						// container, the new container height is 600; zero heights mean no layout
						// yet and are skipped.
						if (scrollViewHeight != 0 && scrollChildHeight != 0
								&& mainDialogContainerV.getHeight() != 0 && scrollViewHeight > scrollChildHeight) {
							mainDialogContainerV.setLayoutParams(new RelativeLayout.LayoutParams(
									mainDialogContainerV.getWidth(), mainDialogContainerV.getHeight()
									- (scrollViewHeight - scrollChildHeight)));
						}
					} catch (Exception e) {
						OSTLogger.e("can't reset scrollView height", e);
					}
				}
			});
		} catch (Exception e) {
			OSTLogger.e("can't reset scrollView height", e);
		}
	}

	/**
	 * Toggles between the spinner and the content; the two are never visible together.
	 */
	private void setUIByUpdateTaskState(boolean isRunning) {
		progressBP.setVisibility(isRunning ? View.VISIBLE : View.GONE);
		contentLL.setVisibility(isRunning ? View.GONE : View.VISIBLE);
	};

	/**
	 * Compares amounts only; a currency change is handled earlier by UpdateBalanceInfoTask
	 * dismissing the dialog. With a balance of 5.0 and a price of 5.0 the result is true.
	 */
	private boolean isEnoughMoneyToByItem() {
		Money itemPrice = item.getPrice();
		return accountBalance.getAmount() >= itemPrice.getAmount();
	}

	private boolean isEnoughMoneyToRentItem() {
		return accountBalance.getAmount() >= item.getRenting().getPrice();
	}

	/**
	 * Refreshes the account info off the UI thread and stores the outcome in fields, so
	 * onPostExecute can be replayed by a later fragment instance.
	 */
	private static class UpdateBalanceInfoTask extends AsyncTask<Void, Void, Void> {
		private Exception e;
		private PurchaseDialog dialogFragment;
		private AccountInfo info;
		private boolean currencyChanged = false;

		public UpdateBalanceInfoTask(PurchaseDialog dialogFragment) {
			this.dialogFragment = dialogFragment;
		}

		@Override
		protected void onPreExecute() {
			// Set before the background work so a dialog recreated mid-refresh knows to re-attach.
			dialogFragment.waitingUpdateResult = true;
			dialogFragment.setUIByUpdateTaskState(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			AccountModel accountModel = ModelsFactory.getAccountModel();
			// Remembers the currency held before the refresh so a change can be detected
			// afterwards.
			String currency = accountModel.getAccountInfo().getBalance().getCurrency();
			try {
				accountModel.updateAccountInfo();
				info = accountModel.getAccountInfo();
				currencyChanged = !currency.equals(info.getBalance().getCurrency());
			} catch (Exception e) {
				this.e = e;
				OSTLogger.e("Could not update account info", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Without an attached dialog the result stays in the fields until onCreateView replays
			// this method.
			if (dialogFragment != null) {
				BaseActivity activity = (BaseActivity) dialogFragment.getActivity();
				// A currency change wins over everything else: the prices shown may no longer
				// match, so an alert is shown and the dialog closes.
				if (currencyChanged) {
					String dialogMessage = dialogFragment.getString(R.string.dialog_purch_currency_changed);
					activity.showAlertDialog(null, dialogMessage);
					dialogFragment.dismiss();

				} else if (info != null) {
					dialogFragment.waitingUpdateResult = false;
					dialogFragment.setUIByUpdateTaskState(false);
					dialogFragment.accountBalance = info.getBalance();
					dialogFragment.setUIByDialogType();
				} else {
					// info is null only when the refresh threw, so e holds that exception here.
					activity.showErrorDialog(e);
					dialogFragment.dismiss();
				}
			}
		}

		public void setDialog(PurchaseDialog dialogFragment) {
			this.dialogFragment = dialogFragment;
		}
	}


	/**
	 * Buys or rents the item, then refreshes the account balance.
	 */
	protected static class PurchaseTask extends AsyncTask<ItemShort, Void, Void> {
		private Item item;
		private boolean isRent;
		private Exception e;
		private PurchaseDialog dialog;

		public PurchaseTask(PurchaseDialog dialog, boolean isRent) {
			this.dialog = dialog;
			this.isRent = isRent;
		}

		@Override
		protected void onPreExecute() {
			((BaseActivity) dialog.getActivity()).showProgressDialog(dialog
					.getString(!isRent ? R.string.progress_purchasing : R.string.progress_renting), false);
			// Lets a recreated dialog find and re-bind this task in onStart.
			dialog.waitingPurchaseResult = true;
		};

		@Override
		protected Void doInBackground(ItemShort... params) {
			ItemShort item = params[0];
			try {
				OSTLogger.d("purchasing item");
				if (!isRent) {
					// Always buys the first file in the item's list, whatever file the dialog was
					// opened for.
					this.item = ModelsFactory.getPurchaseModel().purchaseItem(item.getId(),
							item.getFiles().get(0).getId());
				} else {
					this.item = ModelsFactory.getRentModel().rentItem(item.getId(), item.getFiles().get(0).getId());
				}
			} catch (Exception e) {
				this.e = e;
				return null;
			}
			// After a successful purchase the balance is refreshed; an account change is reported
			// as an error, while any other failure deducts the price locally instead, so a balance
			// of 10.0 and a price of 3.5 becomes 6.5.
			if (this.item != null) {
				try {
					ModelsFactory.getAccountModel().updateAccountInfo();
				} catch (AccountModel.AccountChangedException e) {
					this.e = e;
				} catch (Exception e) {
					Money accountMoney = ModelsFactory.getAccountModel().getAccountInfo().getBalance();
					double d = !isRent ? item.getPrice().getAmount() : item.getRenting().getPrice();
					accountMoney.setAmount(accountMoney.getAmount() - d);
					ModelsFactory.getAccountModel().updateAccountBalance(accountMoney);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null) {
				// Cleared only when attached; while detached the flag stays true so onStart
				// replays this result.
				dialog.waitingPurchaseResult = false;
				((BaseActivity) dialog.getActivity()).dismissProgressDialog();
				// Any stored exception is shown even if the purchase itself succeeded, such as an
				// AccountChangedException from the balance refresh.
				if (e != null) {
					((BaseActivity) dialog.getActivity()).showErrorDialog(e);
				} else if (item != null) {
					Toast.makeText(
							dialog.getActivity(),
							dialog.getString(!isRent ? R.string.dialog_purch_purchased_succesfully
									: R.string.dialog_purch_rent_succesfully), Toast.LENGTH_LONG).show();
					// Looks up the dialog's file by id in the returned item and starts its
					// download through BooksLoadService, using the rent or purchase download type.
					FileModel ownedItemFile = null;
					for (FileModel file : item.getFiles()) {
						if (file.getId() == dialog.file.getId()) {
							ownedItemFile = file;
							break;
						}
					}
					if (ownedItemFile != null) {
						BooksLoadService.loadBookFile(dialog.getActivity(), item, ownedItemFile,
								isRent ? BooksLoadService.DL.DL_RENT : BooksLoadService.DL.DL_PURCHACE);
					}
					dialog.dismiss();
				} else {
					Toast.makeText(dialog.getActivity(),
							dialog.getString(R.string.dialog_purch_insufficient_founds), Toast.LENGTH_LONG)
							.show();
				}
			}
		};

		/**
		 * Pass null to detach while the fragment is stopped, then pass the new instance to
		 * re-attach.
		 */
		public void setDialog(PurchaseDialog dialog) {
			this.dialog = dialog;
		}
	}
}
