/*
 * Holds one expense record and converts it between the server's JSON form and a JSON object for
 * upload. The JSON constructor reads every field with opt lookups, derives a receipt name from the
 * receipt path when none is sent, and parses the two dates with the caller's formats. toJson
 * writes a subset of the fields, skipping blank text and null references but always including
 * amount and id_local.
 */
package com.velbevik.model.expense;

import com.velbevik.model.Currency2;
import com.velbevik.tools.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import static com.velbevik.tools.StringUtils.isBlank;
import static com.velbevik.tools.StringUtils.nullToEmpty;

public final class Expense {
    public double amount;
    public Currency2 currency;
    public Date date;
    public boolean deleted = false;
    public Date updatedAt;

    public ExpenseRef category;
    public ExpenseRef paymentMode;

    public int serverId;
    /**
     * Client-side id, read from and written back as "id_local"; serverId holds the server's "id"
     * instead.
     */
    public String localId;
    public int voyageId;
    public int payerId;
    public String vendor;
    public String note;

    public String reference;

    public String receiptName;
    public String receipt;
    public boolean synced;
    public int position;

    public Expense() {
    }

    /**
     * Any exception stops the remaining assignments, so a date that fails to parse leaves
     * updatedAt and localId unset; the exception is only logged, never rethrown.
     */
    public Expense(JSONObject j, SimpleDateFormat isoFormat, SimpleDateFormat isoSecFormat, int vid, int pid) {
        try {
            this.voyageId = vid;
            this.payerId = pid;
            this.serverId = j.optInt("id");
            this.amount = j.optDouble("amount");
            this.currency = new Currency2(j.optInt("currency_id"));
            this.note = nullToEmpty(j.optString("note"));
            this.receiptName = nullToEmpty(j.optString("receipt_name"));
            this.receipt = nullToEmpty(j.optString("receipt"));
            // Example: receipt "files/7/scan.jpg" with no receipt_name gives "scan.jpg"; a receipt
            // ending in "/" gives an empty name.
            if (isBlank(receiptName) && !isBlank(receipt) && receipt.lastIndexOf("/") != -1) {
                this.receiptName = receipt.substring(receipt.lastIndexOf("/") + 1, receipt.length());
            }
            this.vendor = nullToEmpty(j.optString("vendor"));
            this.category = new ExpenseRef(j.optInt("voyage_expense_category_id"));
            this.paymentMode = new ExpenseRef(j.optInt("voyage_expense_payment_mode_id"));

            this.date = isoFormat.parse(j.optString("date"));
            this.updatedAt = isoSecFormat.parse(j.optString("updated_at"));
            this.localId = nullToEmpty(j.optString("id_local"));
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * serverId, voyageId, payerId, deleted and updatedAt are not written. Passing a null localId
     * to put removes the "id_local" key rather than storing null.
     */
    public final JSONObject toJson(SimpleDateFormat isoFormat) {
        JSONObject j = new JSONObject();
        try {
            j.put("amount", amount);
            if (currency != null)
                j.put("currency_id", currency.currencyId);
            if (!isBlank(note))
                j.put("note", note);
            if (!isBlank(receipt)) {
                j.put("receipt", receipt);
            }
            if (!isBlank(receiptName)) {
                j.put("receipt_name", receiptName);
            }
            if (!isBlank(vendor))
                j.put("vendor", vendor);
            if (category != null)
                j.put("voyage_expense_category_id", category.id);
            if (paymentMode != null)
                j.put("voyage_expense_payment_mode_id", paymentMode.id);
            j.put("id_local", localId);
            if (date != null) {
                j.put("date", isoFormat.format(date));
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return j;
    }
}
