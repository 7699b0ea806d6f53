package se.lanteno.dynapp.helpers;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * Formats an amount in a currency for the device's locale, e.g. "SEK", 12.5 gives "12,50 kr" in
 * Swedish.
 */
public class CurrencyFormatter {

    /**
     * @param currency an ISO 4217 code; an unknown code gives the code and the decimal amount
     */
    public static String formatCurrency(String currency, double amount) {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(currency.trim().toUpperCase()));
            return format.format(amount);
        } catch (IllegalArgumentException e) {
            return currency + " " + DecimalFormatter.formatDecimal(amount);
        }
    }
}
