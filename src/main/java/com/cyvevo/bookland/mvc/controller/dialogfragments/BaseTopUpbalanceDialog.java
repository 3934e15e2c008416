/*
 * Runs a balance top-up on a background task and reports the outcome to whichever dialog instance
 * is currently started. The static task and the saved waitingTopUp flag let a pending top-up
 * survive the dialog being torn down and recreated: onStop detaches the dialog from the task,
 * onStart reattaches it and replays a result that arrived while none was attached. The static
 * helpers derive top-up amounts across currencies. The nested input filter limits the amount text
 * the user can type.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Card;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.Currency;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.PayOnlineResponseStatus;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.CurrencyUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.bookland.util.TopUpBalanceHelper;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents base class for Add card dialog.
 * 
 */
public abstract class BaseTopUpbalanceDialog extends DialogFragment implements TopUpCompletionListener
{
	private static final String LOG_TAG = BaseTopUpbalanceDialog.class.getSimpleName();
	
	private static final String TOP_UP_MONEY_KEY = "AddCardDialog.topUpMoneyKey";
	private static final String WAITING_TOP_UP_KEY = "AddCardDialog.waitnigTopUp";
	private static final String START_BROWSER_TIME_KEY = "AddCardDialog.startBrowserTime";
	/**
	 * Static so the running task outlives a recreated dialog; only the most recently started task
	 * is held, and it points back at the started dialog instance or at null.
	 */
	private static TopUpBalanceTask topUpTask;
	
	/**
	 * Set in onPreExecute and cleared only when a result is delivered to a dialog; saved to the
	 * bundle so a recreated dialog knows it must reattach to the task.
	 */
	private boolean waitingTopUp = false;
	private Money topUpMoney = null;
	private long startBrowserTime = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Only a recreated dialog has a bundle; a new one keeps the field defaults.
		if(savedInstanceState != null)
		{
			waitingTopUp = savedInstanceState.getBoolean(WAITING_TOP_UP_KEY);
			startBrowserTime = savedInstanceState.getLong(START_BROWSER_TIME_KEY);
			topUpMoney = savedInstanceState.getParcelable(TOP_UP_MONEY_KEY);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// If the task finished while no dialog was attached, its onPostExecute skipped delivery,
		// so calling it again here delivers the result now. If no task is held, there is nothing
		// left to wait for, so the progress dialog and this dialog are closed.
		if(waitingTopUp)
		{
			if(topUpTask != null)
			{
				topUpTask.setDialog(this);
				if(topUpTask.getStatus() == AsyncTask.Status.FINISHED)
					topUpTask.onPostExecute((Void) null);
			}else
			{
				((BaseActivity)getActivity()).dismissProgressDialog();
				dismiss();
			}
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Detaching makes a finishing task skip delivery instead of touching a stopped dialog;
		// onStart then replays it.
		if(topUpTask != null)
			topUpTask.setDialog(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(WAITING_TOP_UP_KEY, waitingTopUp);
		outState.putLong(START_BROWSER_TIME_KEY, startBrowserTime);
		outState.putParcelable(TOP_UP_MONEY_KEY, topUpMoney);
	}
	
	/**
	 * Passes a null card id, so the task tops up with the Card object.
	 */
	protected void topUpBalance(Money amount, Card card, CurrenciesResponse poCurrencies)
	{
		topUpBalance(amount, card, null, poCurrencies);
	}
	
	/**
	 * Passes a null Card, so the task tops up by card id.
	 */
	protected void topUpBalance(Money amount, String cardId, CurrenciesResponse poCurrencies)
	{
		topUpBalance(amount, null, cardId, poCurrencies);
	}
	
	protected static double getBalanceFundsLackAmount(Money itemPrice, Money accountBalance)
	{
		// This is the shortfall, never negative, rounded up to cents: a price of 10.257 against a
		// balance of 5 gives 5.257, then 525.7, then 526, then 5.26. Float noise below a tenth of
		// a cent is rounded off first, so 25.1 against 5 gives 20.1, not 20.11. The two currencies
		// are not compared.
		double difference = itemPrice.getAmount() - accountBalance.getAmount();
		if(difference < 0)
			difference = 0;
		// We should round the fraction up to whole cents.
		else
			difference = Math.ceil(Math.round(difference * 1000) / 10.0) / 100.0;
		return difference;
	}
	
	/**
	 * Scales by user rate over fallback rate: with a user rate of 2 and a fallback rate of 0.5 the
	 * index is 4, so 10 becomes 40.
	 */
	protected static double getFallBackCurrencyAmount(double userCurrencyAmount, CurrenciesResponse poCurrencies)
	{
		Currency fallbackCurrency = poCurrencies.getFallbackCurrencyModel();
		Currency userCurrency = poCurrencies.getUserCurrency();
		
		double index = userCurrency.getExchangeRate() /
				fallbackCurrency.getExchangeRate();
		return userCurrencyAmount * index;
	}
	
	/**
	 * The larger of the currency's minimum top-up and the item's shortfall against the cached
	 * account balance, e.g. a minimum of 5 and a shortfall of 7.30 give 7.30. With no item only
	 * the minimum applies.
	 */
	protected static double getMinimumTopUpUsercurrencyAmount(String userCurrencyId, ItemShort item)
	{
		double topUpAmount = CurrencyUtils.getMinimumTopUpUsercurrencyAmount(userCurrencyId);
		if(item != null)
		{
			Money accountBalance = ModelsFactory
				.getAccountModel().getAccountInfo().getBalance();
			double balanceLack = getBalanceFundsLackAmount(item.getPrice(), accountBalance);
			
			if(topUpAmount < balanceLack)
				topUpAmount = balanceLack;
		}
		return topUpAmount;
	}
	
	/**
	 * Divides the given currency's rate by the user currency's rate; when both ids match the index
	 * stays 1 and no division happens.
	 */
	protected static double getUserCurrencyAmount(double currencyAmount, String currencyId,
			CurrenciesResponse poCurrencies)
	{
		Currency currency = poCurrencies.getCurrencyById(currencyId);
		Currency userCurrency = poCurrencies.getUserCurrency();
		
		double index = 1;
		if(!currency.getId().equals(userCurrency.getId()))
			index = currency.getExchangeRate() / userCurrency.getExchangeRate();
		
		return currencyAmount * index;
	}
	
	@Override
	public void onTopUpComplete(TopUpResult result)
	{
		// A failure shows the error dialog and closes this dialog, so no toast is shown.
		if (result.getException() != null) 
		{
			((BaseActivity) getActivity())
					.showErrorDialog(result
							.getException());
			dismiss();
		} else 
		{
			PayOnlineResponseStatus payStatus = result.getStatus();
			String status;
			String message;

			status = payStatus.getStatus();
			if ( "ok".equals( status )) {
				Money topUpMoney = result.getTopUpMoney();
				String topUpMoneyStr = StringUtils
						.getRoundedMoneyAmountString(topUpMoney.getAmount())
						+ " " + topUpMoney.getCurrency();
				String balanceAmountStr = "";
				Money accountMoney = result.getAccountBalance();
				// The balance is null after an AccountChangedException, and then the balance part
				// of the message stays empty.
				if (accountMoney != null) {
					balanceAmountStr = getString(
							R.string.your_balance, accountMoney.getAmount()
									+ " " + accountMoney.getCurrency());
				}
				message = String.format(
						getString(
								R.string.transaction_successfull),
						topUpMoneyStr, balanceAmountStr);
			} else if ("not_paid".equals(status)) {
				message = getString(R.string.error_transaction_failed);
				String msg = payStatus.getMessage();
				if (!TextUtils.isEmpty(msg)) {
					message += "\n" + '[' + msg + ']';
				}
			} else {
				message = getString(R.string.error_transaction_status_undefined);
				String msg = payStatus.getMessage();
				if (!TextUtils.isEmpty(msg)) {
					message += "\n" + '[' + msg + ']';
				}
			}
			if(!StringUtils.isEmpty(message))
			{
				Toast toast = Toast.makeText(getActivity(),
					message, Toast.LENGTH_LONG);
				// A text toast has no view of its own from API 30 on.
				TextView v = toast.getView() == null ? null : (TextView) toast.getView().
						findViewById(android.R.id.message);
				if( v != null) v.setGravity(Gravity.CENTER);
				toast.show();
			}
			
			// Only a successful top-up closes the dialog; on "not_paid" or an unknown status it
			// stays open after the toast.
			if("ok".equals(
					status))
				dismiss();
		}
	}

	private void topUpBalance(Money amount, Card card, String cardId, CurrenciesResponse poCurrencies)
	{
		// Replaces the static task, so a task started earlier no longer gets reattached by
		// onStart.
		topUpTask = new TopUpBalanceTask(amount, card, cardId, this, poCurrencies);
		topUpTask.execute();
	}
	
	protected static class TopUpBalanceTask extends AsyncTask<Void, Void, Void>
	{
		private Exception e;
		private final Money topUpMoney;
		private final Card card;
		private PayOnlineResponseStatus status;
		private Money accountMoney;
		private BaseTopUpbalanceDialog dialog;
		private final CurrenciesResponse poCurrencies;
		private final String cardId;
		
		private TopUpBalanceTask(Money amount, Card card, String cardId,
				BaseTopUpbalanceDialog dialog, CurrenciesResponse poCurrencies)
		{
			topUpMoney = amount;
			this.card = card;
			this.dialog = dialog;
			this.poCurrencies = poCurrencies;
			this.cardId = cardId;
		}

		private TopUpBalanceTask(String orderId3DS, Money topUpMoney,
				BaseTopUpbalanceDialog dialog)
		{
			this.topUpMoney = topUpMoney;
			this.card = null;
			this.dialog = dialog;
			this.poCurrencies = null;
			this.cardId = null;
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before the background work; setting the flag here makes a
			// dialog recreated mid-top-up reattach in onStart.
			dialog.waitingTopUp = true;
			((BaseActivity) dialog.getActivity()).showProgressDialog(
					dialog.getString(R.string.progress_pending_transaction), false);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// We should convert amount in userCurrency to amount in currency
				// supported by backend.
				if(!poCurrencies.isUserCurrencyInCurrenciesList())
				{
					// ceil is to guarantee that we will add enough funds to
					// account to pay desired sum.
					double amount = Math.ceil(getFallBackCurrencyAmount(topUpMoney.
							getAmount(), poCurrencies) * 100) / 100;
					// This changes the caller's Money object itself, so the amount reported in the
					// result is in the fallback currency, rounded up to cents.
					topUpMoney.setAmount(amount);
					topUpMoney.setCurrency(poCurrencies.getFallbackCurrency());
				}
				
				// When both are given, the Card object takes precedence over the card id.
				if(card != null)
				{
					status = TopUpBalanceHelper.topUpBalance(topUpMoney, card);
				}
				else if(cardId != null)
				{
					status = TopUpBalanceHelper.topUpBalance(topUpMoney, cardId);
				}
				else
				{
					e = new IllegalArgumentException();
				}
				if ("ok".equals(status.getStatus()))
				{
					try
					{
						// Refreshes account info from the server before reading the balance, so
						// the success message shows the balance after the top-up.
						ModelsFactory.getAccountModel()
								.updateAccountInfo();
						accountMoney =
								ModelsFactory.getAccountModel()
										.getAccountInfo().getBalance();
					} catch (AccountModel.AccountChangedException ex)
					{
						accountMoney = null;
					} catch (Exception ex)
					{
						// Cant get account balance from server.
						// We should just get it from model and show it to the
						// user.
						accountMoney = ModelsFactory.getAccountModel().
								getAccountInfo().getBalance();
						// The balance could not be refreshed, so the top-up is converted to the
						// user currency and added to the cached balance, which is then stored back
						// in the model.
						double topUpAmount = getUserCurrencyAmount(topUpMoney.getAmount(),
								topUpMoney.getCurrency(), poCurrencies);
						accountMoney.setAmount(accountMoney.getAmount() + topUpAmount);
						ModelsFactory.getAccountModel()
								.updateAccountBalance(accountMoney);
					}
				}
			} catch (Exception e)
			{
				// Any failure is kept and handed to the dialog on the main thread, where it shows
				// the error dialog.
				OSTLogger.e("Can not top up balance", e);
				this.e = e;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Null while the dialog is stopped; the result then waits in the fields until onStart
			// calls this again.
			if(dialog != null)
			{
				dialog.waitingTopUp = false;
				((BaseActivity) dialog.getActivity()).dismissProgressDialog();
				TopUpResult topUpResult = new TopUpResult();
				topUpResult.setException(e);
				topUpResult.setStatus(status);
				topUpResult.setAccountBalance(accountMoney);
				topUpResult.setTopUpMoney(topUpMoney);
				topUpResult.setPoCurrencies(poCurrencies);
				dialog.onTopUpComplete(topUpResult);
			}
		}
		
		private void setDialog(BaseTopUpbalanceDialog dialog)
		{
			this.dialog = dialog;
		}
	}
	
	/**
	 * Input filter to restrict currency input.
	 *
	 */
	protected static class CurrencyFormatInputFilter implements InputFilter 
	{
		private String decimalMonetarySeparator = 
				""
				+ new DecimalFormatSymbols( new Locale( "en-US" ) ).getMonetaryDecimalSeparator();
		
		private int maxSymbolsBeforeDecimal;
		private int maxSymbolsAfterDecimal;

		public CurrencyFormatInputFilter(int maxSymbolsBeforeDecimal, int maxSymbolsAfterDecimal) 
		{
			this.maxSymbolsBeforeDecimal = maxSymbolsBeforeDecimal;
			this.maxSymbolsAfterDecimal = maxSymbolsAfterDecimal;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	    {
	        // Builds the whole field text as it would read after the edit, so the pattern checks
	        // the result rather than just the inserted characters.
	        String result = dest.subSequence(0, dstart) + source.toString() + 
	                dest.subSequence(dend, dest.length());
	        
	        // Integer part is a lone 0 or a nonzero digit plus up to max-1 more digits, and the
	        // fraction is an optional separator with up to max-after digits. With 4 and 2,
	        // "1234.56" and ".5" pass while "01" and "12345" fail. Empty text also matches, so the
	        // field can be cleared.
	        Pattern mPattern= Pattern.compile("(0|[1-9]{1}[0-9]{0," + (maxSymbolsBeforeDecimal - 1) +
	        		"})?(\\"+ decimalMonetarySeparator + "[0-9]{0," + maxSymbolsAfterDecimal + "})?");
	        Matcher matcher = mPattern.matcher(result);
	            
	        // Returning the replaced part of dest keeps the old text, which rejects the edit;
	        // returning null accepts the source as typed.
	        if(!matcher.matches())
	           return dest.subSequence(dstart, dend);

	        return null;
	    }
	}
}
