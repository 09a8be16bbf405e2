/*
 * Shows one customer as an address card with phone, email and terms rows, plus an account balance
 * taken from the totals query. The customer id comes from the "cid" argument. refreshBalance
 * reloads the customer and rebinds both the card and the balance; it runs on every resume and
 * after the payment dialog or the customer editor reports back. Tapping the card opens the editor,
 * and tapping the balance block opens the payment dialog for this customer.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.AccountingDatabase;
import app.db.adapter.LabelValueAdapter;

import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.LabelValueItem;
import com.obtanor.atworkseries.fragment.BaseFragment;
import com.obtanor.atworkseries.fragment.CustomerDialogFragment;
import com.obtanor.atworkseries.fragment.LabelValueListLayout;
import com.obtanor.atworkseries.fragment.PaymentDialogFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.IntentNavigator;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.view.CardView;

import java.util.ArrayList;

public class CustomerViewFragment extends BaseFragment {

    /**
     * Id of the shown customer, read from the "cid" argument in onCreate; every reload and the
     * payment dialog use it.
     */
    private long customerId;

    /**
     * Last loaded customer. Each refreshBalance replaces it, and onCreate restores it from saved
     * state.
     */
    private Customer customer;

    private Card addressCard;
    private LinearLayout balanceBlock;

    @Override
    public int getTitleResId() {
        return R.string.blank;
    }

    @Override
    protected void updateTitle() {
        // The host activity titles the screen with the customer's name; a blank title here would
        // replace it.
    }

    /**
     * Builds a card from the address layout with an empty header. The header title and the
     * contents are filled later, in bindCustomerAddress.
     */
    protected Card createAddressCard() {
        Card card = new Card(getActivity(), R.layout.billing_card_customer_address);

        CardHeader header = new CardHeader(getActivity());
        card.addCardHeader(header);

        return card;
    }

    /**
     * Fills the address text and the contact rows from the current customer, then refreshes the
     * card view so the changes show. It needs a loaded customer and the CardView that onCreateView
     * attached through setCard.
     */
    private void bindCustomerAddress() {
        CardView cardView = addressCard.getCardView();

        addressCard.getCardHeader().setTitle(getString(R.string.title_address));

        String address = customer.getAddress();

        TextView addressView = (TextView) cardView.findViewById(R.id.customer_address);
        addressView.setText(address);

        LabelValueListLayout listLayout = (LabelValueListLayout) cardView.findViewById(R.id.list);

        LabelValueAdapter adapter = new LabelValueAdapter(getActivity(), buildContactItems());
        listLayout.setAdapter(adapter);

        cardView.refreshCard(addressCard);
    }

    /**
     * Returns three rows in fixed order: phone, email and terms. The terms row is the day count, a
     * space, then the days label, so a terms value of 30 shows as "30" followed by that label.
     */
    public ArrayList<LabelValueItem> buildContactItems() {
        ArrayList<LabelValueItem> list = new ArrayList<LabelValueItem>();

        list.add(new LabelValueItem(getString(R.string.title_phone), customer.getPhone1()));
        list.add(new LabelValueItem(getString(R.string.title_email), customer.getEmail()));
        list.add(new LabelValueItem(getString(R.string.title_terms), customer.getTermsDays() + " " + getString(R.string.lbl_days)));

        return list;
    }

    /**
     * Passes 0L as the second id. When the payment dialog is dismissed, refreshBalance reloads the
     * customer and the balance so a new payment shows at once.
     */
    protected void showBalanceDialog() {
        PaymentDialogFragment.newInstance(getFragmentManager(), customerId, 0L, new PaymentDialogFragment.PaymentCallback() {

            @Override
            public void onPaymentDismissed() {
                refreshBalance();
            }
        });
    }

    /**
     * Reloads the customer and rebinds the card. It then asks for totals limited to this company,
     * this customer and the status codes 10, 9 and 8, and shows only TOTAL_BALANCE from the first
     * row.
     */
    protected void refreshBalance()
    {
        customer = dataStore.loadEntity(customerId);
        bindCustomerAddress();

        ReportFilter filter = new ReportFilter(company.getId());
        filter.setStatusSelected(10, true);
        filter.setStatusSelected(9, true);
        filter.setStatusSelected(8, true);
        filter.setCustomerSelected(customerId, true);

        // Stays 0 when the totals query returns no rows.
        double	balance = 0;

        Cursor cursor = dataStore.getTotals(company.getId(), filter);

        if (cursor.moveToFirst()) {
            AccountingDatabase.getInt(cursor, "TOTAL_COUNT");
            AccountingDatabase.getDouble(cursor, "TOTAL_DUE");
            AccountingDatabase.getDouble(cursor, "TOTAL_PAID");
            balance = AccountingDatabase.getDouble(cursor, "TOTAL_BALANCE");
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();

        // Reads the fragment's view, so this can only run after onCreateView has returned;
        // onResume and the dialog callbacks run after that point.
        TextView balanceView = (TextView) getView().findViewById(R.id.account_balance);
        balanceView.setText(formatCurrency(balance));
    }

    //----------------------------------------------------------------
    // Activity Lifecycle
    //----------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The creator must supply the "cid" argument, because getArguments() returns null for a
        // fragment without arguments.
        customerId = getArguments().getLong("cid");

        if (savedInstanceState != null ) {
            // The restored customer serves only until the first refreshBalance in onResume
            // replaces it.
            customer = (Customer) savedInstanceState.getSerializable("customer");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.billing_fragment_customer_view, null);

        addressCard = createAddressCard();
        addressCard.setOnClickListener(new Card.OnCardClickListener() {

            @Override
            public void onClick(Card card, View v) {

                // Open the customer editor
                CustomerDialogFragment.showEditor(getFragmentManager(), customer.getId(), customer.getFirstName(),
                        customer.getLastName(), true, new CustomerDialogFragment.CustomerListener() {

                    @Override
                    public void onCustomerSaved(long id) {
                        // A saved edit reloads the customer and the balance.
                        refreshBalance();
                    }

                    @Override
                    public void onCustomerDeleted(long id) {
                    }

                    @Override
                    public void onCustomerUnavailable() {
                        // When the editor reports the customer as unavailable, the screen
                        // navigates up and then finishes its activity.
                        IntentNavigator.openUp(getActivity());
                        getActivity().finish();
                    }
                });
            }
        });

        CardView cardView = (CardView) view.findViewById(R.id.card_customer_address);
        // Attaching the card here is what lets bindCustomerAddress reach its CardView later.
        cardView.setCard(addressCard);

        // Show payment dialog when balance is clicked
        balanceBlock = (LinearLayout) view.findViewById(R.id.block_account_balance);
        balanceBlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBalanceDialog();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which is also the first time the card and the balance are
        // bound.
        refreshBalance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Customer must be Serializable for this to work; onCreate reads it back under the same
        // key.
        outState.putSerializable("customer", customer);
    }
}
