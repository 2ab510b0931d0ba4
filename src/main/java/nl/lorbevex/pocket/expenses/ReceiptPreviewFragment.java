/*
 * Builds a black ImageView in code and fills it once, when the view is created, with a bitmap the
 * host decodes for the screen size. The action bar is hidden on every resume.
 */
package nl.lorbevex.pocket.expenses;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import nl.lorbevex.pocket.BaseFragment;

/**
 * Shows the receipt picture full screen, with the action bar hidden. The host shows the action bar
 * again once this fragment is popped.
 */
public class ReceiptPreviewFragment extends BaseFragment<ReceiptPreviewFragment.ReceiptPreviewFragmentContract> {

    public interface ReceiptPreviewFragmentContract {
        /**
         * Returns the receipt decoded to at least about width x height, or null.
         */
        public Bitmap getReceipt(int width, int height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(getActivity());
        view.setBackgroundColor(Color.BLACK);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Asks for the screen's pixel size so the host need not decode more than the screen can
        // show. A null bitmap leaves just the black background.
        view.setImageBitmap(getContract().getReceipt(metrics.widthPixels, metrics.heightPixels));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume rather than onCreateView, so the bar is hidden again when the user
        // returns to this screen.
        getSherlockActivity().getSupportActionBar().hide();
    }
}
