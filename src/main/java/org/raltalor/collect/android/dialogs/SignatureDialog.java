/*
 * Shows a drawing surface in a dialog where the user signs, and can save the drawing as a JPEG
 * file. The strokes are stored under "curPath" in onSaveInstanceState and read back in onCreate.
 * onCreateDialog passes them to a new SignatureDrawView. Button handlers are attached in onShow:
 * Done saves and closes, Reset clears the drawing while the dialog stays open, and Cancel closes.
 * A successful save hands the bitmap and the file to the SetImageListener.
 */
package org.raltalor.collect.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.utilities.SerializablePath;
import org.raltalor.collect.android.views.SignatureDrawView;

public class SignatureDialog extends DialogFragment implements DialogInterface.OnShowListener {


    public static final String LOG_TAG = SignatureDialog.class.getSimpleName();
    public static final String FRAGMENT_TAG = "SignatureDialogFragment";
    private static final String ARGUMENT_ID = "id";

    /**
     * Receives the saved bitmap and file. saveFile skips the call when this is null.
     */
    private SetImageListener setImageListener;
    /**
     * Set in onCreate to the file at Collect.TMPFILE_PATH. Each save overwrites that same file.
     */
    private File output = null;
    private SignatureDrawView drawView;
    /**
     * Strokes restored from saved state, or null on a fresh start, in which case the view gets
     * null.
     */
    private ArrayList<SerializablePath> pathsToAdd;
    private String mCallerId;

    public interface SetImageListener {
        void setImage(Bitmap bitmap, File image);
    }

    public SignatureDialog() {
    }

    /**
     * The caller id goes into the arguments and survives recreation. The listener is only stored
     * in a field.
     */
    public static SignatureDialog newInstance(String callerId, SetImageListener imageListener) {

        SignatureDialog signatureDialog = new SignatureDialog();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_ID, callerId);
        signatureDialog.setArguments(args);
        signatureDialog.setImageListener(imageListener);

        return signatureDialog;
    }

    /**
     * Clears both the image and the stored path arrays, then invalidates so the empty surface is
     * redrawn.
     */
    private void reset() {
        drawView.resetImage();
        drawView.resetPathArrays();
        drawView.invalidate();
    }

    /**
     * The file is written only if the view reports a signature. A missing file location is printed
     * as a stack trace, and the dialog closes in every case.
     */
    private void saveAndClose() {
        if (drawView.didUserSign()) {
            try {
                saveFile(output);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        dismiss();
    }

    public String getQuestionId() {
        return mCallerId;
    }

    private void saveFile(File f) throws FileNotFoundException {
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured view is logged
        // instead of saved.
        if (drawView != null && drawView.getWidth() != 0 && drawView.getHeight() != 0) {
            FileOutputStream stream = new FileOutputStream(f);
            // The bitmap matches the view's size in pixels, and drawing the view into it copies
            // exactly what is on screen.
            Bitmap b = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            drawView.draw(c);
            // JPEG at quality 70 is written into the open stream, and the same bitmap object is
            // then handed to the listener.
            b.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            try {
                stream.flush();
                stream.close();
            } catch (Exception e) {
                // ignore...
            }
            if (setImageListener != null) {
                setImageListener.setImage(b, f);
            }
        } else {
            Log.e(LOG_TAG, "view is null or has zero width or zero height");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mCallerId = getArguments().getString(ARGUMENT_ID);
        }

        // Reads back the strokes that onSaveInstanceState stored under "curPath".
        if (savedInstanceState != null) {
            pathsToAdd = (ArrayList<SerializablePath>) savedInstanceState
                    .getSerializable("curPath");
        }

        output = new File(Collect.TMPFILE_PATH);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        FrameLayout views = (FrameLayout) inflater
                .inflate(R.layout.signature_dialog_background, null);
        LinearLayout drawContainer = (LinearLayout) views.findViewById(R.id.signature_background_ll);

        // Normal Paint object.
        final Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // Black anti-aliased stroke with round joins and a width of 3 pixels, used for the pen.
        mPaint.setStrokeWidth(3);

        // Erase paint object
        final Paint erasePaint = new Paint();
        erasePaint.setAntiAlias(true);
        erasePaint.setDither(true);
        erasePaint.setColor(Color.BLACK);
        // FILL_AND_STROKE style, unlike the pen's STROKE. It is passed to the view as its second
        // paint.
        erasePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        erasePaint.setStrokeWidth(3);

        if (pathsToAdd != null) {
            drawView = new SignatureDrawView(getActivity(), mPaint, erasePaint, pathsToAdd);
        } else {
            drawView = new SignatureDrawView(getActivity(), mPaint, erasePaint, null);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Margins are in pixels, 3 on each side of the drawing view inside its container.
        params.setMargins(3, 3, 3, 3);
        drawView.setLayoutParams(params);
        drawContainer.addView(drawView);

        // The buttons get null listeners here, and onShow replaces them. Handlers set through the
        // builder make AlertDialog dismiss after every click, which would close the dialog on
        // Reset.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.signature_dialog))
                .setTitle(getResources().getString(R.string.signature_dialog_title))
                .setView(views)
                .setPositiveButton(R.string.done, null)
                .setNeutralButton(R.string.reset, null)
                .setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // drawView is created in onCreateDialog, which runs before state is saved.
        outState.putSerializable("curPath", drawView.getCurrentPath());
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        // Runs once the dialog is shown, when getButton returns the real buttons. Each handler
        // logs the click through the activity logger before acting.
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Collect.getInstance().getActivityLogger().logInstanceAction(getActivity(),
                        "saveAndCloseButton", "click");
                saveAndClose();
            }
        });

        Button reset = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Collect.getInstance().getActivityLogger().logInstanceAction(getActivity(),
                        "resetButton", "click");
                reset();
            }
        });

        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Collect.getInstance().getActivityLogger().logInstanceAction(getActivity(),
                        "cancelAndCloseButton", "click");
                dismiss();
            }
        });
    }



    public void setImageListener(SetImageListener listener) {
        setImageListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog().getWindow() != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            // In landscape the width equals the screen height and the height is about two thirds
            // of it. For example, 1080 px gives width 1080 and height 1080 - (int) 356.4 = 724.
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                getDialog().getWindow().setLayout(height,
                        height - (int) (height * 0.33));

            } else {
                // In portrait the width fills the screen and the height is half of it. For
                // example, 1920 px gives 1920 - 960 = 960.
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        height - (int) (height * 0.50));
            }
        }
    }

}
