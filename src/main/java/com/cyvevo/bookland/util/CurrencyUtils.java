package com.cyvevo.bookland.util;

import java.util.HashMap;
import java.util.Map;

public class CurrencyUtils {

    public static String CURRENCY_UAH = "UAH";
    public static String CURRENCY_RUB = "RUB";
    public static String CURRENCY_USD = "USD";
    public static String CURRENCY_EUR = "EUR";

    private static Map<String, String> currencySymbols;

    static {
        currencySymbols = new HashMap<String, String>();
        // Keys are the exact upper-case codes. getCurrencySymbol matches case-sensitively, so
        // "usd" gets no symbol.
        currencySymbols.put(CURRENCY_UAH, "₴");
        currencySymbols.put(CURRENCY_RUB, "руб");
        currencySymbols.put(CURRENCY_USD, "$");
        currencySymbols.put(CURRENCY_EUR, "€");
    }

    /**
     * Method returns minimum top up amount by user currency id
     *
     * @param userCurrencyId user (card) currency id in form of ISO4217 ("USD", "RUB" ...)
     * @return minimum top up amount, 0 for unknown currency
     */
    public static double getMinimumTopUpUsercurrencyAmount(String userCurrencyId) {
        // Matching ignores case, and null or an unknown code falls through to 0.
        if (CURRENCY_UAH.equalsIgnoreCase(userCurrencyId)) {
            return 5;
        } else if (CURRENCY_RUB.equalsIgnoreCase(userCurrencyId)) {
            return 20;
        } else if (CURRENCY_USD.equalsIgnoreCase(userCurrencyId)) {
            return 0.5;
        } else if (CURRENCY_EUR.equalsIgnoreCase(userCurrencyId)) {
            return 0.4;
        } else {
            return 0;
        }
    }

    public static String getCurrencySymbol(String currency_iso4217) {
        // An unknown code is returned as it is, so "GBP" is shown as "GBP".
        if (currencySymbols.containsKey(currency_iso4217)) {
            return currencySymbols.get(currency_iso4217);
        } else {
            return currency_iso4217;
        }
    }

}
