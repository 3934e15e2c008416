package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.PayOnlineCardInfo;
import com.cyvevo.bookland.util.CardUtils;
import com.cyvevo.bookland.util.FragmentUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;

/**
 * It shows the details of an existing card, and provides the ability to: 
 * <ul>
 * <li>enter amount of money need to be transfered from card to account balance.
 * <li>call for a book purchasing
 * <li>call for a book renting
 * </ul>
 */
public class ExistingCardDialog extends BaseTopUpbalanceDialog {

    private static final String DIALOG_TAG = "ExistingCardDialog.tag";

    /**
     * The arguments keys
     */
    private static final String ITEM_KEY = "ExistingCardDialog.itemKey";
    private static final String FILE_KEY = "ExistingCardDialog.fileKey";
    private static final String PO_CURRENCIES_KEY = "ExistingCardDialog.poCurrencies";
    private static final String CARD_INFO_KEY = "ExistingCardDialog.cardInfo";
    private static final String IS_RENT_KEY = "ExistingCardDialog.isRent";

    /**
     * Helper enum, holds dialog type states that helps to decide what action take on "ok" button
     * click.
     */
    public static enum DialogType {
        TOP_UP_BALANCE, PURCHASE, RENT
    };

    /** elements of the dialog */
    private EditText amountVEt;
    private TextView curryOutcurrencyVTv;

    private CurrenciesResponse poCurrencies;
    private PayOnlineCardInfo cardInfo;
    private double minTopUpUserCurrAmount;
    private DialogType dialogType;
    
    private FileModel file;
    private ItemShort item;

    private InputFilter[] currencyInputFilter = new InputFilter[] {new CurrencyFormatInputFilter(8, 2) };
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_ok) {
                if (validateFields()) {
                    // build top up money
                    Money topUpMoney = new Money();
                    // validateFields has already parsed this text to a non-zero number, so this
                    // parse does not throw here.
                    double amount = Double.valueOf(amountVEt.getText().toString());
                    topUpMoney.setAmount(amount);
                    topUpMoney.setCurrency(poCurrencies.getUserCurrency().getId());

                    switch (dialogType) {
                    case PURCHASE:
                        // show purchase dialog
                        PurchaseDialog.showDialog(getActivity(), poCurrencies, topUpMoney, cardInfo, item, file, false);
                        // Purchase and rent hand over to PurchaseDialog and close this one. The
                        // top-up branch below leaves this dialog open.
                        dismiss();
                        break;

                    case RENT:
                        // show rent dialog
                        PurchaseDialog.showDialog(getActivity(), poCurrencies, topUpMoney, cardInfo, item, file, true);
                        dismiss();
                        break;

                    case TOP_UP_BALANCE:
                        topUpBalance(topUpMoney, cardInfo.getId(), poCurrencies);
                        break;
                    default:
                        break;
                    }

                }
            } else if (id == R.id.btn_cancel) {
                dismiss();
            }

        }
    };

    /**
     * Updates the fallback currency amount while the user edits the amount.
     */
    private TextWatcher amountTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty or unparsable text, such as a lone "." while typing, shows the converted
            // amount for 0 instead of throwing.
            if (s.length() != 0) {
                try {
                    double amount = Double.valueOf(s.toString());
                    setFBCurrencyAmountVTv(amount);

                } catch (NumberFormatException e) {
                    setFBCurrencyAmountVTv(0d);
                }

            } else {
                setFBCurrencyAmountVTv(0d);
            }

        }
    };

    /**
     * Creates and shows the Dialog.
     * 
     * @param context
     * @param poCurrencies
     * @param cardInfo
     * @param item
     * @param file
     * @param isRent
     */
    public static void showDialog(FragmentActivity context, CurrenciesResponse poCurrencies, PayOnlineCardInfo cardInfo, ItemShort item,
            FileModel file, boolean isRent) {

        ExistingCardDialog dialog = newInstance(poCurrencies, item, file, cardInfo, isRent);
        FragmentUtils.showDialogSafely(context, dialog, DIALOG_TAG);
    }

    /**
     * Creates and shows the Dialog for transaction without item purchase or rent
     * 
     * @param context
     * @param poCurrencies
     * @param cardInfo
     */
    public static void showDialog(FragmentActivity context, CurrenciesResponse poCurrencies, PayOnlineCardInfo cardInfo) {
        ExistingCardDialog dialog = newInstance(poCurrencies, null, null, cardInfo, false);
        FragmentUtils.showDialogSafely(context, dialog, DIALOG_TAG);
    }

    /**
     * @param poCurrencies
     * @param item
     * @param file
     * @param cardInfo
     * @param isRent
     *            true if the calling to the Dialog is for rent item option. false if the dialog is
     *            called for purchase method.
     * @return new instance of {@link ExistingCardDialog}
     */
    public static ExistingCardDialog newInstance(CurrenciesResponse poCurrencies, ItemShort item, FileModel file, PayOnlineCardInfo cardInfo,
            boolean isRent) {
        ExistingCardDialog dialog = new ExistingCardDialog();
        Bundle args = new Bundle();
        args.putParcelable(PO_CURRENCIES_KEY, poCurrencies);
        args.putParcelable(CARD_INFO_KEY, cardInfo);
        args.putBoolean(IS_RENT_KEY, isRent);

        // File is stored only together with an item, so a file passed with a null item is dropped.
        // Without an item, onCreate ignores isRent and opens in top-up mode.
        if (item != null) {
            args.putParcelable(FILE_KEY, file);
            args.putParcelable(ITEM_KEY, item);
        }
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle only affects the dialog if called before onCreateDialog builds it.
        setStyle(STYLE_NORMAL, R.style.OST_Theme_Dialog_NoActionBar);
        // extract parameters
        Bundle args = getArguments();
        poCurrencies = args.getParcelable(PO_CURRENCIES_KEY);
        cardInfo = args.getParcelable(CARD_INFO_KEY);
        // The dialog type comes from whether an item was stored, not from isRent alone. isRent
        // only chooses between RENT and PURCHASE.
        if (args.containsKey(ITEM_KEY)) {
            dialogType = args.getBoolean(IS_RENT_KEY) ? DialogType.RENT : DialogType.PURCHASE;
            item = args.getParcelable(ITEM_KEY);
            file = args.getParcelable(FILE_KEY);
        } else {
            dialogType = DialogType.TOP_UP_BALANCE;
        }

        String userCurrencyId = poCurrencies.getUserCurrency().getId();
        // For top-up the item is null here, so the minimum is looked up for the currency alone.
        minTopUpUserCurrAmount = getMinimumTopUpUsercurrencyAmount(userCurrencyId, item);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the dialog gets its content view, which DialogFragment sets after this
        // method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_exist_card, container, false);

        TextView carryOutCurExpVTv = (TextView) view.findViewById(R.id.tv_carry_out_currency_explanation);

        // card info
        TextView cardLabelVTv = (TextView) view.findViewById(R.id.tv_card_number);
        ImageView cardIconVIv = (ImageView) view.findViewById(R.id.iv_card_icon);

        // title
        TextView titleVTv = (TextView) view.findViewById(R.id.tv_dialog_title);
        titleVTv.setText(getTitleId());

        amountVEt = (EditText) view.findViewById(R.id.et_amount);
        amountVEt.setFilters(currencyInputFilter);

        curryOutcurrencyVTv = ((TextView) view.findViewById(R.id.tv_amount_carry_out_currency));

        // hide the check icon
        view.findViewById(R.id.iv_row_card_check_white).setVisibility(View.GONE);

        // events handler
        view.findViewById(R.id.btn_ok).setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);

        // set initial amount to the minimum top-up amount
        amountVEt.setText(StringUtils.getRoundedMoneyAmountString(minTopUpUserCurrAmount));

        // decide whether if to add text change listener or hide currency
        // exchange explanation for user currency ( it is a currency from the
        // bookland currencies array list ).
        if (poCurrencies.isUserCurrencyInCurrenciesList()) {
            curryOutcurrencyVTv.setText(poCurrencies.getUserCurrency().getId());
            carryOutCurExpVTv.setVisibility(View.GONE);

        } else {
            // set fallback user currency exchange string
            setFBCurrencyAmountVTv(minTopUpUserCurrAmount);
            // Attached only in the fallback case, so typing updates the converted amount only
            // there.
            amountVEt.addTextChangedListener(amountTextWatcher);
            carryOutCurExpVTv.setText(getString(R.string.dialog_add_transaction_currency_explanation,
                    poCurrencies.getFallbackCurrency()));
        }

        String cardlabel = cardInfo.getLabel();

        // set last 4 digits number
        String last4Digit = cardlabel.substring(cardlabel.length() - 4);

        cardLabelVTv.setText(getString(R.string.card_number_mask) + " " + last4Digit);

        // set icon per card type
        int cardImgRes = R.drawable.card_add;
        try {
            // The first two characters of the label pick the card icon. A non-numeric prefix keeps
            // the card_add icon and is only logged.
            int cardType = Integer.parseInt(cardlabel.substring(0, 2));
            cardImgRes = CardUtils.getCardImageResource(cardType);
        } catch (NumberFormatException e) {
            OSTLogger.e("Could not parse card label first 2 numbers, label: " + cardlabel);
        }

        cardIconVIv.setImageResource(cardImgRes);
        return view;
    }

    /**
     * @return dialog's title resource id according to dialog type
     */
    private int getTitleId() {
        // Purchase title is the default if the type matches no case.
        int titleId = R.string.dialog_existing_card_title_purchase;
        switch (dialogType) {
        case PURCHASE:
            titleId = R.string.dialog_existing_card_title_purchase;
            break;
        case RENT:
            titleId = R.string.dialog_existing_card_title_rent;
            break;
        case TOP_UP_BALANCE:
            titleId = R.string.dialog_existing_card_title_top_up;
            break;
        default:
            break;
        }
        return titleId;
    }

    /**
     * Set the formatted fallback currency amount matching to the provided usercurrency amount
     * 
     * @param newAmount
     *            new amount to transfer to the user account balance
     */
    private void setFBCurrencyAmountVTv(double newAmount) {
        double fbCurrencyAmount = getFallBackCurrencyAmount(newAmount, poCurrencies);
        String userCurrencyStr = poCurrencies.getUserCurrency().getId();
        String fallbackCurrencyStr = poCurrencies.getFallbackCurrencyModel().getId();
        curryOutcurrencyVTv.setText(userCurrencyStr + " (" + StringUtils.getRoundedMoneyAmountString(fbCurrencyAmount) + " "
                + fallbackCurrencyStr + ")");

    }

    /**
     * @return true if all fields are valid, and set error to fields if not valid
     */
    private boolean validateFields() {
        boolean isValid = false;
        View focusView = null;

        if (amountVEt.getText().length() == 0) {
            setErrorToEt(amountVEt, getString(R.string.dialog_add_card_err_empty_ammount));
            focusView = amountVEt;

        } else {
            double userEnteredAmount = 0;
            try {
                userEnteredAmount = Double.valueOf(amountVEt.getText().toString());
            } catch (NumberFormatException e) {
                OSTLogger.w("could not convert to double", e);

            }

            // stays 0 if not a number
            if (userEnteredAmount == 0) {
                setErrorToEt(amountVEt, getString(R.string.dialog_add_card_err_empty_ammount));
                focusView = amountVEt;
            } else if (userEnteredAmount < minTopUpUserCurrAmount) {
                // round up to 2 to digits unit beyond decimal point to display
                String amountStr = StringUtils.getCeilMoneyAmountString(minTopUpUserCurrAmount);
                setErrorToEt(amountVEt, getString(R.string.dialog_add_card_err_minimum_ammount,
                        amountStr + " " + poCurrencies.getUserCurrency().getId()));
                focusView = amountVEt;
            }
        }

        // Valid only when no check flagged a field. The flagged field receives focus.
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Utility wrapper for setting HTML error text to editText
     * 
     * @param et
     *            - the target editText
     * @param message
     *            - message string
     */
    private void setErrorToEt(EditText et, String message) {
        int color = getResources().getColor(R.color.text_title_regular);
        // The message is inserted as HTML markup, so tags in it are interpreted. The color is
        // written as the decimal int from resources.
        et.setError(Html.fromHtml("<font color='" + color + "'>" + message + "</font>"));
    }
}
