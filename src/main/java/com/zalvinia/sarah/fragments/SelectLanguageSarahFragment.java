/*
 * Lists the languages offered by the "base.language" device attribute, ticks the user's current
 * language, and sends a change to the backend when a row is tapped. A tap shows the progress box
 * and stores the message returned by Sarah.setUser. messageArrived then waits for a reply
 * correlated with that message: an update response reloads the list, a status response shows any
 * error, and both clear the pending message. loadLanguageData refills the shared items list read
 * by the adapter, on view creation, on onShow and after a successful update.
 */
package com.zalvinia.sarah.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.User;
import com.zalvinia.sarah.data.ValueLabel;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahListRadioTick;
import com.zalvinia.sarah.views.WhiteProgressBox;

import java.util.ArrayList;
import java.util.List;

public class SelectLanguageSarahFragment extends SarahFragment
{
    private static final String TAG = "SelectLanguageFragment";
    private ImageButton btnBack;
    ListView listView;
    LanguagesAdapter adapter;
    /**
     * Cleared and refilled in place by loadLanguageData, so the adapter always reads this same
     * list object.
     */
    ArrayList<Language> items = new ArrayList<Language>();
    /**
     * The outstanding language-change request, or null when none is pending; replies are matched
     * against it by correlation.
     */
    Message changeLanguageMessage;
    WhiteProgressBox progressBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_item_fragment, container, false);
        setupDemoModeIndicator(v);
        ((TextView)v.findViewById(R.id.title)).setText(R.string.LANGUAGE_TITLE);
        btnBack = v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                getSarahActivity().popFragment(SelectLanguageSarahFragment.this, true);
            }
        });

        listView = v.findViewById(R.id.listView);
        listView.setAdapter(adapter = new LanguagesAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selected(i);
            }
        });

        progressBox = v.findViewById(R.id.progress);
        loadLanguageData();
        return v;
    }

    @Override
    public void onShow()
    {
        super.onShow();
        // The adapter is null until onCreateView runs, and loadLanguageData needs it for
        // notifyDataSetChanged.
        if (adapter != null)
        {
            loadLanguageData();
        }
    }

    @Override
    public void messageArrived(Message m)
    {
        // we have to wait for update_response after calling Sarah.setUser() to write the new data
        if (changeLanguageMessage != null && m.isCorrelated(changeLanguageMessage))
        {
            if (m.isUpdateResponse())
            {
                hideWait();
                // Clearing the pending message makes later correlated replies be ignored.
                changeLanguageMessage = null;

                // Reloading after the update response reads the newly written user language, which
                // moves the tick.
                loadLanguageData();
            }
            else if (m.getType().equals("status_response"))
            {
                hideWait();
                showMessageIfError(m);

                changeLanguageMessage = null;
            }
        }
    }

    private void loadLanguageData()
    {
        // If the attribute is missing, the list stays empty but the adapter is still notified.
        items.clear();

        DeviceAttribute da = Utils.data().getDeviceAttribute("base.language");
        if (da != null)
        {
            String currentLanguageCode = Utils.data().getUser().getLanguage();
            List<ValueLabel> valueLabels = da.getValueLabels();
            for(ValueLabel vl: valueLabels)
            {
                SarahLog.d(TAG, "LANGUAGE " + vl.getLabel() + "  " + vl.getValue());
                // The current language is matched ignoring case, so a value "EN" is ticked when
                // the user's code is "en".
                items.add(new Language(vl.getLabel(), vl.getValue(), vl.getValue().compareToIgnoreCase(currentLanguageCode) == 0));
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The tick does not move here; it changes only after the update response triggers a reload.
     */
    private void selected(int index)
    {
        showWait();

        // change user data with correlation
        User user = new User();
        // Only the language is set on the new User sent to the backend.
        user.setLanguage(items.get(index).id);
        changeLanguageMessage = Sarah.getInstance().setUser(user);
    }

    /**
     * One row of the list: the label shown to the user, the language code sent to the backend, and
     * whether it is current.
     */
    class Language
    {
        String name;
        String id;
        boolean selected;

        public Language(String name, String id, boolean selected) {
            this.name = name;
            this.id = id;
            this.selected = selected;
        }
    }

    public class LanguagesAdapter extends BaseAdapter
    {
        @Override
        public boolean hasStableIds() {
            return true;
        }

        public ArrayList getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Language getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as item ids.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Language language = getItem(position);
            // Rows are reused when the list recycles them, so state and name are set on every
            // call.
            if (convertView == null) {
                convertView = new SarahListRadioTick(getContext());
            }
            SarahListRadioTick listItem = (SarahListRadioTick) convertView;
            listItem.setState(language.selected);
            listItem.setName(language.name);
            return convertView;
        }
    }

    @Override
    protected void hideWait() {
        progressBox.hide();
    }

    @Override
    protected void showWait() {
        // The progress box is shown with empty text.
        progressBox.show("");
    }


}
