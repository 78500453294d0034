/*
 * Shows a full-screen list dialog whose rows are filled by a Listener. newInstance stores the
 * title and button texts as arguments, onCreate reads them, and view creation hands the list view
 * to listViewReady so that the caller can fill it. setListener must be called before the view is
 * created, because without a listener the dialog dismisses itself right after creation. The right
 * button reports accepted and closes the dialog, the left one only closes it, and
 * enableRightButton toggles the right button once the view exists.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ListDialogFragment extends SarahDialogFragment
{
    private static final String LEFT_BUTTON = "leftButton";
    private static final String RIGHT_BUTTON = "rightButton";
    private static final String TITLE = "title";

    /**
     * listViewReady receives the newly inflated list on each view creation; accepted runs when the
     * right button is pressed, before the dialog is dismissed.
     */
    public interface Listener
    {
        void listViewReady(StickyListHeadersListView listView);
        void accepted();
    }

    private StickyListHeadersListView listView;
    private SarahActivity activity;
    private String title;
    private String leftButton;
    private String rightButton;
    private Listener listener;

    /**
     * A null text keeps the layout's default title or button label, since createView only
     * overrides non-null values.
     */
    public static ListDialogFragment newInstance(String title, String leftButton, String rightButton)
    {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(LEFT_BUTTON, leftButton);
        args.putString(RIGHT_BUTTON, rightButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        title = getArguments().getString(TITLE);
        leftButton = getArguments().getString(LEFT_BUTTON);
        rightButton = getArguments().getString(RIGHT_BUTTON);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public StickyListHeadersListView getListView()
    {
        return listView;
    }

    @Override
    protected boolean shouldCancelOnTouchOutside()
    {
        return false;
    }

    @Override
    protected boolean isFullScreen()
    {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return createView(inflater, container, savedInstanceState);
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast requires the host activity to be a SarahActivity.
        activity = (SarahActivity) getActivity();

        View view = inflater.inflate(R.layout.list_dialog_fragment, container, false);

        listView = view.findViewById(R.id.listView);

        if (title != null)
        {
            ((TextView) view.findViewById(R.id.title)).setText(title);
        }
        if (leftButton != null)
        {
            ((TextView) view.findViewById(R.id.btnCancel)).setText(leftButton);
        }
        if (rightButton != null)
        {
            ((TextView) view.findViewById(R.id.btnOk)).setText(rightButton);
        }

        SarahButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                dismiss();
            }
        });
        SarahButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                if (listener != null)
                {
                    listener.accepted();
                }
                dismiss();
            }
        });

        if (listener != null)
        {
            listener.listViewReady(listView);
        }
        else
        {
            // The dismissal is posted to a Handler on the current thread so that it runs after
            // view creation has returned, not during it.
            new Handler().post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    dismiss();    
                }
            } );
        }

        return view;
    }

    /**
     * Does nothing while there is no view, for example before onCreateView or after the view is
     * destroyed.
     */
    public void enableRightButton(boolean enabled)
    {
        View view = getView();
        if (view != null)
        {
            SarahButton btnOk = view.findViewById(R.id.btnOk);
            if (btnOk != null)
            {
                btnOk.setEnabled(enabled);
            }
        }
    }
}
