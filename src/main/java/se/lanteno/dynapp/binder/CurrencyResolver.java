/*
 * Formats an amount, with an optional currency, both read through key paths on the parent node.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.CurrencyFormatter;
import se.lanteno.dynapp.helpers.DecimalFormatter;

public class CurrencyResolver implements ValueSource {
	
	public String getType() {
		return "currency";
	}

	/**
	 * With both values present, a numeric amount is formatted as currency, while a non-numeric one
	 * is joined as it stands; for example, currency "SEK" and amount "n/a" give "SEK n/a". With
	 * only an amount, a number is formatted as a decimal and other text is returned unchanged.
	 * Without an amount the result is null.
	 */
	public Object resolve(Context context, BindingResolver resolver, JSONObject source,
			ContentNode parent, String fieldName) {
		String currency = KeyPathResolver.resolveKeyPathValue(context, parent, source.optString("currency"));
		String amount = KeyPathResolver.resolveKeyPathValue(context, parent, source.optString("amount"));
		if (amount != null && currency != null) {
			try {
				double d = Double.parseDouble(amount);
				return CurrencyFormatter.formatCurrency(currency, d);
			} catch (NumberFormatException e) {
				return currency + " " + amount;
			}
		}
		else if (currency == null && amount != null) {
			try {
				double d = Double.parseDouble(amount);
				return DecimalFormatter.formatDecimal(d);
			} catch (NumberFormatException e) {
				// Not a number, keep the raw amount
				return amount;
			}
		}
		return null;
	}

	/**
	 * Reports the raw currency and amount key paths, skipping empty ones.
	 */
	@Override
	public Set<String> getSources(BindingResolver resolver, JSONObject source,
			ContentNode parent, String fieldName) {
		Set<String> result = new HashSet<String>();
		String currency = source.optString("currency");
		if (!TextUtils.isEmpty(currency)) result.add(currency);
		String amount = source.optString("amount");
		if (!TextUtils.isEmpty(amount)) result.add(amount);
		return result;
	}

}
