/*
 * Adapts a list of FavoriteListViewItems into RecyclerView rows of two kinds: card rows with a
 * collapsible edit form, and footer rows holding a single label. getItemViewType maps each item's
 * PaymentMainCardType to a number. onCreateViewHolder uses that number to pick a layout, and the
 * holder constructor uses it to pick which view ids to look up, so those three switches must stay
 * in step. onBindViewHolder fills the form from the item's card JSON, adds input filters to the
 * expiry, zip and security-code boxes, and wires the expand and collapse taps. Taps on save,
 * delete or the footer label go through the holder's onClick, which reads and checks the form and
 * reports the row position, field values and an error message to the registered ClickListner.
 */
package com.welsanix.sky.grabsdk.paymentMethods;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.StyledTextView;
import com.welsanix.sky.grabsdk.Validation;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The holder reads the outer list and mClickListner when a tap happens, which is why
 * PaymentEditViewHolder is an inner class rather than a static one.
 */
public class CursusPaymentEditRecyclerView extends RecyclerView.Adapter<CursusPaymentEditRecyclerView.PaymentEditViewHolder> {

    /**
     * The constructor replaces this empty default with the caller's list, which is stored by
     * reference, not copied; binding, counting and taps all read it by adapter position.
     */
    private List<FavoriteListViewItems> list = Collections.emptyList();
    private LayoutInflater inflanter;
    /**
     * Stays null until setClickListner is called; while it is null, the holder's onClick ignores
     * taps on save, delete and the footer.
     */
    private ClickListner mClickListner;

    /**
     * Derived from the first two digits of the masked card number, both in onBindViewHolder and in
     * onClick; it sets the security-code hint, the maximum code length, and the minimum code
     * length checked on save.
     */
    private enum CreditCardType {VISA, AMEX, DISCOVER, MASTER_CARD, NONE}

    // data is passed into the constructor
    public CursusPaymentEditRecyclerView(Context context, List<FavoriteListViewItems> data) {
        // The caller's list is kept as is; the inflater is taken once from the context and reused
        // for every row.
        this.list = data;
        inflanter = LayoutInflater.from(context);

    }

////////////////////////Set Click Listner //////////////////////////////////


    public void setClickListner(ClickListner clickListner) {

        // Can be called before or after rows exist, since onClick reads this field at tap time
        // rather than capturing it earlier.
        this.mClickListner = clickListner;
    }


    @Override
    public int getItemViewType(int position) {
        // Item types other than FOOTER and CARD fall through as 0. onCreateViewHolder gives 0 the
        // footer layout, but the holder constructor matches no case for it, so all of that
        // holder's view references stay null.
        int returnValue = 0;
        FavoriteListViewItems favoriteListViewItems = list.get(position);
        PaymentMainCardType cardTypes = favoriteListViewItems.getItemType();
        switch (cardTypes) {
            case FOOTER:
                returnValue = 2;
                break;
            case CARD:
                returnValue = 1;
                break;
        }
        return returnValue;
    }


//////////////////////////Inherited Methods//////////////////////////////
    // inflates the row layout from xml when needed

    @Override
    public PaymentEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only 1 (CARD) gets the card layout; 2 (FOOTER) and any other value get the footer
        // layout. The same viewType goes to the holder so that it looks up ids in the layout that
        // was inflated.
        View view;
        switch (viewType) {
            case 1:
                view = inflanter.inflate(R.layout.payment_method_item, parent, false);
                break;
            default:
                view = inflanter.inflate(R.layout.payment_method_footer, parent, false);
                break;
        }
        PaymentEditViewHolder viewHolder = new PaymentEditViewHolder(view, viewType);
        return viewHolder;

    }


    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final PaymentEditViewHolder viewHolder, int position) {

        FavoriteListViewItems favoriteListViewItems = list.get(position);
        PaymentMainCardType caredType = favoriteListViewItems.getItemType();

        // Only FOOTER and CARD items are bound; a footer row just shows line1 as its label.
        switch (caredType) {
            case FOOTER:
                viewHolder.getFooterLabel().setText(favoriteListViewItems.getLine1());

                break;
            case CARD:

                // The JSON reads share one try block. If any key is missing or the expiry string
                // is too short, the exception is swallowed, and the fields after that point in the
                // block are not set, so they keep whatever text the holder showed before.
                try {
                    JSONObject jsonObject = favoriteListViewItems.getCardData();

                    String nickN = jsonObject.getString("cardDescription");

                    viewHolder.getNickNameBox().setText(nickN);

                    String cardHoldName = jsonObject.getString("cardHolderName");
                    // A JSON null can come back from getString as the literal text "null"; that
                    // case, like a Java null, is shown as an empty name box.
                    if (cardHoldName == null || cardHoldName.equalsIgnoreCase("null")) {
                        cardHoldName = "";
                    }
                    viewHolder.getNameBox().setText(cardHoldName);
                    String cardExpDate = jsonObject.getString("cardExpiration");
                    // Keeps characters 0-1 and 5-6 with a slash between them; for example
                    // "12/2025" becomes "12/25", which is the five-character form checked on save.
                    cardExpDate = cardExpDate.substring(0, 2) + "/" + cardExpDate.substring(5, 7);


                    viewHolder.getExpDateBox().setText(cardExpDate);
                    // The card number box shows the item's masked line2 rather than a JSON field,
                    // and it is made read-only further down.
                    String cardMaskNumber = favoriteListViewItems.getLine2();

                    viewHolder.getCardNumberBox().setText(cardMaskNumber);
                    String cardZipCode = jsonObject.getString("zipcode");

                    viewHolder.getZipBox().setText(cardZipCode);

                } catch (Exception e) {

                }


                String cardMaskNumber = "";
                CreditCardType creditCardType = CreditCardType.NONE;
                // The card type is worked out in its own try block, so a failure reading the
                // expiry or zip above does not stop the hint from being set.
                try {
                    cardMaskNumber =   favoriteListViewItems.getCardData().getString("cardMaskedNumber");
                    String  firstTwoDig = cardMaskNumber.substring(0,2);
                    // Example: a masked number starting "4111" gives 41, which is in 40 to 49, so
                    // VISA with a 3-digit hint. A prefix such as "**" makes parseInt throw, which
                    // leaves NONE and sets no hint in this bind.
                    int cardDegNum = Integer.parseInt(firstTwoDig);
                    //30 31 32 33 36
                    if (cardDegNum == 30 || cardDegNum == 31 ||cardDegNum == 32 ||cardDegNum == 33 || cardDegNum == 36){
                        creditCardType = CreditCardType.DISCOVER;
                        viewHolder.getCodeBox().setHint("3 digits");

                        //34 37 38 39
                    }else if(cardDegNum == 34 || cardDegNum == 37 ||cardDegNum == 38 ||cardDegNum == 39){
                        creditCardType = CreditCardType.AMEX;
                        viewHolder.getCodeBox().setHint("4 digits");

                    }else if(cardDegNum >= 40 && cardDegNum <= 49){
                        creditCardType = CreditCardType.VISA;
                        viewHolder.getCodeBox().setHint("3 digits");

                    }else if(cardDegNum >= 50 && cardDegNum <= 59){
                        creditCardType = CreditCardType.MASTER_CARD;
                        viewHolder.getCodeBox().setHint("3 digits");

                    }else{
                        creditCardType = CreditCardType.NONE;
                        // The NONE hint matches the 6-character cap that the code watcher applies
                        // for that type.
                        viewHolder.getCodeBox().setHint("3 to 6 digits");

                    }

                }catch (Exception e){

                }

                // A null key listener blocks keyboard input, so the masked number can be shown but
                // not typed over.
                viewHolder.getCardNumberBox().setKeyListener(null);


                // The watcher below is an anonymous class and can only capture an effectively
                // final local; creditCardType is reassigned above, so it is copied here.
                final CreditCardType finalCreditCardType = creditCardType;

                // The date and zip watchers are added on every bind and never removed, so a
                // recycled holder keeps them from earlier rows. Each one edits the Editable, which fires the
                // watchers again until the text stops changing.
                viewHolder.getExpDateBox().addTextChangedListener(new TextWatcher() {
                    private static final char formatValue = '/';

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Drops a last character that isn't a digit, unless it is a slash at a
                        // length that is a multiple of 3. For example, "1/" (length 2) loses its
                        // slash, while "12/" keeps it for the next step.
                        if(s.length() > 0 && ( ! Character.isDigit( s.charAt( s.length() - 1 ) ) ) ) {
                            if (s.charAt(s.length() - 1) == (formatValue)){
                                if (s.length() % 3 != 0){
                                    s.delete( s.length() - 1, s.length() );
                                }
                            }else{
                                s.delete( s.length() - 1, s.length() );
                            }

                        }
                        // A slash at length 3 or 6 is removed, so a typed "12/" goes back to "12",
                        // and the slash is supplied automatically by the next step.
                        if(s.length() > 0 && (s.length() % 3) == 0 ){
                            final char c = s.charAt(s.length() - 1);
                            if( formatValue == (c) ){
                                s.delete(s.length() - 1, s.length());
                            }
                        }
                        // When the third or sixth character is a digit, a slash is inserted before
                        // it, so typing "122" becomes "12/2". The insert fires this watcher again,
                        // which then sees length 4 and leaves the text alone. Insertion only
                        // happens while the text splits into at most three slash-separated parts.
                        if(s.length() > 0 && (s.length() % 3) == 0 ){
                            char c = s.charAt(s.length() - 1);
                            if( Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf( formatValue ) ).length <= 3){
                                s.insert(s.length() - 1, String.valueOf( formatValue ));
                            }
                        }

                    }
                });



                viewHolder.getZipBox().addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only the last character is checked. Each deletion fires the watcher
                        // again, so a pasted tail such as "123ab" is trimmed one character per
                        // pass to "123"; non-digits earlier in the text are left in place.
                        if(s.length() > 0 && ( ! Character.isDigit( s.charAt( s.length() - 1 ) ) ) ) {

                            s.delete( s.length() - 1, s.length() );

                        }

                    }
                });

                // The watcher is kept on the holder so the one from the previous bind can be
                // removed; otherwise a recycled holder would still cap the code at the earlier
                // row's card length.
                if (viewHolder.codeWatcher != null) {
                    viewHolder.getCodeBox().removeTextChangedListener(viewHolder.codeWatcher);
                }
                viewHolder.codeWatcher = new TextWatcher() {


                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int maxLength;
                        // AMEX allows 4 characters and NONE allows 6; DISCOVER, VISA and
                        // MASTER_CARD allow 3.
                        switch(finalCreditCardType) {
                            case AMEX:
                                maxLength = 4;
                                break;
                            case NONE:
                                maxLength = 6;
                                break;
                            default:
                                maxLength = 3;
                        }
                        // When the text is longer than maxLength, the character at index maxLength
                        // is deleted. The deletion fires the watcher again, so a pasted "1234567"
                        // with a cap of 3 shrinks one character per pass until it is "123".
                        for (int i = 0; i < s.length(); i++) {
                            if (i == maxLength) {
                                s.delete(i, i + 1);
                                break;
                            }
                        }

                    }
                };
                viewHolder.getCodeBox().addTextChangedListener(viewHolder.codeWatcher);


                // The closed and open titles both show line1; line2 to line4 fill the account
                // number, expiration and description labels.
                viewHolder.getCardTyeClosed().setText(favoriteListViewItems.getLine1());
                viewHolder.getCardTyeOpen().setText(favoriteListViewItems.getLine1());

                viewHolder.getAccountNumber().setText(favoriteListViewItems.getLine2());

                viewHolder.getExpirationDate().setText(favoriteListViewItems.getLine3());

                viewHolder.getCardDescription().setText(favoriteListViewItems.getLine4());


                // Only a resource id above 0 counts as an image; otherwise both card images are
                // hidden, so a recycled row does not show the previous card's picture.
                if(favoriteListViewItems.getCreditCardImage() > 0){

                    viewHolder.getCreditCardImageClosed().setImageResource(favoriteListViewItems.getCreditCardImage());
                    viewHolder.getCreditCardImageClosed().setVisibility(View.VISIBLE);
                    viewHolder.getCreditCardImageOpen().setImageResource(favoriteListViewItems.getCreditCardImage());
                    viewHolder.getCreditCardImageOpen().setVisibility(View.VISIBLE);

                }else{
                    viewHolder.getCreditCardImageClosed().setVisibility(View.GONE);
                    viewHolder.getCreditCardImageOpen().setVisibility(View.GONE);
                }


                // setOnClickListener replaces the listener from an earlier bind, so each holder
                // has one. Binding does not reset which panel is visible, so a recycled holder
                // keeps its open or closed state. Tapping the closed summary shows the edit form
                // and hides the summary.
                viewHolder.getCreditCardEditClosed().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        viewHolder.getCreditCardEditOpen().setVisibility(View.VISIBLE);
                        viewHolder.getCreditCardEditClosed().setVisibility(View.GONE);
                    }
                });



                // The open form's title area reverses the swap and returns the row to its closed
                // summary.
                viewHolder.getCardOpenTitleArea().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        viewHolder.getCreditCardEditOpen().setVisibility(View.GONE);
                        viewHolder.getCreditCardEditClosed().setVisibility(View.VISIBLE);
                    }
                });


                break;

        }


    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Counts footer rows as well as card rows, since both live in the same list.
        return list.size();
    }


    /////////////////////ViewHolders Class////////////////////////////
    class PaymentEditViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        /**
         * Card-row views; on footer holders these stay null and footerLabel is the only view
         * looked up.
         */
        public StyledTextView cardTyeClosed;
        public StyledTextView cardTyeOpen;
        public StyledTextView accountNumber;
        public StyledTextView expirationDate;
        public ImageView startEditAction;
        public ImageView cancelEditAction;
        public StyledTextView cardDescription;
        public RelativeLayout creditCardEditClosed;
        public RelativeLayout creditCardEditOpen;
        public ImageView creditCardImageClosed;
        public ImageView creditCardImageOpen;
        public StyledTextView footerLabel;
        public StyledTextView cardNumberText;
        public StyledTextView expDateText;
        public StyledTextView zipText;
        public StyledTextView codeText;
        public StyledTextView nameText;
        public StyledTextView nickNameText;
        public StyledTextView saveText;
        public StyledTextView deleteText;
        public RelativeLayout cardOpenTitleArea;

        public EditText cardNumberBox;
        public EditText expDateBox ;
        public EditText zipBox ;
        public EditText codeBox ;
        public EditText nameBox ;
        public EditText nickNameBox ;
        /**
         * The single code-box watcher currently attached to this holder; onBindViewHolder removes
         * and replaces it on each bind.
         */
        private TextWatcher codeWatcher;




        public PaymentEditViewHolder(View itemView, int viewType) {
            super(itemView);

            // viewType must match the layout that onCreateViewHolder inflated, because each case
            // looks up ids that exist only in that layout.
            switch (viewType){
                case 1:
                    cardTyeClosed = (StyledTextView) itemView.findViewById(R.id.cardTyeClosed);
                    cardTyeOpen = (StyledTextView) itemView.findViewById(R.id.cardTyeOpen);
                    accountNumber = (StyledTextView) itemView.findViewById(R.id.accountNumber);
                    expirationDate = (StyledTextView) itemView.findViewById(R.id.expirationDate);
                    cardDescription = (StyledTextView) itemView.findViewById(R.id.cardDescription);
                    creditCardImageClosed = (ImageView) itemView.findViewById(R.id.creditCardImageClosed);
                    creditCardImageOpen = (ImageView) itemView.findViewById(R.id.creditCardImageOpen);

                    creditCardEditOpen = (RelativeLayout) itemView.findViewById(R.id.creditCardEditOpen);
                    creditCardEditClosed = (RelativeLayout) itemView.findViewById(R.id.creditCardEditClosed);
                    cardOpenTitleArea = (RelativeLayout) itemView.findViewById(R.id.cardOpenTitleArea);

                    cancelEditAction = (ImageView) itemView.findViewById(R.id.cancelEditAction);
                    startEditAction = (ImageView) itemView.findViewById(R.id.startEditAction);

                    cardNumberText= (StyledTextView) itemView.findViewById(R.id.cardNumberText);
                    expDateText= (StyledTextView) itemView.findViewById(R.id.expDateText);
                    zipText= (StyledTextView) itemView.findViewById(R.id.zipText);
                    codeText= (StyledTextView) itemView.findViewById(R.id.codeText);
                    nameText= (StyledTextView) itemView.findViewById(R.id.nameText);
                    nickNameText= (StyledTextView) itemView.findViewById(R.id.nickNameText);
                    saveText= (StyledTextView) itemView.findViewById(R.id.saveText);
                    deleteText= (StyledTextView) itemView.findViewById(R.id.deleteText);

                    cardNumberBox= (EditText) itemView.findViewById(R.id.cardNumberBox);
                    expDateBox= (EditText) itemView.findViewById(R.id.expDateBox);
                    zipBox= (EditText) itemView.findViewById(R.id.zipBox);
                    codeBox= (EditText) itemView.findViewById(R.id.codeBox);
                    nameBox= (EditText) itemView.findViewById(R.id.nameBox);
                    nickNameBox= (EditText) itemView.findViewById(R.id.nickNameBox);

                    // A style color of 0 is treated as unset, which leaves the layout's own color
                    // on the save text.
                    if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0){
                        saveText.setTextColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
                    }

                    // The holder handles clicks for both save and delete. onClick does not tell
                    // them apart itself; the listener receives the tapped view so that it can.
                    saveText.setOnClickListener(this);
                    deleteText.setOnClickListener(this);



                    break;
                case 2:


                    footerLabel =(StyledTextView) itemView.findViewById(R.id.footerLabel);
                    if (Grab.getGrabStyles().getGrabHighlightedTextColor() != 0){
                        footerLabel.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                    }

                    // Footer taps use the same onClick, which skips the form for FOOTER items and
                    // reports empty values.
                    footerLabel.setOnClickListener(this);


                    break;
            }

        }

        @Override
        public void onClick(View v) {

            // With no listener set, a tap does nothing at all, including no validation.
            if(mClickListner != null) {
                // we will pass adapter position
                int mClicedPosition = getAdapterPosition();
                // The position comes from getAdapterPosition(); a tap on a row without a current
                // adapter position is ignored.
                if (mClicedPosition == RecyclerView.NO_POSITION || mClicedPosition >= list.size()) {
                    return;
                }
                // The box references read below belong to this holder, so they hold the text of
                // the row at this position.
                FavoriteListViewItems items = list.get(mClicedPosition);

                String cardNumber = "";
                String expDate = "";
                String zip = "";
                String code = "";
                String name = "";
                String nickName = "";
                String cardToken = "";
                String error = "";

                // Footer taps skip reading and checking, so they report an empty string for every
                // field and an empty error.
                if (items.getItemType() == PaymentMainCardType.CARD) {


                    cardNumber = cardNumberBox.getText().toString();

                    cardNumber = cardNumber.replace(" ","");


                    expDate = expDateBox.getText().toString();

                    zip = zipBox.getText().toString();

                    code = codeBox.getText().toString();

                    name = nameBox.getText().toString();

                    nickName = nickNameBox.getText().toString();
                    JSONObject jsonObject = items.getCardData();

                    try {
                        // A missing btCardToken leaves the token empty rather than failing the
                        // tap.
                        cardToken = jsonObject.getString("btCardToken");
                    }catch (Exception e){

                    }

                    // Derived again from the masked number in the same way as in onBindViewHolder,
                    // so the minimum code length here matches the cap the watcher applied.
                    CreditCardType creditCardType = CreditCardType.NONE;
                    try {
                        String cardMaskNumber =   items.getCardData().getString("cardMaskedNumber");
                        String  firstTwoDig = cardMaskNumber.substring(0,2);
                        int cardDegNum = Integer.parseInt(firstTwoDig);
                        //30 31 32 33 36
                        if (cardDegNum == 30 || cardDegNum == 31 ||cardDegNum == 32 ||cardDegNum == 33 || cardDegNum == 36){
                            creditCardType = CreditCardType.DISCOVER;

                            //34 37 38 39
                        }else if(cardDegNum == 34 || cardDegNum == 37 ||cardDegNum == 38 ||cardDegNum == 39){
                            creditCardType = CreditCardType.AMEX;

                        }else if(cardDegNum >= 40 && cardDegNum <= 49){
                            creditCardType = CreditCardType.VISA;

                        }else if(cardDegNum >= 50 && cardDegNum <= 59){
                            creditCardType = CreditCardType.MASTER_CARD;

                        }else{
                            creditCardType = CreditCardType.NONE;

                        }

                    }catch (Exception e){

                    }



                    // The expiry check runs first and its message takes priority. Only when it
                    // passes are lengths checked: expiry 5, zip 5, code at least 4 for AMEX or 3
                    // otherwise, and name at least 2. For example, an AMEX card with code "123"
                    // and everything else filled gets "Please provide all required fields".
                    if (!Validation.validateCreditCardExpiration(expDateBox)) {
                        error = "Please provide a valid expiration date";
                    }else if (expDateBox.getText().toString().length() == 5 && zipBox.getText().toString().length() == 5 &&
                            (((codeBox.getText().toString().length() >= 3) && creditCardType != CreditCardType.AMEX)||
                             (creditCardType == CreditCardType.AMEX && (codeBox.getText().toString().length() >= 4)))
                                       && nameBox.getText().toString().length() > 1) {

                        // error stays empty only when every check passes; any non-empty text means
                        // a check failed.
                        error = "";
                    } else {
                        error = "Please provide all required fields";
                    }
                }

                // we will get view clicked and also text in the given EditText,
                // the card number itself is not passed on
                mClickListner.itemClicked(v, mClicedPosition, "" , zip, expDate, name, nickName, code, cardToken, error);
            }
        }




        /**
         * These accessors return or replace the references found in the constructor. A setter does
         * not attach this holder as click listener, so a replaced save, delete or footer view
         * would not reach onClick.
         */
        public StyledTextView getAccountNumber() {
            return accountNumber;
        }

        public void setAccountNumber(StyledTextView accountNumber) {
            this.accountNumber = accountNumber;
        }

        public ImageView getCancelEditAction() {
            return cancelEditAction;
        }

        public void setCancelEditAction(ImageView cancelEditAction) {
            this.cancelEditAction = cancelEditAction;
        }

        public StyledTextView getCardDescription() {
            return cardDescription;
        }

        public void setCardDescription(StyledTextView cardDescription) {
            this.cardDescription = cardDescription;
        }

        public EditText getCardNumberBox() {
            return cardNumberBox;
        }

        public void setCardNumberBox(EditText cardNumberBox) {
            this.cardNumberBox = cardNumberBox;
        }

        public StyledTextView getCardNumberText() {
            return cardNumberText;
        }

        public void setCardNumberText(StyledTextView cardNumberText) {
            this.cardNumberText = cardNumberText;
        }

        public StyledTextView getCardTyeClosed() {
            return cardTyeClosed;
        }

        public void setCardTyeClosed(StyledTextView cardTyeClosed) {
            this.cardTyeClosed = cardTyeClosed;
        }

        public StyledTextView getCardTyeOpen() {
            return cardTyeOpen;
        }

        public void setCardTyeOpen(StyledTextView cardTyeOpen) {
            this.cardTyeOpen = cardTyeOpen;
        }

        public EditText getCodeBox() {
            return codeBox;
        }

        public void setCodeBox(EditText codeBox) {
            this.codeBox = codeBox;
        }

        public StyledTextView getCodeText() {
            return codeText;
        }

        public void setCodeText(StyledTextView codeText) {
            this.codeText = codeText;
        }

        public RelativeLayout getCreditCardEditClosed() {
            return creditCardEditClosed;
        }

        public void setCreditCardEditClosed(RelativeLayout creditCardEditClosed) {
            this.creditCardEditClosed = creditCardEditClosed;
        }

        public RelativeLayout getCreditCardEditOpen() {
            return creditCardEditOpen;
        }

        public void setCreditCardEditOpen(RelativeLayout creditCardEditOpen) {
            this.creditCardEditOpen = creditCardEditOpen;
        }

        public ImageView getCreditCardImageClosed() {
            return creditCardImageClosed;
        }

        public void setCreditCardImageClosed(ImageView creditCardImageClosed) {
            this.creditCardImageClosed = creditCardImageClosed;
        }

        public ImageView getCreditCardImageOpen() {
            return creditCardImageOpen;
        }

        public void setCreditCardImageOpen(ImageView creditCardImageOpen) {
            this.creditCardImageOpen = creditCardImageOpen;
        }

        public EditText getExpDateBox() {
            return expDateBox;
        }

        public void setExpDateBox(EditText expDateBox) {
            this.expDateBox = expDateBox;
        }

        public StyledTextView getExpDateText() {
            return expDateText;
        }

        public void setExpDateText(StyledTextView expDateText) {
            this.expDateText = expDateText;
        }

        public StyledTextView getExpirationDate() {
            return expirationDate;
        }

        public void setExpirationDate(StyledTextView expirationDate) {
            this.expirationDate = expirationDate;
        }

        public StyledTextView getFooterLabel() {
            return footerLabel;
        }

        public void setFooterLabel(StyledTextView footerLabel) {
            this.footerLabel = footerLabel;
        }

        public EditText getNameBox() {
            return nameBox;
        }

        public void setNameBox(EditText nameBox) {
            this.nameBox = nameBox;
        }

        public StyledTextView getNameText() {
            return nameText;
        }

        public void setNameText(StyledTextView nameText) {
            this.nameText = nameText;
        }

        public EditText getNickNameBox() {
            return nickNameBox;
        }

        public void setNickNameBox(EditText nickNameBox) {
            this.nickNameBox = nickNameBox;
        }

        public StyledTextView getNickNameText() {
            return nickNameText;
        }

        public void setNickNameText(StyledTextView nickNameText) {
            this.nickNameText = nickNameText;
        }

        public StyledTextView getSaveText() {
            return saveText;
        }

        public void setSaveText(StyledTextView saveText) {
            this.saveText = saveText;
        }

        public ImageView getStartEditAction() {
            return startEditAction;
        }

        public void setStartEditAction(ImageView startEditAction) {
            this.startEditAction = startEditAction;
        }

        public EditText getZipBox() {
            return zipBox;
        }

        public void setZipBox(EditText zipBox) {
            this.zipBox = zipBox;
        }

        public StyledTextView getZipText() {
            return zipText;
        }

        public void setZipText(StyledTextView zipText) {
            this.zipText = zipText;
        }

        public RelativeLayout getCardOpenTitleArea() {
            return cardOpenTitleArea;
        }

        public void setCardOpenTitleArea(RelativeLayout cardOpenTitleArea) {
            this.cardOpenTitleArea = cardOpenTitleArea;
        }

        public StyledTextView getDeleteText() {
            return deleteText;
        }

        public void setDeleteText(StyledTextView deleteText) {
            this.deleteText = deleteText;
        }
    }


    /**
     * Called from the holder's onClick with the adapter position and the form values; error is
     * empty for footer taps and for card taps that pass every check.
     */
    public interface ClickListner {
        void itemClicked(View view, int position, String cardNumber, String zipCode, String expDate, String holderName, String nickName, String code, String token, String error);
    }
}
