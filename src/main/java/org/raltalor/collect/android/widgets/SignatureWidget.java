/*
 * Captures a signature as a JPEG file in the form instance's folder and uses that file's name as
 * the question's answer. The constructor reads any existing answer, shows the saved image scaled
 * to the screen, and builds the sign/redo and remove buttons, whose text and visibility depend on
 * whether an image is shown. Tapping the sign button or the image marks this question as waiting
 * for data in the form controller and opens a signature dialog fragment. When the dialog calls
 * back setImage, the bitmap is shown and the temporary file is renamed into the instance folder;
 * setBinaryData then registers it with the media store and records its name.
 */
package org.raltalor.collect.android.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.dialogs.SignatureDialog;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.utilities.MediaUtils;

public class SignatureWidget extends QuestionWidget implements IBinaryWidget, SignatureDialog.SetImageListener {

    /**
     * Always created, but it only gets an id and a click listener when an answer already existed
     * at construction.
     */
    private ImageView mImageView;
    private FormIndex mPromptFormIndex;
    private Button mSignButton;
    /**
     * Holds only the file name, relative to mInstanceFolder; null means no answer, and getAnswer
     * then returns null.
     */
    private String mBinaryName;

    private final static String WIDGET_NAME = "SignatureWidget";
    private static final String LOG_TAG = WIDGET_NAME;
    /**
     * Parent folder of the instance file, captured once here; deleteMedia and setUpImageView build
     * paths from it, while saveImageAnswer reads the folder again from the controller.
     */
    private String mInstanceFolder;

    private Button mRemoveResponseButton;
    private TextView mErrorTextView;

    private boolean isWidgetOpen = false;

    public SignatureWidget(final Context context, FormEntryPrompt prompt) {
        super(context, prompt);

        FormController formController = Collect.getInstance().getFormController();
        mPromptFormIndex = prompt.getIndex();
        mInstanceFolder = formController.getInstancePath().getParent();
        mErrorTextView = new TextView(context);
        mErrorTextView.setId(QuestionWidget.newUniqueId());
        mErrorTextView.setText("Selected file is not a valid image");

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // A dialog with the same fragment tag may still exist from an earlier widget instance;
        // rebinding it here lets its result reach this widget.
        keepListenerInDialog();

        // no errors to start with
        mErrorTextView.setVisibility(View.GONE);
        // The stored answer text is the image file name, not a full path.
        mBinaryName = prompt.getAnswerText();

        // Order matters: setUpSignButton reads the image view's drawable and sets the remove
        // button's visibility, so both must already exist.
        setUpImageView();
        setUpClearResponseButton(prompt);
        setUpSignButton(prompt);

        // Runs after setUpSignButton so that read-only prompts hide both buttons whatever
        // visibility that method chose.
        if (prompt.isReadOnly()) {
            mSignButton.setVisibility(View.GONE);
            mRemoveResponseButton.setVisibility(GONE);
        }

        // finish complex layout
        linearLayout.addView(mSignButton);
        linearLayout.addView(mRemoveResponseButton);
        linearLayout.addView(mErrorTextView);
        addView(mImageView);
        addView(linearLayout);
    }

    private void deleteMedia() {
        // remember the file name
        String binaryName = mBinaryName;
        // clean up variables
        mBinaryName = null;
        // delete from media provider
        int del = MediaUtils.deleteImageFileFromMediaProvider(getContext(), mInstanceFolder + File.separator + binaryName);
        Log.i(
                WIDGET_NAME,
                "Deleted " + del + " rows from media content provider"
        );
    }

    /**
     * Try and find the DF handling this question, and register
     * as the image listener.
     */
    private void keepListenerInDialog() {
        FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("SignatureDialogFragment");

        if (fragment != null && fragment instanceof SignatureDialog) {
            SignatureDialog signatureDialog = (SignatureDialog) fragment;
            // Only a dialog opened for this same question is rebound, so a dialog belonging to
            // another signature question keeps its own listener.
            if (signatureDialog.getQuestionId().equals(getPromptQuestionId())) {
                signatureDialog.setImageListener(this);
            }
        }
    }

    /**
     * Applies the common layout and text settings to a button.
     */
    private void setButtonAttribute(Button button, FormEntryPrompt prompt) {
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
        // Margins and padding are raw pixel values, while the text size uses density-independent
        // units taken from mAnswerFontsize.
        layoutParams.setMargins(7, 5, 7, 5);

        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        button.setPadding(20, 20, 20, 20);
        // Read-only prompts disable the buttons as well as hiding them in the constructor.
        button.setEnabled(!prompt.isReadOnly());
        button.setLayoutParams(layoutParams);
    }

    private void setUpClearResponseButton(FormEntryPrompt prompt) {
        mRemoveResponseButton = new Button(getContext());
        mRemoveResponseButton.setText(R.string.remove_signature);
        setButtonAttribute(mRemoveResponseButton, prompt);
        mRemoveResponseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearAnswer();
                    }
                }
        );
    }

    private void setUpImageView() {
        mImageView = new ImageView(getContext());
        // Without an existing answer, the view gets no id, listener or image, so setUpSignButton
        // finds no drawable and labels the button for a new signature.
        if (mBinaryName != null) {
            mImageView.setId(QuestionWidget.newUniqueId());

            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // The screen size bounds the scaling; note that the height is passed before the width.
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();

            File imageFile = new File(mInstanceFolder + File.separator + mBinaryName);
            if (imageFile.exists()) {
                Bitmap bitmap = FileUtils.getBitmapScaledToDisplay(imageFile, screenHeight, screenWidth);
                // A null bitmap means the file could not be decoded into an image, so the error
                // text is shown.
                if (bitmap == null) {
                    mErrorTextView.setVisibility(View.VISIBLE);
                }
                mImageView.setImageBitmap(bitmap);
            } else {
                mImageView.setImageBitmap(null);
            }
            mImageView.setPadding(10, 10, 10, 10);
            mImageView.setAdjustViewBounds(true);

            mImageView.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Collect.getInstance().getActivityLogger().logInstanceAction(this,
                                    "viewImage", "click",
                                    mPrompt.getIndex());
                            // Tapping an existing signature reopens the dialog so it can be
                            // redone.
                            showSignatureDialog();
                        }
                    }
            );
        }
    }

    /**
     * Setup a button for the start of the signature process.
     * Button displays differently for either capturing a new signature
     * or redoing / overwriting an existing capture.
     */
    private void setUpSignButton(FormEntryPrompt prompt) {
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
        layoutParams.setMargins(7, 5, 7, 5);

        mSignButton = new Button(getContext());
        mSignButton.setId(QuestionWidget.newUniqueId());
        setButtonAttribute(mSignButton, prompt);
        mSignButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Collect.getInstance().getActivityLogger().logInstanceAction(this,
                                "signButton", "click",
                                mPrompt.getIndex());
                        showSignatureDialog();
                    }
                }
        );

        // With no image drawable the button offers a first signature and the remove button stays
        // hidden; otherwise it offers a redo.
        if (mImageView.getDrawable() == null) {
            mSignButton.setText(getContext().getString(R.string.sign_button));

            mRemoveResponseButton.setVisibility(View.GONE);
        } else {
            mSignButton.setText(R.string.redo_signature);

            mRemoveResponseButton.setVisibility(View.VISIBLE);
            mRemoveResponseButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mSignButton.cancelLongPress();
        if (mImageView != null) {
            mImageView.cancelLongPress();
        }
    }

    /**
     * Notes that dialog is closing and no longer needs a callback.
     */
    @Override
    public void cancelWaitingForBinaryData() {
        // Clearing the waiting index makes isWaitingForBinaryData return false for every question.
        Collect.getInstance().getFormController().setIndexWaitingForData(null);
    }

    /**
     * Removes all selected binary content.
     */
    @Override
    public void clearAnswer() {
        // deleteMedia nulls mBinaryName, so the answer becomes empty; the image view stays hidden
        // until setImage makes it visible again.
        deleteMedia();
        mImageView.setImageBitmap(null);
        mImageView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.GONE);
        mSignButton.setText(getContext().getString(R.string.sign_button));
        mRemoveResponseButton.setVisibility(View.GONE);
    }

    /**
     * Captures answer value from this widget.
     */
    @Override
    public IAnswerData getAnswer() {
        if (mBinaryName != null) {
            return new StringData(mBinaryName);
        } else {
            return null;
        }
    }

    /**
     * @return true if the form is waiting for binary data for this widget's question.
     */
    @Override
    public boolean isWaitingForBinaryData() {
        // Compares this prompt's index with the controller's waiting index; a null waiting index
        // gives false.
        return mPrompt.getIndex().equals(Collect.getInstance().getFormController().getIndexWaitingForData());
    }

    /**
     * Saves the current image to storage.
     */
    public void saveImageAnswer() {
        FormController formController = Collect.getInstance().getFormController();
        File file = new File(Collect.TMPFILE_PATH);
        // The new name is the current time in milliseconds, e.g. 1234567890123.jpg.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String savePointPath = formController.getInstancePath().getParent() + File.separator + timeStamp + ".jpg";
        File save = new File(savePointPath);
        // If the rename fails the target does not exist, so setBinaryData logs the missing file
        // and leaves no name recorded.
        boolean success = file.renameTo(save);
        if (!success) {
            Log.e(WIDGET_NAME, "Failed to rename " + file.getAbsolutePath());
        } else {
            Log.i(WIDGET_NAME, "renamed " + file.getAbsolutePath() + " to " + save.getAbsolutePath());
        }
        setBinaryData(save);
    }

    /**
     * Registers the image with the media provider and stores its name as the answer.
     *
     * @param binaryData data to save.
     */
    @Override
    public void setBinaryData(Object binaryData) {
        // The previous image's provider entry is removed before it is replaced; this also nulls
        // mBinaryName.
        if (mBinaryName != null) {
            deleteMedia();
        }
        // get the file path
        String binaryPath = ((File) binaryData).getAbsolutePath();

        File saveFile = new File(binaryPath);
        if (saveFile.exists()) {
            // Add the file to the content provider
            ContentValues values = new ContentValues(6);
            values.put(MediaStore.Images.Media.TITLE, saveFile.getName());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, saveFile.getName());
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATA, saveFile.getAbsolutePath());
            Uri imageURI = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Log.i(WIDGET_NAME, "Inserting image returned uri = " + imageURI.toString());

            // Only the bare name is kept as the answer; readers join it with the instance folder.
            mBinaryName = saveFile.getName();
            Log.i(WIDGET_NAME, "Setting current answer to " + saveFile.getName());
        } else {
            Log.e(WIDGET_NAME, "NO IMAGE EXISTS at: " + saveFile.getAbsolutePath());
        }
        // Runs on both branches, so the question stops waiting for data even when no image was
        // found.
        Collect.getInstance().getFormController().setIndexWaitingForData(null);
    }

    /**
     * Called from SignatureDialog when a signature is available.
     * Shows the signature and saves it as the answer.
     */
    @Override
    public void setImage(Bitmap bitmap, File file) {
        // A null bitmap, or an image view that was never built, is ignored entirely and nothing is
        // saved.
        if (mImageView != null && bitmap != null) {
            mImageView.setImageBitmap(bitmap);
            mImageView.setVisibility(View.VISIBLE);

            mRemoveResponseButton.setVisibility(View.VISIBLE);
            mSignButton.setText(R.string.redo_signature);

            // Saving comes after the view update; it moves the temporary file into place and
            // records the answer.
            saveImageAnswer();
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Long clicks are forwarded to the child views because they receive the touches instead of
        // this widget.
        mSignButton.setOnLongClickListener(l);
        if (mImageView != null) {
            mImageView.setOnLongClickListener(l);
        }
    }

    /**
     * Display area and errors for a signature capture.
     */
    public void showSignatureDialog() {
        // clear error texts
        mErrorTextView.setVisibility(View.GONE);

        // prepare for processing
        Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());
        // The waiting index set just above keeps isWaitingForBinaryData true while the dialog is
        // open.
        FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment previousFragment = fragmentManager.findFragmentByTag("SignatureDialogFragment");

        // Any dialog already under the shared tag is removed in the same transaction, so at most
        // one is shown.
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }

        // Failing to hide the keyboard is only logged and does not stop the dialog from opening.
        try {
            // hide keyboard
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getRootView().getWindowToken(), 0);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Unable to hide the soft keyboard from the activity.", e);
        }

        // The dialog receives the question id, which keepListenerInDialog later matches, and this
        // widget as its image listener.
        SignatureDialog signatureDialog = SignatureDialog.newInstance(getPromptQuestionId(), this);
        signatureDialog.show(fragmentTransaction, "SignatureDialogFragment");
    }

    @Override
    public void unsetListeners() {
        super.unsetListeners();
        // Clears the long-click listeners set by setOnLongClickListener on the child views.
        mSignButton.setOnLongClickListener(null);
        if (mImageView != null) {
            mImageView.setOnLongClickListener(null);
        }
    }

    /**
     * Left empty because there is no text field to focus or keyboard to show.
     */
    @Override
    public void setFocus(Context context) {
        // Override for binary data
    }

}
