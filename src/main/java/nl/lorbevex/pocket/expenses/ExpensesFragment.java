/*
 * The expense form. It edits the single Expense the host owns, always fetched again through
 * getContract().getExpense() and never copied. Text watchers write the amount and comment as the
 * user types, and the date picker writes the date. The type, distance and receipt controls call
 * back to the host. send() checks amount and type, marks the faulty fields, and then either
 * reports a bitmask to the host or asks it to send.
 */
package nl.lorbevex.pocket.expenses;

import android.app.DatePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.lorbevex.pocket.BaseFragment;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.widget.LabelValueEditText;
import nl.lorbevex.pocket.widget.LabelValueTextView;

/**
 * The expense form. Every edit is written straight into the host's expense, and the views are
 * filled from it again on each resume, so results the host received meanwhile (receipt, distance)
 * show up.
 */
public class ExpensesFragment extends BaseFragment<ExpensesFragment.ExpensesFragmentContract> implements View.OnClickListener {

    /**
     * Menu item ids; they are only compared in onOptionsItemSelected.
     */
    private static final int MENU_SEND = 1;
    private static final int MENU_DISCARD = 2;

    /**
     * View references set in onCreateView. onClick tells clicks apart by comparing identity with
     * these fields.
     */
    private LabelValueTextView mType;
    private LabelValueEditText mAmount;
    private View mCalculateDistance;
    private LabelValueTextView mDate;
    private LabelValueEditText mComment;
    private ImageView mReceipt;
    private View mAddReceipt;
    private View mRemoveReceipt;

    public interface ExpensesFragmentContract {
        public Expense getExpense();

        public void onSelectExpenseType();

        public void onCalculateDistance();

        public void onAddReceiptPicture();

        public Drawable getReceiptThumbnail();

        public void onShowReceipt();

        public void onRemoveReceipt();

        /**
         * validation: bit 1 amount missing, bit 2 expense type missing.
         */
        public void showValidationError(int validation);

        public void onSendExpense();

        public void onDiscardExpense();
    }

    public ExpensesFragment() {
        // Arguments are set in the constructor because a fragment's arguments can only be set
        // before it is attached.
        setArguments(new Bundle());
        setTitle(R.string.expense_title);
        // Without this, onCreateOptionsMenu is never called and the send and discard actions do
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.expense_form, container, false);

        mType = (LabelValueTextView) view.findViewById(R.id.type);
        mAmount = (LabelValueEditText) view.findViewById(R.id.amount);
        mCalculateDistance = view.findViewById(R.id.calculate_distance);
        mDate = (LabelValueTextView) view.findViewById(R.id.date);
        mComment = (LabelValueEditText) view.findViewById(R.id.comment);
        mReceipt = (ImageView) view.findViewById(R.id.receipt);
        mAddReceipt = view.findViewById(R.id.add_receipt);
        mRemoveReceipt = view.findViewById(R.id.remove_receipt);

        // One listener serves all clickable views; onClick dispatches on which view was clicked.
        mType.setOnClickListener(this);
        mCalculateDistance.setOnClickListener(this);
        mDate.setOnClickListener(this);
        mReceipt.setOnClickListener(this);
        mAddReceipt.setOnClickListener(this);
        mRemoveReceipt.setOnClickListener(this);

        mAmount.getEditText().addTextChangedListener(new AfterTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // With the comma replaced, "1,50" parses to 1.5. Empty or unparseable text such as
                // "1.2.3" gives 0, which send() treats as a missing amount.
                float quantity;
                try {
                    // Accepts a decimal comma as well as a point.
                    quantity = Float.parseFloat(s.toString().replace(',', '.'));
                } catch (NumberFormatException e) {
                    quantity = 0;
                }
                getContract().getExpense().quantity = quantity;
            }
        });
        mComment.getEditText().addTextChangedListener(new AfterTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field is stored as "" rather than null; Expense.resetEmpty turns it
                // back into null for comparison.
                getContract().getExpense().comment = s.toString();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Expense expense = getContract().getExpense();

        // A travel expense gets its type when it is sent, and its amount is in kilometres.
        mType.setVisibility(expense.travel ? View.GONE : View.VISIBLE);
        // With no type chosen, the text is set to null, which clears the field.
        mType.setText(expense.type == null ? null : expense.type.description);
        mAmount.setLabel(expense.travel ? R.string.expense_amount_km : R.string.expense_amount);
        mCalculateDistance.setVisibility(expense.travel ? View.VISIBLE : View.GONE);
        // A quantity of 0 shows an empty field rather than "0.00". Other values show two decimals
        // with a point, for example 7.5 as "7.50", which the amount watcher parses back to 7.5.
        mAmount.setText(expense.quantity == 0 ? "" : String.format(Locale.US, "%.2f", expense.quantity));
        updateDate();
        mComment.setText(expense.comment);
        // The receipt is refreshed here so a picture the host received while this fragment was
        // paused appears.
        updateReceipt();
    }

    private void updateDate() {
        // Long date style in the default locale. This relies on the expense having a date;
        // ExpensesActivity.newExpense always sets one.
        mDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(getContract().getExpense().date));
    }

    private void updateReceipt() {
        // The thumbnail decides which controls show: the picture and the remove button when there
        // is one, only the add button when there is none.
        Drawable thumbnail = getContract().getReceiptThumbnail();
        mReceipt.setImageDrawable(thumbnail);
        mReceipt.setVisibility(thumbnail == null ? View.GONE : View.VISIBLE);
        mRemoveReceipt.setVisibility(thumbnail == null ? View.GONE : View.VISIBLE);
        mAddReceipt.setVisibility(thumbnail == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == mType) {
            getContract().onSelectExpenseType();
        } else if (v == mCalculateDistance) {
            getContract().onCalculateDistance();
        } else if (v == mDate) {
            selectDate();
        } else if (v == mReceipt) {
            getContract().onShowReceipt();
        } else if (v == mAddReceipt) {
            getContract().onAddReceiptPicture();
        } else if (v == mRemoveReceipt) {
            getContract().onRemoveReceipt();
            // Refreshed at once because removal does not leave this screen; an added picture
            // appears on the next onResume instead.
            updateReceipt();
        }
    }

    private void selectDate() {
        // The calendar is seeded from the expense's date, so the picker opens on that day.
        // set(year, month, day) changes only those fields, so a time of 14:30 is kept when a new
        // day is picked.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(getContract().getExpense().date);
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
                getContract().getExpense().date = calendar.getTime();
                updateDate();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both items share group 0 and order 0, so send comes before discard.
        menu.add(0, MENU_SEND, 0, R.string.expense_send)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, MENU_DISCARD, 0, R.string.discard)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SEND:
            send();
            return true;
        case MENU_DISCARD:
            getContract().onDiscardExpense();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void send() {
        Expense expense = getContract().getExpense();
        // Bit 1 means the amount is missing and bit 2 means the type is missing. A travel claim
        // skips the type check. Example: a non-travel claim with neither amount nor type gives 1 |
        // 2 = 3.
        int validation = 0;
        if (expense.quantity == 0) {
            validation |= 1;
        }
        if (!expense.travel && expense.type == null) {
            validation |= 2;
        }
        // Both error marks are set on every attempt, so a field fixed since the last try loses its
        // mark.
        mAmount.setError((validation & 1) != 0);
        mType.setError((validation & 2) != 0);

        if (validation != 0) {
            // Nothing is sent while any bit is set; the host only receives the bitmask to explain
            // the problem.
            getContract().showValidationError(validation);
        } else {
            getContract().onSendExpense();
        }
    }

    /**
     * Empty before and on-change callbacks, so the anonymous watchers above only implement
     * afterTextChanged.
     */
    private abstract static class AfterTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
