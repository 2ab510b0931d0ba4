/*
 * Hosts the screen for editing one expense, which arrives as a parcelable intent extra and is kept
 * alongside an unchanged copy. The hosted fragments call back through their contract interfaces to
 * switch fragments, save, discard or attach a receipt. Activity results from the camera, the
 * gallery and the distance screen flow back into the expense, and a receipt thumbnail is decoded
 * and rounded into one shared drawable. Leaving with unsaved changes prompts the user to save a
 * draft, and the answer arrives later through the dialog callbacks.
 */
package nl.lorbevex.pocket.expenses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.common.ConfirmationDialogFragment;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.model.ExpenseType;
import nl.qbusict.cupboard.CupboardFactory;

public class BookExpensesActivity extends BaseActivity implements ExpensesFragment.ExpensesFragmentContract, ExpenseTypesFragment.ExpenseTypesFragmentContract, ConfirmationDialogFragment.ConfirmationDialogFragmentContract, ReceiptPreviewFragment.ReceiptPreviewFragmentContract {

    private static final String TAG = "BookExpensesActivity";

    public static final String EXTRA_EXPENSE = "expense";
    public static final String ACTION_CAPTURE_RECEIPT = "nl.lorbevex.pocket.ACTION_CAPTURE_RECEIPT";
    
    /**
     * Dialog ids passed to ConfirmationDialogFragment and echoed back to onConfirm/onCancel;
     * VALIDATION_ERROR is handled by neither, so that dialog only informs.
     */
    private static final int VALIDATION_ERROR = 0;
    /**
     * Activity request codes for startActivityForResult, matched in onActivityResult; their values
     * stay apart from the dialog ids.
     */
    private static final int TAKE_PICTURE = 1;
    private static final int REQUEST_DRAFT = 2;
    private static final int SELECT_PICTURE_SOURCE = 3;
    private static final int PICK_FROM_GALLERY = 4;
    private static final int REQUEST_DISTANCE = 5;
    
    private Expense mExpense;
    /**
     * Baseline copy compared in showExitConfirmation to decide whether anything changed.
     */
    private Expense mIntialExpense;
    /**
     * Set just before the save-draft prompt so onConfirm/onCancel know whether to go to the
     * dashboard or simply finish.
     */
    private boolean mExitToDashboard;
    /**
     * Target of the pending camera capture; saved with instance state so the result can still be
     * matched after the activity is recreated.
     */
    private Uri mPictureUri;
    /**
     * One drawable instance handed to the fragments; swapping its bitmap redraws every view
     * holding it.
     */
    private MutableBitmapDrawable mThumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment);

        mThumbnail = new MutableBitmapDrawable();

        // The launching intent must carry EXTRA_EXPENSE, since clone() is called on it directly;
        // on recreation onRestoreInstanceState, which runs after onCreate, replaces both fields.
        mExpense = getIntent().getParcelableExtra(EXTRA_EXPENSE);
        mIntialExpense = mExpense.clone();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.single_fragment, new ExpensesFragment()).commit();
        }
        
        // Only on a fresh start: a restored activity already asked for its picture.
        if (savedInstanceState == null && ACTION_CAPTURE_RECEIPT.equals(getIntent().getAction())) {
            takeOrSelectPicture();
        }
    }
    
    private void takeOrSelectPicture() {
        // Uses the camera when some activity can handle the capture action, otherwise falls back
        // to the gallery.
        if (isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            takePicture();
        } else {
            pickFromGallery();
        }
    }

    @Override
    public Expense getExpense() {
        return mExpense;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("picture", mPictureUri);
        outState.putParcelable("expense", mExpense);
        outState.putParcelable("initial", mIntialExpense);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mPictureUri = savedInstanceState.getParcelable("picture");
        mExpense = savedInstanceState.getParcelable("expense");
        mIntialExpense = savedInstanceState.getParcelable("initial");
    }

    @Override
    public void onSelectExpenseType() {
        // Hides the soft keyboard before the type list covers the form.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.single_fragment, new ExpenseTypesFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                .commit();
        // Up navigation stays off while the type list is on the back stack; onBackStackChanged
        // turns it back on once the stack is empty.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void showValidationError(int validation) {
        int message = R.string.validate_generic;

        // The second call runs last, so its result wins. Each call keeps the previous message
        // unless validation equals its flag exactly: validation 2 gives the expense-type text, 1
        // gives the amount text, and 3 or any other value keeps the generic text.
        message = getValidationMessage(2, validation,
                R.string.validate_expense_type, message);
        message = getValidationMessage(1, validation,
                mExpense.travel ? R.string.validate_amount_km : R.string.validate_amount, message);

        ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance(VALIDATION_ERROR,
                R.string.validate_error_title, message, R.string.validate_confirm, 0);
        fragment.show(getSupportFragmentManager(), null);
    }

    private int getValidationMessage(int flag, int validation, int message, int defaultMessage) {
        // Yields message only when validation == flag; any other value, including one with extra
        // bits set, returns defaultMessage.
        return ((validation & flag) != flag || validation != flag) ? defaultMessage : message;
    }

    @Override
    public void onSendExpense() {
        // When isDisabledDemoMode() is true nothing is stored or synced, but the screen still
        // closes.
        if (!isDisabledDemoMode()) {
            // Sending marks the expense with flag 2, a draft save marks it with 1; the row is
            // written through the content provider before a sync of expense data is requested.
            mExpense.syncFlags = 2;

            CupboardFactory.cupboard()
                    .withContext(this)
                    .put(PocketContentProvider.getBaseUri(Expense.class), mExpense);
            setResult(RESULT_OK);

            requestSync(false, PocketSyncHelper.Type.EXPENSE);
        }
        finish();
    }

    @Override
    public void onExpenseTypeSelected(ExpenseType item) {
        mExpense.type = item;

        // Returns to the form, which reads the new type through getExpense().
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onConfirm(int id) {
        // Confirming the save-draft prompt stores the expense, then leaves by the route chosen in
        // showDashboard or onBackPressed.
        if (id == REQUEST_DRAFT) {
            mExpense.syncFlags = 1;

            CupboardFactory.cupboard()
                    .withContext(this)
                    .put(PocketContentProvider.getBaseUri(Expense.class), mExpense);
            setResult(RESULT_OK);

            if (mExitToDashboard) {
                continueToDashboard();
            } else {
                finish();
            }
        } else if (id == SELECT_PICTURE_SOURCE) {
            // For the picture-source dialog, confirming means camera and cancelling means gallery,
            // matching the button order given in onAddReceiptPicture.
            takePicture();
        }
    }

    @Override
    public void onCancel(int id) {
        // Declining the draft leaves without writing anything.
        if (id == REQUEST_DRAFT) {
            if (mExitToDashboard) {
                continueToDashboard();
            } else {
                finish();
            }
        } else if (id == SELECT_PICTURE_SOURCE) {
            pickFromGallery();
        }
    }

    @Override
    protected void showDashboard() {
        mExitToDashboard = true;
        // The dashboard is opened at once only when no prompt was needed; otherwise
        // onConfirm/onCancel continue later.
        if (!showExitConfirmation()) {
            continueToDashboard();
        }
    }

    @Override
    public void onBackPressed() {
        // A pushed fragment such as the type list or receipt preview is popped without any prompt.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            mExitToDashboard = false;
            if (!showExitConfirmation()) {
                super.onBackPressed();
            }
        }
    }

    private boolean showExitConfirmation() {
        boolean confirmationShown = false;
        // resetEmpty runs first, so the comparison sees the expense after that call, and a prompt
        // appears only when it differs from the initial copy.
        mExpense.resetEmpty();

        if (!mExpense.equals(mIntialExpense)) {
            ConfirmationDialogFragment confirm = ConfirmationDialogFragment.newInstance(REQUEST_DRAFT, 0,
                    R.string.prompt_save_changes, R.string.save_draft, R.string.discard);
            confirm.show(getSupportFragmentManager(), null);
            confirmationShown = true;
        }
        // True means a dialog is now showing and the caller must not leave yet.
        return confirmationShown;
    }

    protected void continueToDashboard() {
        // Bypasses this class's override of showDashboard, which would prompt again.
        super.showDashboard();
    }

    @Override
    public void onAddReceiptPicture() {
        if (isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(SELECT_PICTURE_SOURCE, 0,
                    R.string.select_picture_source, R.string.camera, R.string.gallery);
            dialog.show(getSupportFragmentManager(), null);
        } else {
            pickFromGallery();
        }
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File destDir = getExternalReceiptsDir(this);
        // The file name is the millisecond time followed by the nanosecond counter, so two
        // captures in quick succession still get different names.
        File dest = new File(destDir, "" + System.currentTimeMillis() + System.nanoTime());
        // The receipts directory may not exist yet; the camera app must be able to write the file
        // there.
        dest.getParentFile().mkdirs();
        // Stored before launching because the capture result carries no URI; the picture is read
        // back from this file.
        mPictureUri = Uri.fromFile(dest);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY counts only activities that can receive an implicit intent, which is
        // how these actions are sent.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static File getExternalReceiptsDir(Context context) {
        // Lives in the app's external files area; isNewPicture relies on this path to tell capture
        // targets apart.
        return new File(context.getExternalFilesDir(null), "receipts");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The thumbnail is rebuilt on demand by getReceiptThumbnail.
        mThumbnail.setBitmap(null);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAKE_PICTURE) {
                // Clearing the action stops a later cancelled capture, started from the form, from
                // closing the screen as the launch-time capture would.
                getIntent().setAction(null);
                
                // The old receipt is dropped before the new URI replaces it, and the thumbnail is
                // rebuilt from the new one.
                mExpense.deleteReceipt(this);
                mExpense.receiptUri = mPictureUri.toString();
                mThumbnail.setBitmap(createThumbnail());
            } else if (requestCode == PICK_FROM_GALLERY) {
                mExpense.deleteReceipt(this);
                mExpense.receiptUri = data.getData().toString();
                mThumbnail.setBitmap(createThumbnail());
            } else if (requestCode == REQUEST_DISTANCE) {
                // Falls back to 0 when the distance screen returns no "distance" extra.
                mExpense.quantity = data.getFloatExtra("distance", 0);
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == TAKE_PICTURE && ACTION_CAPTURE_RECEIPT.equals(getIntent().getAction())) {
            finish();
        }
    }
    
    public static boolean isNewPicture(Context context, String receiptUri) {
        boolean isNew = false;
        if (receiptUri != null && !receiptUri.startsWith("content://")) {
            Uri uri = Uri.parse(receiptUri);
            isNew = uri.getPath().startsWith(getExternalReceiptsDir(context).getAbsolutePath());
        }
        return isNew;
    }

    @Override
    public Drawable getReceiptThumbnail() {
        Drawable drawable;
        if (mExpense.receiptUri == null) {
            drawable = null;
        } else {
            // The bitmap may be missing after onLowMemory or recreation, so it is decoded lazily
            // here.
            if (!mThumbnail.hasBitmap()) {
                mThumbnail.setBitmap(createThumbnail());
            }
            drawable = mThumbnail;
        }
        return drawable;
    }

    private Bitmap createThumbnail() {
        Bitmap bitmap;
        int pixels = getResources().getDimensionPixelSize(R.dimen.receipt_thumbnail);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the image bounds, without allocating pixels, so a sample size
        // can be chosen before the real decode.
        opts.inJustDecodeBounds = true;

        try {
            InputStream input = getContentResolver().openInputStream(Uri.parse(mExpense.receiptUri));
            BitmapFactory.decodeStream(input, null, opts);
            input.close();

            // Takes the smaller of the two ratios so neither side falls below the thumbnail size.
            // For example, a 3000x2000 image with a 100 px thumbnail gives min(30, 20) = 20, which
            // the decoder rounds down to 16; a ratio of 0 is treated as 1.
            opts.inSampleSize = Math.min((opts.outWidth / pixels), opts.outHeight / pixels);
            
            opts.inJustDecodeBounds = false;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inScaled = false;
            
            // The stream from the first pass is consumed, so the URI is opened again for the real
            // decode.
            input = getContentResolver().openInputStream(Uri.parse(mExpense.receiptUri));
            Bitmap origBitmap = BitmapFactory.decodeStream(input, null, opts);
            input.close();
            // decodeStream returns null for data it cannot decode; turning that into an
            // IOException sends it to the same logging and null result.
            if (origBitmap == null) {
                throw new IOException("Not an image: " + mExpense.receiptUri);
            }

            try {
                bitmap = createRounded(origBitmap);
            } finally {
                // Only the rounded copy is kept, so the full decode is freed even if rounding
                // fails.
                origBitmap.recycle();
            }
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "Error decoding bitmap", error);
            bitmap = null;
        } catch (IOException e) {
            Log.e(TAG, "Error loading picture bitmap", e);
            bitmap = null;
        }

        return bitmap;
    }

    private Bitmap createRounded(Bitmap bitmap) {
        int pixels = getResources().getDimensionPixelSize(R.dimen.receipt_thumbnail);
        float cornerSize = getResources().getDimension(R.dimen.receipt_corner_radius);

        Bitmap output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Both axes use the width-based factor, keeping the aspect ratio: a 400-wide source with a
        // 100 px target is scaled by 0.25, and any part beyond the square is cut off.
        matrix.postScale((float) pixels / bitmap.getWidth(), (float) pixels / bitmap.getWidth());
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setShader(shader);
        // The shader fills the rounded square with the scaled image, so the colour set above does
        // not show through.
        canvas.drawRoundRect(new RectF(0, 0, pixels, pixels), cornerSize, cornerSize, paint);

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.text_gray));
        paint.setStrokeWidth(1);
        // The second pass strokes a 1 px gray border along the same rounded outline.
        canvas.drawRoundRect(new RectF(0, 0, pixels, pixels), cornerSize, cornerSize, paint);
        return output;
    }

    @Override
    public void onRemoveReceipt() {
        // Only the receipt is removed here; the drawable keeps its old bitmap, while
        // getReceiptThumbnail returns null once receiptUri is null.
        mExpense.deleteReceipt(this);
    }

    @Override
    public void onShowReceipt() {
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.single_fragment, new ReceiptPreviewFragment())
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
            .commit();
    }

    @Override
    public void onDiscardExpense() {
        // Removes the stored row for this expense, then closes without a prompt.
        CupboardFactory.cupboard().withContext(this).delete(PocketContentProvider.getBaseUri(Expense.class), mExpense);
        finish();
    }
    
    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        
        // Once every pushed fragment is gone, the action bar is shown again with up navigation
        // enabled.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (!getSupportActionBar().isShowing()) {
                getSupportActionBar().show();
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onCalculateDistance() {
        Intent intent = new Intent(this, CalculateDistanceActivity.class);
        startActivityForResult(intent, REQUEST_DISTANCE);
    }

    @Override
    public Bitmap getReceipt(int width, int height) {
        Bitmap bitmap;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        try {
            InputStream input = getContentResolver().openInputStream(Uri.parse(mExpense.receiptUri));
            BitmapFactory.decodeStream(input, null, opts);
            input.close();

            // Same two-pass decode as createThumbnail, but sized to the requested area. The result
            // may be larger than width x height and is not rounded; callers get null on failure.
            opts.inSampleSize = Math.min((opts.outWidth / width), opts.outHeight / height);
            opts.inJustDecodeBounds = false;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inScaled = false;
            
            input = getContentResolver().openInputStream(Uri.parse(mExpense.receiptUri));
            bitmap = BitmapFactory.decodeStream(input, null, opts);
            input.close();
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "Error decoding bitmap", error);
            bitmap = null;
        } catch (IOException e) {
            Log.e(TAG, "Error loading picture bitmap", e);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Drawable whose bitmap can be replaced in place, so views holding it redraw without being
     * given a new drawable.
     */
    private static class MutableBitmapDrawable extends Drawable {
        private Bitmap mBitmap;

        public MutableBitmapDrawable() {
        }
        
        protected MutableBitmapDrawable(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        @Override
        public void draw(Canvas canvas) {
            if (mBitmap != null) {
                // Drawn at the origin without scaling, so the bitmap is expected to be at its
                // final size already.
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }
        }

        @Override
        public int getOpacity() {
            // The rounded corners are transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            // not supported
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // not supported
        }

        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            invalidateSelf();
        }
        
        public boolean hasBitmap() {
            return mBitmap != null;
        }
        
        @Override
        public ConstantState getConstantState() {
            return new ConstantState() {
                
                @Override
                public Drawable newDrawable() {
                    // The copy shares the current Bitmap reference; later setBitmap calls on the
                    // original do not reach it.
                    return new MutableBitmapDrawable(mBitmap);
                }
                
                @Override
                public int getChangingConfigurations() {
                    return 0;
                }
            };
        }

        @Override
        public int getIntrinsicHeight() {
            // Reports 0 when empty so layouts reserve no space before a thumbnail exists.
            return mBitmap == null ? 0 : mBitmap.getHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            return mBitmap == null ? 0 : mBitmap.getWidth();
        }
    }
}
