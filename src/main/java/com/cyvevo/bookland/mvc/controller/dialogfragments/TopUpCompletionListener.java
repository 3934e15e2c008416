/*
 * Defines the callback for the end of a balance top-up: an implementer gets one TopUpResult object
 * holding the outcome. TopUpResult is a plain mutable holder. Every field starts null and no
 * setter is required, so any getter may return null, including the exception, status, balance and
 * top-up amounts.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.PayOnlineResponseStatus;

/**
 * Declared without public, so only types in this package can implement or reference it.
 */
interface TopUpCompletionListener {

  public static class TopUpResult {

    private Money accountBalance;
    private Money topUpMoney;
    /**
     * Named e, but read and written only through getException and setException.
     */
    private Exception e;
    private PayOnlineResponseStatus status;
    private CurrenciesResponse poCurrencies;
    private String orderId;

    public String getOrderId() {
      return orderId;
    }

    public void setOrderId(String orderId) {
      this.orderId = orderId;
    }

    public Exception getException() {
      return e;
    }
    
    public PayOnlineResponseStatus getStatus() {
      return status;
    }
    
    
    public Money getAccountBalance() {
      return accountBalance;
    }
    
    public Money getTopUpMoney() {
      return topUpMoney;
    }
    
    public CurrenciesResponse getPoCurrencies() {
      return poCurrencies;

    }

    public void setException(Exception e) {
      this.e = e;
    }

    public void setStatus(PayOnlineResponseStatus status) {
      this.status = status;

    }

    public void setAccountBalance(Money accountBalance) {
      this.accountBalance = accountBalance;

    }
    
    public void setTopUpMoney(Money topUpMoney) {
      this.topUpMoney = topUpMoney;

    }

    public void setPoCurrencies(CurrenciesResponse poCurrencies) {
      this.poCurrencies = poCurrencies;

    }

  }
  
  public void onTopUpComplete(TopUpResult result);

 

}
