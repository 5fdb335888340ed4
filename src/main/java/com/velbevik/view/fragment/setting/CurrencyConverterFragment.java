/*
 * Shows a full-screen calculator that converts an amount between the user's currency and a cached
 * second currency using their stored rates. onViewCreated loads both currencies, fills in the
 * symbols and wires up a keypad. Each digit goes through appendDigit, which extends the input and
 * recomputes the result; the point key adds one decimal separator, the swap key flips the
 * direction, and the clear key goes through ClearFieldListener. The rates, the swapped flag and
 * searchField are shared by these handlers, so the handlers rely on onViewCreated having set them.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.Currency2;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

import java.math.BigDecimal;

public class CurrencyConverterFragment extends ResultDialogFragment {

    /**
     * When false, the input is labelled with the cached currency's symbol and converted as
     * input*fromRate/toRate. When true, the labels are reversed and the conversion is
     * input*toRate/fromRate.
     */
    private boolean swapped = false;


    /**
     * Both rates are set in onViewCreated; toRate keeps its default 0 when no cached currency is
     * found.
     */
    private double toRate;
    private double fromRate;
    /**
     * Package-private so ClearFieldRunnable can clear it. It is nulled in onDestroy, and that
     * runnable checks for null.
     */
    TextView searchField;

    public static CurrencyConverterFragment newInstance(FragmentManager ft) {
        // Same pattern as ClearDataFragment.newInstance, with the class name as the tag.
        removeFragmentByTag(ft, CurrencyConverterFragment.class.toString());
        CurrencyConverterFragment df = new CurrencyConverterFragment();
        df.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        df.setArguments(bundle);
        df.show(ft, CurrencyConverterFragment.class.toString());
        return df;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips logging the screen view when the activity is already finishing.
        if (isActivityFinishing()) {
            return;
        }
        AnalyticsEvents.logActivityView("Currency converter");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.searchField = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.currency_converter_activity, container, false);
        return v;


    }

    @Override
    public void onViewCreated(final View converterView, Bundle savedInstanceState) {
        super.onViewCreated(converterView, savedInstanceState);
        // With no user currency there is nothing to convert from, so the dialog closes before any
        // listener is attached.
        final Currency2 fromCurrency = Currency2.findForUser(getDbHelper());
        if(fromCurrency == null){
            dismiss();
            return;
        }
        converterView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // May be null, in which case the second symbol and toRate are left unset.
        final Currency2 toCurrency = Currency2.loadCached(getDbHelper(), false);
        fromRate = fromCurrency.rate;
        if (toCurrency != null) {
            toRate = toCurrency.rate;
        }

        final TextView symbolField = (TextView) converterView.findViewById(R.id.symbolFieldTV);
        final TextView symbolResult = (TextView) converterView.findViewById(R.id.symbolResultConvTV);
        symbolResult.setText(fromCurrency.symbol);
        if (toCurrency != null) {
            symbolField.setText(toCurrency.symbol);
        }
        searchField = (TextView) converterView.findViewById(R.id.searchFieldTV);
        final TextView convertorResult = (TextView) converterView.findViewById(R.id.convertorResultTV);

        converterView.findViewById(R.id.switchConverterIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Swapping recomputes the result from the current input in the new direction.
                    // For example, with fromRate 2, toRate 4 and input 10, the first press shows
                    // 20.00 (10*4/2) and the next shows 5.00 (10*2/4).
                    String searchText = searchField.getText().toString();
                    if (swapped == false) {
                        symbolField.setText(fromCurrency.symbol);
                        if (toCurrency != null) {
                            symbolResult.setText(toCurrency.symbol);
                        }
                        if (StringUtils.isEmpty(searchText)) {
                            convertorResult.setText("");
                        } else {
                            // Input that does not parse, such as a lone ".", makes Double.valueOf
                            // throw, and the catch below reports it.
                            convertorResult.setText(formatAmount(Double.valueOf(searchText) * toRate / fromRate));
                        }
                        swapped = true;
                    } else {
                        symbolResult.setText(fromCurrency.symbol);
                        if (toCurrency != null) {
                            symbolField.setText(toCurrency.symbol);
                        }
                        if (StringUtils.isEmpty(searchText)) {
                            convertorResult.setText("");
                        } else {
                            convertorResult.setText(formatAmount((Double.valueOf(searchText) * fromRate) / toRate));
                        }
                        swapped = false;
                    }
                } catch (Exception e) {
                    AppUtils.handleError(e, false);
                }
            }
        });

        converterView.findViewById(R.id.cancel1IV).setOnClickListener(new ClearFieldListener(this, convertorResult));

        converterView.findViewById(R.id.number0IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each digit key passes its own digit string resource to appendDigit.
                appendDigit(convertorResult, R.string.number_0);
            }
        });

        converterView.findViewById(R.id.number1IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(convertorResult, R.string.number_1);
            }
        });

        converterView.findViewById(R.id.number2IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(convertorResult, R.string.number_2);
            }
        });

        converterView.findViewById(R.id.number3IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(convertorResult, R.string.number_3);
            }
        });


        converterView.findViewById(R.id.number4IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(convertorResult, R.string.number_4);
            }
        });


        converterView.findViewById(R.id.number5IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(convertorResult, R.string.number_5);
            }
        });

        converterView.findViewById(R.id.number6IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(convertorResult, R.string.number_6);
            }
        });


        converterView.findViewById(R.id.number7IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(convertorResult, R.string.number_7);
            }
        });


        converterView.findViewById(R.id.number8IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(convertorResult, R.string.number_8);
            }
        });


        converterView.findViewById(R.id.number9IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(convertorResult, R.string.number_9);
            }
        });

        converterView.findViewById(R.id.virguleIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds a single point: the key is ignored when the input already has one or is
                // longer than 7 characters, so the input can reach 8 characters with it. The
                // result is not recomputed here; the next digit does that.
                String text = searchField.getText().toString();
                if (text.length() > 7) {
                    return;
                }
                if (text.contains(".")) {
                    return;
                }
                searchField.setText(String.format("%s.", text));
            }
        });
    }


    private static String formatAmount(Double conversionResult) {
        // Formats with two decimals in the default locale, so 5.0 becomes "5.00".
        return String.format("%.2f", conversionResult);
    }

    /**
     * The key is ignored once the input has more than 6 characters, so digits can bring it to 7;
     * for example, "123456" plus "7" becomes "1234567".
     */
    public final void appendDigit(TextView convertorResult, int digitId) {
        try {
            String text = searchField.getText().toString();
            if (text.length() > 6) {
                return;
            }
            text += getString(digitId);

            // Keep at most two decimals in the displayed input
            String displayText = text;
            if (text != null && text.length() >= 2) {
                if (text.lastIndexOf(".") != -1) {
                    // Example: for "12.345" the point is at index 2, and 2+3=5 is below the length
                    // 6, so "12.34" is shown.
                    if ((text.lastIndexOf(".") + 3) < text.length()) {
                        displayText = text.substring(0, text.lastIndexOf(".") + 3);
                    }
                }
            }

            searchField.setText(displayText);
            // The swapped branch converts the full typed text, while the other branch re-reads the
            // trimmed text just shown. Both parse with Double.valueOf, so a bad parse ends in the
            // catch.
            if (swapped == true) {
                // The double is wrapped in BigDecimal before formatting; input 10 with toRate 4
                // and fromRate 2 gives "20.00".
                convertorResult.setText(String.format("%.2f", new BigDecimal((Double.valueOf(text) * toRate) / fromRate)));
            } else {
                convertorResult.setText(formatAmount((Double.valueOf(searchField.getText().toString()) * fromRate) / toRate));
            }
        } catch (Exception e) {
            AppUtils.handleError(e, false);
        }
    }


}
