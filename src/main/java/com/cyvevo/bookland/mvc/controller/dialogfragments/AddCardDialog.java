/*
 * Collects payment-card details and an amount, checks them, and passes them on either to a
 * purchase or rent dialog or to the inherited top-up routine. The static showDialog methods build
 * the fragment through newInstance, which packs the currencies, the optional item and file, and
 * the rent flag into arguments. onCreate unpacks them into dialogType and the minimum amount, and
 * onCreateView wires the fields, text watchers and buttons. Pressing OK runs validateFields and,
 * only if it passes, builds a Card and a Money in the user currency and routes them by dialogType.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Card;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.util.CardUtils;
import com.cyvevo.bookland.util.FragmentUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.bookland.util.UserInputValidatorUtils;

import java.util.Calendar;
import java.util.List;

public class AddCardDialog extends BaseTopUpbalanceDialog {

	private static final String DIALOG_TAG = "AddCardDialog.tag";
	/**
	 * Separates the four-digit groups of the card number while typing; every use strips it before
	 * digits are counted or parsed.
	 */
	private static final String CARD_NUMBER_DEVIDER = " ";
	private static final String IS_RENT_KEY = "AddCardDialog.isRent";
	private static final String ITEM_KEY = "AddCardDialog.itemKey";
	private static final String FILE_KEY = "AddCardDialog.fileKey";
	private static final String PO_CURRENCIES_KEY = "AddCardDialog.poCurrencies";

	/**
	 * Fixed in onCreate: TOP_UP_BALANCE when no item was passed, otherwise PURCHASE or RENT from
	 * the rent flag.
	 */
	private DialogType dialogType;

	private ImageView visaVIv, masterCardVIv, maestroVIv;
	private EditText cardNumberVEt, expYearVEt, expMonthVEt, cardCvvVEt, cardHolderVEt, amountVEt;
	// TextviewOutcurrency
	private TextView curryOutcurrencyVTv, termsVTv;
	/**
	 * file and item stay null in top-up mode.
	 */
	private FileModel file;
	private ItemShort item;
	private CheckBox rememberBtnCxb;
	private CurrenciesResponse poCurrencies;
	private InputFilter[] currencyInputFilter = new InputFilter[] { new CurrencyFormatInputFilter(8, 2) };
	/**
	 * Prefills the amount field and is the lower bound that validateFields enforces.
	 */
	private double minTopUpUserCurrAmount;

	/**
	 * Entry point for buying or renting an item; the dialog type comes from isRent.
	 */
	public static void showDialog(FragmentActivity context, CurrenciesResponse poCurrencies, ItemShort item,
			FileModel file, boolean isRent) {
		AddCardDialog dialog = newInstance(item, file, poCurrencies, isRent);
		FragmentUtils.showDialogSafely(context, dialog, DIALOG_TAG);
	}

	/**
	 * Entry point for a plain balance top-up with no item or file.
	 */
	public static void showDialog(FragmentActivity context, CurrenciesResponse poCurrencies) {
		AddCardDialog dialog = newInstance(null, null, poCurrencies, false);
		FragmentUtils.showDialogSafely(context, dialog, DIALOG_TAG);
	}

	public static AddCardDialog newInstance(ItemShort item, FileModel file, CurrenciesResponse poCurrencies,
			boolean isRent) {
		AddCardDialog addCardDialog = new AddCardDialog();
		Bundle arguments = new Bundle();
		arguments.putBoolean(IS_RENT_KEY, isRent);
		// Item and file are stored only as a pair; onCreate tests ITEM_KEY alone, so passing just
		// one of them gives a top-up dialog.
		if (item != null && file != null) {
			arguments.putParcelable(ITEM_KEY, item);
			arguments.putParcelable(FILE_KEY, file);
		}
		arguments.putParcelable(PO_CURRENCIES_KEY, poCurrencies);
		addCardDialog.setArguments(arguments);
		return addCardDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.OST_Theme_Dialog_NoActionBar_NoBackground);
		Bundle arguments = getArguments();
		// poCurrencies has to be present, since its user currency is read below and in most later
		// methods.
		poCurrencies = arguments.getParcelable(PO_CURRENCIES_KEY);
		if (arguments.containsKey(ITEM_KEY)) {
			dialogType = arguments.getBoolean(IS_RENT_KEY) ? DialogType.RENT : DialogType.PURCHASE;
			item = arguments.getParcelable(ITEM_KEY);
			file = arguments.getParcelable(FILE_KEY);
		} else {
			dialogType = DialogType.TOP_UP_BALANCE;

		}
		String userCurrencyId = poCurrencies.getUserCurrency().getId();
		// In top-up mode item is null and goes through unchanged.
		minTopUpUserCurrAmount = getMinimumTopUpUsercurrencyAmount(userCurrencyId, item);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Keeps the soft keyboard closed until a field is tapped.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialogfragment_add_card, container, false);

		((TextView) view.findViewById(R.id.tv_dialog_title)).setText(getDialogTitleId());

		TextView carryOutCurExpVTv = (TextView) view.findViewById(R.id.tv_carry_out_currency_explanation);
		cardNumberVEt = (EditText) view.findViewById(R.id.et_card_number);
		expYearVEt = (EditText) view.findViewById(R.id.et_exp_year);
		expMonthVEt = (EditText) view.findViewById(R.id.et_card_exp_month);
		cardCvvVEt = (EditText) view.findViewById(R.id.card_cvv);
		cardHolderVEt = (EditText) view.findViewById(R.id.et_holder_name);
		visaVIv = (ImageView) view.findViewById(R.id.iv_card_visa);
		masterCardVIv = (ImageView) view.findViewById(R.id.iv_card_mastercard);
		maestroVIv = (ImageView) view.findViewById(R.id.iv_card_maestro);
		amountVEt = (EditText) view.findViewById(R.id.et_amount);
		rememberBtnCxb = (CheckBox) view.findViewById(R.id.cb_remember);
		curryOutcurrencyVTv = (TextView) view.findViewById(R.id.tv_amount_carry_out_currency);
		termsVTv = (TextView) view.findViewById(R.id.one_click_terms);
		prepareOneClickLink();

		cardNumberVEt.setOnEditorActionListener(onEditActionlistener);
		expYearVEt.setOnEditorActionListener(onEditActionlistener);
		expMonthVEt.setOnEditorActionListener(onEditActionlistener);
		cardCvvVEt.setOnEditorActionListener(onEditActionlistener);
		cardHolderVEt.setOnEditorActionListener(onEditActionlistener);
		amountVEt.setOnEditorActionListener(onEditActionlistener);

		view.findViewById(R.id.btn_ok).setOnClickListener(onClickListener);
		view.findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);
		expMonthVEt.addTextChangedListener(monthTextWatcher);
		cardNumberVEt.addTextChangedListener(cardTextWatcher);
		amountVEt.setFilters(currencyInputFilter);
		// The field starts at the minimum amount, so an untouched form passes the amount check.
		amountVEt.setText(StringUtils.getRoundedMoneyAmountString(minTopUpUserCurrAmount));

		// When the user currency is in the list, the label shows just that currency; otherwise it
		// also shows the converted fallback amount, and amountTextWatcher keeps that figure
		// current as the user types.
		if (poCurrencies.isUserCurrencyInCurrenciesList()) {
			curryOutcurrencyVTv.setText(poCurrencies.getUserCurrency().getId());
			carryOutCurExpVTv.setVisibility(View.GONE);
		} else {
			setFBCurrencyAmountVTv(minTopUpUserCurrAmount);
			amountVEt.addTextChangedListener(amountTextWatcher);
			carryOutCurExpVTv.setText(getString(R.string.dialog_add_transaction_currency_explanation,
					poCurrencies.getFallbackCurrency()));
		}
		return view;
	}

	/**
	 * PURCHASE and RENT share the add-card title; only a top-up uses its own title.
	 */
	private int getDialogTitleId() {
		int stringId = R.string.dialog_add_card_title_add;
		switch (dialogType) {
		case PURCHASE:
		case RENT:
			stringId = R.string.dialog_add_card_title_add;
			break;
		case TOP_UP_BALANCE:
			stringId = R.string.dialog_add_card_title_top_up;
			break;
		}
		return stringId;
	}

	private TextWatcher amountTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty or unparsable amount shows a converted value of zero instead of leaving the
			// old figure.
			if (s.length() == 0) {
				setFBCurrencyAmountVTv(0);
			} else {
				try {
					double amount = Double.valueOf(s.toString());
					setFBCurrencyAmountVTv(amount);
				} catch (NumberFormatException e) {
					setFBCurrencyAmountVTv(0);
				}
			}
		}
	};

	/**
	 * Produces a label of the form "<user currency id> (<rounded fallback amount> <fallback
	 * currency id>)".
	 */
	private void setFBCurrencyAmountVTv(double amount) {
		double fbAmount = getFallBackCurrencyAmount(amount, poCurrencies);

		String userCurrencyStr = poCurrencies.getUserCurrency().getId();
		String fallbackCurrencyStr = poCurrencies.getFallbackCurrencyModel().getId();
		curryOutcurrencyVTv.setText(userCurrencyStr + " (" + StringUtils.getRoundedMoneyAmountString(fbAmount) + " "
				+ fallbackCurrencyStr + ")");
	}

	private TextWatcher monthTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Auto-completes the month: a single digit 2 to 9 cannot start a valid two-digit
			// month, so typing 5 becomes "05" and focus moves to the year; "0" and "1" wait for a
			// second digit, and any two-digit value from 01 to 12 moves focus on.
			if (s.length() > 0) {
				int tmp = Integer.valueOf(s.toString());
				if (s.length() == 1 && tmp > 1) {
					expMonthVEt.setText("0" + tmp);
					expYearVEt.requestFocus();
				} else if (s.length() == 2 && tmp < 13 && tmp > 0) {
					expYearVEt.requestFocus();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher cardTextWatcher = new TextWatcher() {
		// to prevent infinite loop when field change automatically setting this literal value
		private boolean programChange = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Runs before each edit: when the text at the edit position begins with a divider and
			// more text follows it, the caret is moved past that divider.
			String text = s.toString();
			String substring = text.substring(start);
			if ((s.length() > (start + CARD_NUMBER_DEVIDER.length())) && substring.startsWith(CARD_NUMBER_DEVIDER)) {
				cardNumberVEt.setSelection(start + CARD_NUMBER_DEVIDER.length());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			final int groupCharsNumber = 4;
			final int divLength = CARD_NUMBER_DEVIDER.length();
			// setText below calls this watcher again; the flag makes that nested call do nothing.
			if (!programChange) {
				programChange = true;
				int prefix = 0;
				String cardNumber = s.toString().replaceAll(CARD_NUMBER_DEVIDER, "");
				// The first one or two digits pick the card logos; an empty number, or one
				// starting with 0, leaves prefix at 0 and so shows all logos.
				if (cardNumber.length() == 1) {
					prefix = Integer.parseInt(cardNumber);
				} else if (cardNumber.length() >= 2) {
					prefix = Integer.parseInt(cardNumber.substring(0, 2));
				}

				List<CardUtils.CardType> cardTypeList = null;
				if (prefix != 0) {
					cardTypeList = CardUtils.getCardTypeList(prefix);
				}

				setCardTypeControl(cardTypeList);
				int selection = cardNumberVEt.getSelectionStart();
				// Adds a divider after every four digits, at most three times; each insertion
				// shifts the later positions, so the offsets are 4, 9 and 14, and
				// "1234567890123456" becomes "1234 5678 9012 3456". Digits past sixteen stay in
				// the last group.
				for (int group = 1; group < groupCharsNumber; group++) {
					if (cardNumber.length() >= (group * groupCharsNumber + (group - 1) * divLength)) {
						cardNumber = cardNumber.substring(0, group * groupCharsNumber + (group - 1) * divLength)
								+ CARD_NUMBER_DEVIDER
								+ cardNumber.substring(group * groupCharsNumber + (group - 1) * divLength);
					}
				}

				// trim removes the divider added when the digit count ends exactly on a group
				// boundary, such as "1234 " for four digits.
				cardNumberVEt.setText(cardNumber.trim());
				// Corrects the caret when it sits at position 5, 10 or 15. Typing the fifth digit
				// gives "1234 5" (untrimmed length 6, 6 % 5 == 1), so the caret moves from 5 to 6.
				// Deleting that digit leaves "1234 " (length 5, 5 % 5 == 0), so the caret moves
				// from 5 to 4, the end of the trimmed "1234".
				if (selection > groupCharsNumber && (selection + divLength - 1) % (groupCharsNumber + divLength) == 0) {
					if (cardNumber.length() % (groupCharsNumber + divLength) == 1) {
						selection += CARD_NUMBER_DEVIDER.length();
					} else {
						selection -= CARD_NUMBER_DEVIDER.length();
					}
				}
				cardNumberVEt.setSelection(selection);
				programChange = false;
			}
		}
	};

	private TextView.OnEditorActionListener onEditActionlistener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Next moves focus in form order: card number, month, year, CVV, holder, amount. Done
			// hides the keyboard. Returning true consumes every action, including those from the
			// amount field.
			switch (actionId) {
			case EditorInfo.IME_ACTION_NEXT:
				int viewId = v.getId();
				if (viewId == R.id.et_card_number) {
					expMonthVEt.requestFocus();
				} else if (viewId == R.id.et_card_exp_month) {
					expYearVEt.requestFocus();
				} else if (viewId == R.id.et_exp_year) {
					cardCvvVEt.requestFocus();
				} else if (viewId == R.id.card_cvv) {
					cardHolderVEt.requestFocus();
				} else if (viewId == R.id.et_holder_name) {
					amountVEt.requestFocus();
				}
				break;
			case EditorInfo.IME_ACTION_DONE:
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				break;
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * A null list means no prefix was recognised, so all three logos show; otherwise only the
	 * matching ones stay visible.
	 */
	private void setCardTypeControl(List<CardUtils.CardType> list) {
		if (list == null) {
			visaVIv.setVisibility(View.VISIBLE);
			masterCardVIv.setVisibility(View.VISIBLE);
			maestroVIv.setVisibility(View.VISIBLE);
		} else {
			visaVIv.setVisibility(list.contains(CardUtils.CardType.VISA) ? View.VISIBLE : View.GONE);
			masterCardVIv.setVisibility(list.contains(CardUtils.CardType.MASTERCARD) ? View.VISIBLE : View.GONE);
			maestroVIv.setVisibility(list.contains(CardUtils.CardType.MAESTRO) ? View.VISIBLE : View.GONE);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();

			if (viewId == R.id.btn_ok) {
				// The Card is built only after validation, so the parses below work on a 15- or
				// 16-digit number and a nonzero amount.
				if (validateFields()) {
					Card card = new Card();

					card.setCardHolderName(cardHolderVEt.getText().toString());
					String cardNumber = cardNumberVEt.getText().toString().replaceAll(CARD_NUMBER_DEVIDER, "");
					card.setCardNumber(Long.valueOf(cardNumber));
					card.setCvv(cardCvvVEt.getText().toString());
					String expMonth = expMonthVEt.getText().toString().trim();
					card.setExparationMonth(expMonth);
					String expYear = expYearVEt.getText().toString();
					// The two-digit year is widened to four digits by the "20" prefix, so ab
					// becomes 20ab.
					card.setExparationYear("20" + expYear);
					card.setRemember(rememberBtnCxb.isChecked());
					Money topUpMoney = new Money();

					double amount = Double.valueOf(amountVEt.getText().toString());
					topUpMoney.setCurrency(poCurrencies.getUserCurrency().getId());
					topUpMoney.setAmount(amount);
					switch (dialogType) {
					case PURCHASE:
					case RENT:
						// Purchase and rent close this dialog after opening the next one; the
						// top-up branch leaves closing to topUpBalance.
						PurchaseDialog.showDialog(getActivity(), poCurrencies, topUpMoney, card, item, file,
								dialogType == DialogType.RENT);
						dismiss();
						break;
					case TOP_UP_BALANCE:
						topUpBalance(topUpMoney, card, poCurrencies);
						break;
					}
				}
			} else if (viewId == R.id.btn_cancel) {
				dismiss();
			}
		}
	};

	@SuppressLint("DefaultLocale")
	private boolean validateFields() {
		// Each failing check overwrites viewForFocus, so focus ends on the last failure in check
		// order: amount, holder, CVV, year, month, card number.
		View viewForFocus = null;
		// On Android 2.3.3 and below error messages are shown in a toast
		StringBuilder errorMessages = new StringBuilder();

		if (amountVEt.getText().length() == 0) {
			setErrorToEt(amountVEt, getString(R.string.dialog_add_card_err_empty_ammount), errorMessages);
			viewForFocus = amountVEt;
		} else {
			double userEnteredAmount = 0;
			try {
				userEnteredAmount = Double.valueOf(amountVEt.getText().toString());
			} catch (NumberFormatException e) {
				OSTLogger.w("could not convert to double", e);
			}
			// Text that is not a number keeps the value 0 and gets the empty-amount message.
			if (userEnteredAmount == 0) {
				setErrorToEt(amountVEt, getString(R.string.dialog_add_card_err_empty_ammount), errorMessages);
				viewForFocus = amountVEt;
			} else if (userEnteredAmount < minTopUpUserCurrAmount) {
				// The minimum in the message is rounded up, so the amount shown is not below the
				// real bound.
				String amountStr = StringUtils.getCeilMoneyAmountString(minTopUpUserCurrAmount);

				setErrorToEt(amountVEt,
						getString(R.string.dialog_add_card_err_minimum_ammount,
								amountStr + " " + poCurrencies.getUserCurrency().getId()),
						errorMessages);
				viewForFocus = amountVEt;
			}
		}

		String holderNameErrMsg = UserInputValidatorUtils.validateCardHolderName(cardHolderVEt.getText().toString());
		if (!StringUtils.isEmptyOrNull(holderNameErrMsg)) {
			// Sets the holder-name message apart with newlines in the toast text used on old
			// platforms.
			errorMessages.append('\n');
			setErrorToEt(cardHolderVEt, holderNameErrMsg, errorMessages);
			viewForFocus = cardHolderVEt;
			errorMessages.append('\n');
		}
		if (cardCvvVEt.getText().length() < 3) {
			setErrorToEt(cardCvvVEt, getString(R.string.dialog_add_card_err_invalid_cvv), errorMessages);
			viewForFocus = cardCvvVEt;
		}
		// The month is read before the year check because the year check needs it; an empty month
		// stays 0.
		int month = 0;
		if (expMonthVEt.getText().length() != 0) {
			month = Integer.valueOf(expMonthVEt.getText().toString());
		}
		if (expYearVEt.getText().length() == 0) {
			setErrorToEt(expYearVEt, getString(R.string.dialog_add_card_err_year_empty), errorMessages);
			viewForFocus = expYearVEt;
		} else {
			int year = Integer.valueOf(expYearVEt.getText().toString());
			// Year modulo 1000 gives the code used for comparison; for a year 20ab it equals the
			// two-digit ab that Integer.valueOf reads from the field.
			int currentYearCode = Calendar.getInstance().get(Calendar.YEAR) % 1000;
			// Calendar.MONTH counts from 0, so in the current year the current month passes and
			// only earlier months fail; a month of 0 skips this test and is reported by the month
			// check instead.
			if (year < currentYearCode || (year == currentYearCode && month != 0 && (month - 1 < Calendar.getInstance()
					.get(Calendar.MONTH)))) {
				setErrorToEt(expYearVEt, getString(R.string.dialog_add_card_err_invalid_date), errorMessages);
				viewForFocus = expYearVEt;
			}
		}

		if (expMonthVEt.getText().length() == 0) {
			setErrorToEt(expMonthVEt, getString(R.string.dialog_add_card_err_month_empty), errorMessages);
			viewForFocus = expMonthVEt;
		} else if (month > 12 || month < 1) {
			setErrorToEt(expMonthVEt, getString(R.string.dialog_add_card_err_invalid_month), errorMessages);
			viewForFocus = expMonthVEt;
		}

		String cardNumber = cardNumberVEt.getText().toString().replaceAll(CARD_NUMBER_DEVIDER, "");
		// Only 15- and 16-digit numbers reach the checksum test.
		if ((cardNumber.length() != 16) && (cardNumber.length() != 15)) {
			setErrorToEt(cardNumberVEt, getString(R.string.dialog_add_card_err_invalid_card_number_lenght),
					errorMessages);
			viewForFocus = cardNumberVEt;
		} else if (!isCreditCardValid(cardNumber)) {
			setErrorToEt(cardNumberVEt, getString(R.string.dialog_add_card_err_invalid_card_number), errorMessages);
			viewForFocus = cardNumberVEt;
		}
		boolean isValid = true;
		if (viewForFocus != null) {
			// Newer platforms show inline errors and focus the chosen field; older ones show all
			// messages in one toast, dropping the trailing newline first.
			if (showErrorView()) {
				viewForFocus.requestFocus();
			} else {
				errorMessages.deleteCharAt(errorMessages.length() - 1);
				Toast.makeText(getActivity(), errorMessages.toString(), Toast.LENGTH_LONG).show();
			}
			isValid = false;
		}

		return isValid;
	}

	private void setErrorToEt(EditText editText, String message, StringBuilder errorMessages) {
		// On newer platforms the message shows on the field in a colour taken from resources;
		// otherwise it is only collected for the toast.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			int color = getResources().getColor(R.color.text_title_regular);
			editText.setError(Html.fromHtml("<font color='" + color + "'>" + message + "</font>"));
		} else {
			// include in error String
			errorMessages.append(message).append('\n');
		}
	}

	private boolean showErrorView() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * Builds the one-click payment notice from two strings and makes only the second part a link.
	 */
	private void prepareOneClickLink() {
		SpannableStringBuilder strBuilder = new SpannableStringBuilder();
		String textPart1 = getString(R.string.dialog_add_card_one_click_payment_start);
		String textOneClick = getString(R.string.dialog_add_card_one_click_payment_end);
		strBuilder.append(textPart1).append(textOneClick);

		ClickableSpan oneClick = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// The link can be tapped after the fragment has left its activity, so nothing is
				// started without one.
				if (getActivity() != null) {
					String uiLang = getString(R.string.locale);
					((BaseActivity) getActivity())
							.startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://www.bookshop.example/Content/Uploads/External/html-icerik/kartsaklama-tanitim.html"
											.replaceAll("dummy_lang_substitute", uiLang))));
				}
			}
		};

		int start = textPart1.length();
		int end = start + textOneClick.length();
		strBuilder.setSpan(oneClick, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		termsVTv.setText(strBuilder);
		// Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
		termsVTv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// luhn validation
	private boolean isCreditCardValid(String digitsOnly) {
		boolean result = false;
		int sum = 0;
		boolean timesTwo = false;

		// An all-zero number is rejected without running the checksum.
		if (Long.parseLong(digitsOnly) != 0) {
			// Luhn check: starting from the rightmost digit, every second digit is doubled and
			// reduced by 9 if over 9, and the sum must be a multiple of 10. For "59", 9 plus
			// 5×2=10→1 gives 10, which passes.
			for (int I = digitsOnly.length() - 1; I >= 0; --I) {
				int k = Integer.parseInt(digitsOnly.substring(I, I + 1));

				if (timesTwo) {
					k = k * 2;
					if (k > 9) {
						k = k - 9;
					}
				}
				sum += k;
				timesTwo = !timesTwo;
			}
			result = sum % 10 == 0;
		}

		return result;
	}

	/**
	 * PURCHASE and RENT carry an item and file; TOP_UP_BALANCE carries neither.
	 */
	public enum DialogType {
		TOP_UP_BALANCE, PURCHASE, RENT
	}
}
