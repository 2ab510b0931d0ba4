/*
 * Shows the user's name, employer and position with buttons for leaves, sick reporting, settings
 * and the WkPoule screen, delegating every action to the host through PersonalFragmentContract.
 * The sick button works as a toggle: both its label and the action it triggers follow the host's
 * isSick. The WkPoule button is shown only when the stored Config value is "1", in any letter
 * case.
 */
package nl.lorbevex.pocket.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import nl.lorbevex.pocket.BaseFragment;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Config;
import nl.lorbevex.pocket.model.Self;
import nl.qbusict.cupboard.CupboardFactory;

public class PersonalFragment extends
        BaseFragment<PersonalFragment.PersonalFragmentContract>
        implements View.OnClickListener {

    public interface PersonalFragmentContract {
        Self getSelf();

        void onShowLeaves();

        void onShowWkPoule();

        void onReportSick();

        boolean isSick();

        void onReportBetter();

        void onShowSettings();
    }

    private TextView mSick;
    private View mSettings;
    private View mWkPoule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.personal, container, false);

        // Profile fields are read once each time the view is created.
        Self self = getContract().getSelf();

        TextView name = (TextView) view.findViewById(R.id.fullname);
        name.setText(self.getFullname());
        TextView organisation = (TextView) view
                .findViewById(R.id.organisation);
        organisation.setText(self.employer);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(self.position);

        view.findViewById(R.id.leaves).setOnClickListener(this);
        mSick = (TextView) view.findViewById(R.id.sick);
        mSick.setOnClickListener(this);
        mSettings = view.findViewById(R.id.settings);
        mSettings.setOnClickListener(this);

        mWkPoule = (ImageButton) view.findViewById(R.id.wkbutton);
        mWkPoule.setOnClickListener(this);
        // With the literal first, a null wkpoule value gives false instead of throwing; any value
        // other than "1" hides the button.
        if ("1".equalsIgnoreCase(CupboardFactory.cupboard()
                .withContext(getActivity())
                .get(PocketContentProvider.getBaseUri(Config.class),
                        Config.class).wkpoule)) {
            mWkPoule.setVisibility(View.VISIBLE);
        } else {
            mWkPoule.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume so that coming back from the illness screen shows the current
        // state; when sick, the button offers reporting better.
        if (getContract().isSick()) {
            mSick.setText(R.string.profile_health_better);
        } else {
            mSick.setText(R.string.profile_health_sick);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.leaves:
            getContract().onShowLeaves();
            break;

        case R.id.sick:
            // Reporting better flips the label at once, since no resume follows; reporting sick
            // opens another screen, and the label updates on the next resume.
            if (getContract().isSick()) {
                getContract().onReportBetter();
                mSick.setText(R.string.profile_health_sick);
            } else {
                getContract().onReportSick();
            }
            break;

        case R.id.settings:
            getContract().onShowSettings();
            break;

        case R.id.wkbutton:
            getContract().onShowWkPoule();
            break;
        }
    }
}
