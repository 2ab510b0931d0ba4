/*
 * A dashboard tile with an icon, a label, a count badge and an optional progress bar, set up from
 * XML attributes. The label switches between its declared text appearance and an HTML style,
 * depending on whether plain or HTML text was set last. The progress bar is inflated from its stub
 * only when it is first needed.
 */
package nl.lorbevex.pocket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.lorbevex.pocket.R;

public class DashboardButton extends LinearLayout {

    private final ImageView mIcon;

    private final TextView mText;

    private final TextView mBadge;

    /**
     * Which appearance the label has now, so that the style is applied again only when switching
     * between plain and HTML text.
     */
    private boolean mHtml = false;

    private final int mTextAppearance;

    private ProgressBar mProgress;

    private final ViewStub mProgressStub;

    public DashboardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dashboard_button, this);
        setFocusable(true);
        setFocusableInTouchMode(false);

        mIcon = (ImageView) findViewById(R.id.icon);
        mText = (TextView) findViewById(R.id.text);
        mBadge = (TextView) findViewById(R.id.badge);
        mProgressStub = (ViewStub) findViewById(R.id.progress);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashboardButton);

        mText.setText(a.getString(R.styleable.DashboardButton_android_text));

        Drawable drawable = a.getDrawable(R.styleable.DashboardButton_android_icon);
        mIcon.setImageDrawable(drawable);

        // With no background attribute the id is 0, which clears the background.
        int resId = a.getResourceId(R.styleable.DashboardButton_android_background, 0);
        setBackgroundResource(resId);

        mTextAppearance = a.getResourceId(R.styleable.DashboardButton_android_textAppearance, 0);

        mText.setTextAppearance(context, mTextAppearance);
        a.recycle();

    }

    public void setText(CharSequence text) {
        if (mHtml) {
            mText.setTextAppearance(getContext(), mTextAppearance);
            mHtml = false;
        }
        mText.setText(text);
    }

    public void setHtmlText(String htmlSource) {
        if (!mHtml) {
            mText.setTextAppearance(getContext(), R.style.DashboardButtonHTMLTextAppearance);
            mHtml = true;
        }
        mText.setText(Html.fromHtml(htmlSource));
    }

    /**
     * A negative count shows the alert badge with whatever text it already had, zero hides the
     * badge, and a positive count shows the number on the inset badge.
     */
    public void setBadge(int count) {
        if (count < 0) {
            mBadge.setBackgroundResource(R.drawable.badge_alert);
            mBadge.setVisibility(View.VISIBLE);
        } else if (count == 0) {
            mBadge.setVisibility(View.GONE);
        } else {
            mBadge.setBackgroundResource(R.drawable.badge_inset);
            mBadge.setText(String.valueOf(count));
            mBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stub is inflated once, on the first call where progress differs from max: setProgress(5,
     * 5) as the first call does nothing, while setProgress(2, 5) inflates the bar and shows it.
     */
    public void setProgress(int progress, int max) {
        if(mProgress==null) {
            /*
                if first call is setProgress(x, x), don't inflate
            */
            if(max==progress){
                return;
            }
            mProgress = (ProgressBar) mProgressStub.inflate();
        }
        mProgress.setMax(max);
        mProgress.setProgress(progress);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing if the bar was never inflated.
     */
    public void hideProgress() {
        if(mProgress!=null){
            mProgress.setVisibility(View.GONE);
        }
    }


}
