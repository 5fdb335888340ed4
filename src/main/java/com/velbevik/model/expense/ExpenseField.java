/*
 * Maps the four expense fields to their label string resources and back again.
 */
package com.velbevik.model.expense;

import com.Kurdistan_tourism.guide.R;

public enum ExpenseField {
    DATE(R.string.Date), PAYMENT_METHOD(R.string.Payment_method), CURRENCY(R.string.Currency), TYPE(R.string.Type);

    public final int labelResId;

    ExpenseField(int labelResId) {
        this.labelResId = labelResId;
    }

    public static ExpenseField fromLabelResId(int labelResId) {
        for (ExpenseField field : ExpenseField.values()) {
            if (field.labelResId == labelResId) {
                return field;
            }
        }
        // An unmatched resource id falls back to DATE instead of returning null.
        return ExpenseField.DATE;
    }
}
