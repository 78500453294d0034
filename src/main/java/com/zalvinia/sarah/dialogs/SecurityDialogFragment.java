/*
 * Shows a small prompt with a cancel button and an enter-password button, and reports the choice
 * to an optional SecurityDialogListener. Each button dismisses the dialog first and then calls the
 * listener, and does nothing more when no listener is set.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.views.OnSingleClickListener;

public class SecurityDialogFragment extends SarahDialogFragment {

    private static final int UNDEFINED = -1234;

    private SecurityDialogListener listener;

    /**
     * An empty argument bundle is attached, so getArguments is non-null for dialogs made here.
     */
    public static SecurityDialogFragment newInstance() {
        SecurityDialogFragment idf = new SecurityDialogFragment();
        Bundle args = new Bundle();
        idf.setArguments(args);
        return idf;
    }

    public SecurityDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    public void setListener(SecurityDialogListener listener) {
        this.listener = listener;
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.security_dialog_rounded, container, false);

        TextView btnCancel = root.findViewById(R.id.btnCancel);
        // The dialog is dismissed before the listener is told, so the callback runs after
        // dismissal has been requested.
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });

        TextView btnEnterPassword = root.findViewById(R.id.btnEnterPassword);
        btnEnterPassword.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onEnterPassword();
                }
            }
        });

        return root;
    }

    /**
     * Callback contract for the prompt; within this class only onCancelled and onEnterPassword are
     * ever invoked.
     */
    public interface SecurityDialogListener {
        void onCancelled();

        void onEnterPassword();

        void onScanSuccessful(Object data);
    }
}
