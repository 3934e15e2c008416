/*
 * Checks a typed card holder name against four independent rules: length, allowed characters, a
 * separating space, and no doubled spaces, apostrophes or hyphens. Each failed rule appends its
 * localized message from the application resources, so one call can report several problems; null
 * means every rule passed.
 */
package com.cyvevo.bookland.util;

import android.content.Context;
import android.content.res.Resources;

import com.cyvevo.bookland.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserInputValidatorUtils {
    
    private static final int PATTERN_CARD_HOLDER_NAME_MIN_SYMBOLS = 4;
    private static final int PATTERN_CARD_HOLDER_NAME_MAX_SYMBOLS = 100;
    /**
     * Uppercase Latin letters only. The first and last character must be a letter or apostrophe,
     * and the 2 to 98 middle ones may also be whitespace or hyphens, so a match is 4 to 100 long.
     * "JOHN O'NEIL" matches; "john smith" fails on case.
     */
    private static final String PATTERN_CARD_HOLDER_NAME_ALLOWED_SYMBOLS = "^[A-Z\\'][A-Z\\s\\'-]{2,98}[A-Z\\']$";
    /**
     * Needs a whitespace with at least one character on each side, so "SMITH" alone fails.
     */
    private static final String PATTERN_CARD_HOLDER_NAME_SPACE_PRESENT = ".{1,}\\s.{1,}";
    /**
     * Matches a run of two or more of the same symbol, as in "ANNA  LEE"; mixed runs such as "'-"
     * are not matched.
     */
    private static final String PATTERN_CARD_HOLDER_NAME_DOUBLED_SPEC_SYMBOLS_PRESENT = ".{0,}(\\s{2,}|\\'{2,}|-{2,}).{0,}";
    
    
    public static String validateCardHolderName(String textInput) {

        Context context = ApplicationContainer.getContext();
        Resources res = context.getResources();

        StringBuilder errorMessage = new StringBuilder();

        // textInput must not be null, since length() is called on it before any pattern runs.
        if (textInput.length() < PATTERN_CARD_HOLDER_NAME_MIN_SYMBOLS
                || textInput.length() > PATTERN_CARD_HOLDER_NAME_MAX_SYMBOLS) {
            errorMessage.append(res.getString(R.string.dialog_add_card_err_card_holder_name_length, PATTERN_CARD_HOLDER_NAME_MIN_SYMBOLS, PATTERN_CARD_HOLDER_NAME_MAX_SYMBOLS));
        }

        Pattern pAllowedSymbols = Pattern.compile(PATTERN_CARD_HOLDER_NAME_ALLOWED_SYMBOLS);
        Matcher matcher = pAllowedSymbols.matcher(textInput);
        if (!matcher.matches()) {
            errorMessage.append(res.getString(R.string.dialog_add_card_err_card_holder_name_unallowed_symbols));
        }

        Pattern pSpacePresent = Pattern.compile(PATTERN_CARD_HOLDER_NAME_SPACE_PRESENT);
        if (!pSpacePresent.matcher(textInput).matches()) {
            errorMessage.append(res.getString(R.string.dialog_add_card_err_card_holder_name_separation_required));
        }

        Pattern pDoubleSpecSymbolsPresent = Pattern.compile(PATTERN_CARD_HOLDER_NAME_DOUBLED_SPEC_SYMBOLS_PRESENT);//space, ', -
        if (pDoubleSpecSymbolsPresent.matcher(textInput).matches()) {
            errorMessage.append(res.getString(R.string.dialog_add_card_err_card_holder_name_no_double_symbols));
        }

        // Stays null when no rule failed.
        String errorMsg = null;
        
        if (errorMessage.length() != 0) {
            errorMsg = errorMessage.toString();
            // drop the trailing separator character
            errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
        }
        
        return errorMsg;
    }

}
