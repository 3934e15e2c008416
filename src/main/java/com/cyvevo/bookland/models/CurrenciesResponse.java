/*
 * Holds the available currencies, the user's currency and the fallback currency, which is kept as
 * an id and resolved by a linear search of the list. It can be sent in a Parcel in a fixed order:
 * the list, the user currency, then the fallback id.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CurrenciesResponse implements Parcelable {
    
    private List<Currency> currenciesList;
    private Currency userCurrency;
    private String fallbackCurrency;
    
    public CurrenciesResponse() {
        
    }
    
    /**
     * Public Parcel constructor: readList fills a fresh ArrayList using Currency's class loader,
     * in the same order writeToParcel uses.
     */
    public CurrenciesResponse(final Parcel pa) {
        currenciesList = new ArrayList<Currency>();
        pa.readList(currenciesList, Currency.class.getClassLoader());
        userCurrency = pa.readParcelable(Currency.class.getClassLoader());
        fallbackCurrency = pa.readString();
    }
    
    /**
     * Returns the first currency whose id equals currencyId, or null when none does; a null
     * currencyId matches nothing. The list must be set, since after the no-argument constructor it
     * is null.
     */
    public Currency getCurrencyById(String currencyId) {
        Currency result = null;
        for (Currency currency : currenciesList) {
            if (currency.getId().equals(currencyId)) {
                result = currency;
                break;
            }
        }
        return result;
    }
    
    public List<Currency> getCurrenciesList() {
        return currenciesList;
    }

    public void setCurrenciesList(List<Currency> currenciesList) {
        this.currenciesList = currenciesList;
    }

    public Currency getUserCurrency() {
        return userCurrency;
    }

    public void setUserCurrency(Currency userCurrency) {
        this.userCurrency = userCurrency;
    }

    public String getFallbackCurrency() {
        return fallbackCurrency;
    }

    public void setFallbackCurrency(String fallbackCurrenct) {
        this.fallbackCurrency = fallbackCurrenct;
    }
    
    public Currency getFallbackCurrencyModel() {
        // Null when the fallback id is unset or not in the list.
        return getCurrencyById(fallbackCurrency);
    }
    
    public boolean isUserCurrencyInCurrenciesList() {
        // Membership uses Currency's equals; false when userCurrency is null unless the list holds
        // a null.
        return currenciesList.contains(userCurrency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each element with its type so readList can rebuild it.
        dest.writeList(currenciesList);
        dest.writeParcelable(userCurrency, 1);
        dest.writeString(fallbackCurrency);
    }
    
    public static final Creator<CurrenciesResponse> CREATOR = new Creator<CurrenciesResponse>() {
        
        @Override
        public CurrenciesResponse[] newArray(int size) {
            return new CurrenciesResponse[size];
        }
        
        @Override
        public CurrenciesResponse createFromParcel(Parcel source) {
            return new CurrenciesResponse(source);
        }
    };

}
