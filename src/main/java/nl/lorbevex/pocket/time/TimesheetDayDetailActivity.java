/*
 * Shows the timesheets of one day, whose start in milliseconds comes as EXTRA_DATE, in a
 * TimesheetDayDetailFragment. The title shows that date in long format.
 */
package nl.lorbevex.pocket.time;

import android.os.Bundle;

import java.text.DateFormat;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;

public class TimesheetDayDetailActivity extends BaseActivity {

    public static final String EXTRA_DATE = "date";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing extra, so starting without a date throws. A real value of -1 ms is
        // rejected the same way.
        long date = getIntent().getLongExtra(EXTRA_DATE, -1);
        if (date == -1) {
            throw new IllegalArgumentException();
        }

        setContentView(R.layout.single_fragment);

        // The fragment is added only on first creation; after that the fragment manager restores
        // it along with its date argument.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.single_fragment, TimesheetDayDetailFragment.newInstance(date)).commit();
        }

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        // DateFormat.format accepts the boxed long as epoch milliseconds.
        setTitle(dateFormat.format(date));
    }

}
