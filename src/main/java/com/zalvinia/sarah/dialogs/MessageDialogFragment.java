package com.zalvinia.sarah.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.views.OnSingleClickListener;

/**
 * Dialog that allows to display some message and optionally either dismiss or agree/decline it.
 */
public class MessageDialogFragment extends SarahDialogFragment {

    /**
     * Marker for "argument not given", because Bundle.getInt needs a default and resource ids are
     * not expected to equal this value.
     */
    private static final int UNDEFINED = -1234;

    private static final String
            TITLE = "title",
            MESSAGE = "message",
            OK_BUTTON_RES_ID = "okbuttonresid",
            CANCEL_BUTTON_RES_ID = "cancelbuttonresid",
            IMAGE_RES_ID = "imageresid";

    private String title;
    private String message;
    private int okBtnResId;
    private int cancelBtnResId;
    private int imageResId;

    /**
     * The user must answer with a button; touching outside does not close the dialog.
     */
    @Override
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }

    /**
     * Creates a message dialog.
     * @param title of dialog
     * @param message inside dialog
     * @return dialog
     */
    public static MessageDialogFragment newInstanceMessage(String title, String message) {
        MessageDialogFragment f = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        f.setArguments(args);
        return f;
    }

    /**
     * Creates a dialog that offers a decision.
     * @param title of dialog
     * @param message inside dialog
     * @param okBtnResId string resource to use for positive button
     * @param cancelBtnResId string resource to use for negative button
     * @param listener listener for user interaction
     * @return dialog
     */
    public static MessageDialogFragment newInstanceQuestion(String title, String message, int okBtnResId, int cancelBtnResId, DialogInterface.OnClickListener listener) {
        MessageDialogFragment f = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(OK_BUTTON_RES_ID, okBtnResId);
        args.putInt(CANCEL_BUTTON_RES_ID, cancelBtnResId);
        f.setArguments(args);

        // The listener is kept only in this field, not in the arguments Bundle, so it is lost if
        // the system recreates the fragment; setListener can set it again.
        f.listener = listener;

        return f;
    }

    /**
     * Creates a dialog that offers a decision.
     * @param title of dialog
     * @param message inside dialog
     * @param okBtnResId string resource to use for positive button
     * @param cancelBtnResId string resource to use for negative button
     * @param listener listener for user interaction
     * @param imageResId Image for dialog
     * @return dialog
     */
    public static MessageDialogFragment newInstanceQuestion(String title, String message, int okBtnResId, int cancelBtnResId, int imageResId, DialogInterface.OnClickListener listener) {
        MessageDialogFragment f = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(OK_BUTTON_RES_ID, okBtnResId);
        args.putInt(CANCEL_BUTTON_RES_ID, cancelBtnResId);
        args.putInt(IMAGE_RES_ID, imageResId);
        f.setArguments(args);

        f.listener = listener;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate so createView sees them; a missing int argument becomes UNDEFINED.
        title = getArguments().getString(TITLE);
        message = getArguments().getString(MESSAGE);
        okBtnResId = getArguments().getInt(OK_BUTTON_RES_ID, UNDEFINED);
        cancelBtnResId = getArguments().getInt(CANCEL_BUTTON_RES_ID, UNDEFINED);
        imageResId = getArguments().getInt(IMAGE_RES_ID, UNDEFINED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    private DialogInterface.OnClickListener listener;

    /**
     * Sets the listener for button touches.
     * @param listener listener for user interaction
     */
    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both button ids are needed for the two-button layout; if either is missing, the dialog
        // shows one OK button.
        final boolean questionDialog = okBtnResId != UNDEFINED && cancelBtnResId != UNDEFINED;

        View root = inflater.inflate(R.layout.dialog_rounded, container, false);

        // Hide the unused button part
        root.findViewById(R.id.btnOk).setVisibility(questionDialog ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.two_buttons).setVisibility(questionDialog ? View.VISIBLE : View.GONE);

        // Display the title
        TextView tvTitle = root.findViewById(R.id.title);
        if (title != null) {
            tvTitle.setText(title);
        }
        // Display the text
        TextView tvMessage = root.findViewById(R.id.text);
        if (message != null) {
            tvMessage.setText(message);
        }
        else {
            tvMessage.setVisibility(View.GONE);
        }

        // Hide and show the correct button
        if (questionDialog) {
            TextView btnCancel = root.findViewById(R.id.btnCancel);
            btnCancel.setText(cancelBtnResId);
            btnCancel.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Dismiss before calling the listener; the listener gets a null dialog, so it
                    // must use only the button constant.
                    dismiss();
                    if (listener != null) {
                        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });

            TextView btnAgree = root.findViewById(R.id.btnAgree);
            btnAgree.setText(okBtnResId);
            btnAgree.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }
        else {
            TextView btnOk = root.findViewById(R.id.btnOk);
            btnOk.setText(R.string.GENERAL_BTN_OK);
            btnOk.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dismiss();
                }
            });
        }

        // Display Image if any
        ImageView iv = root.findViewById(R.id.imageView);
        // The image is shown only when an image resource id was passed, which is done only by the
        // second question factory.
        if(imageResId != UNDEFINED){
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(imageResId);
        }
        else{
            iv.setVisibility(View.GONE);
        }


        return root;
    }
}
