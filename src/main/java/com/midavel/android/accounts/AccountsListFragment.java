/*
 * Base screen for an account list. It inflates a layout chosen by the subclass, finds the action
 * bar, add button, edit-mode views and list, and forwards clicks to abstract hooks.
 * setRootViewResource must be called before the view is created, because onCreateView inflates
 * that id. Tapping the edit button flips to the next view, hides the add button and enters edit
 * mode; tapping the mode text reverses this. The fragment listens for app configuration changes
 * only while it is attached.
 */
package com.midavel.android.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;

public abstract class AccountsListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AccountRemoveListener, AppConfig.ConfigurationObserver {

    protected TextView title, workModeTextView;
    protected ImageView addButton, workModeButton;
    private ViewFlipper workModeFlipper;

    private TextView txtDummy;

    /**
     * The activity this fragment is attached to; set to null when it detaches.
     */
    protected AppActivity activity;

    private ListView accountList;

    private RelativeLayout actionBar;

    /**
     * Stays zero until setRootViewResource is called. The layout must contain the add button, mode
     * button, mode text and list, because listeners are set on them without null checks.
     */
    private int rootViewResource;

    /**
     * Starts false; only toggleEditButtonChecked changes it.
     */
    protected boolean isEditButtonChecked;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an AppActivity.
        activity = (AppActivity) context;

        if(activity != null) {
            activity.getAppConfig().registerConfigurationObserver(this);
        }
    }

    @Override
    public void onAppConfigChanged() {
    }

    public abstract void onClickAddButton(View view);

    public abstract void onClickItemList(AdapterView<?> parent, View view, int position, long id);

    public abstract void setEditMode(boolean isMode);

    @Override
    public void onDetach() {
        // Mirrors the registration in onAttach, so the configuration stops calling a detached
        // fragment.
        if(activity!= null) activity.getAppConfig().unregisterConfigurationObserver(this);
        activity = null;

        // Drops the view references, so the detached fragment no longer holds its views.
        actionBar = null;
        addButton = null;
        title = null;
        workModeFlipper = null;
        workModeButton = null;
        workModeTextView = null;
        accountList = null;

        txtDummy = null;

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(rootViewResource, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        actionBar = view.findViewById(R.id.actionbar);
        addButton = view.findViewById(R.id.addButton);
        title = view.findViewById(R.id.title);
        workModeFlipper = view.findViewById(R.id.workModeFlipper);
        workModeButton = view.findViewById(R.id.workModeButton);
        workModeTextView = view.findViewById(R.id.workModeTextView);
        accountList = view.findViewById(R.id.accountList);

        txtDummy = view.findViewById(R.id.txtDummy);

        addButton.setOnClickListener(this);
        workModeButton.setOnClickListener(this);
        workModeTextView.setOnClickListener(this);
        accountList.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // toggleEditButtonChecked flips the edit flag every time it is called. The flipper only
        // advances when the flip turns the flag on, and only goes back when it turns it off.
        switch (v.getId()) {
            case R.id.addButton:
                onClickAddButton(v);
                break;
            case R.id.workModeButton:
                // Example: with the flag false, the toggle sets it true and the flipper shows the
                // edit view. With the flag already true, the toggle sets it false and nothing
                // visible changes.
                if (toggleEditButtonChecked()) {
                    getWorkModeFlipper().showNext();
                    getAddButton().setVisibility(View.INVISIBLE);
                    setEditMode(isEditButtonChecked);
                }
                break;
            case R.id.workModeTextView:
                // Example: with the flag true, the toggle sets it false, and the flipper and add
                // button return to normal mode.
                if (!toggleEditButtonChecked()) {
                    workModeFlipper.showPrevious();
                    addButton.setVisibility(View.VISIBLE);
                    setEditMode(isEditButtonChecked);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onClickItemList(parent, view, position, id);
    }

    public void setActionBarBackground(final Drawable value) {
        // Posts to the UI thread, so it can be called from any thread, but the fragment must be
        // attached because activity is null after onDetach.
        activity.runOnUiThread(() -> actionBar.setBackground(value));
    }

    /**
     * Each call toggles isEditButtonChecked and returns the new value.
     */
    public boolean toggleEditButtonChecked() {
        if (isEditButtonChecked) {
            isEditButtonChecked = false;
            return false;
        }
        isEditButtonChecked = true;
        return true;
    }

    public ImageView getAddButton() {
        return addButton;
    }

    public ViewFlipper getWorkModeFlipper() {
        return workModeFlipper;
    }

    public ImageView getWorkModeButton() {
        return workModeButton;
    }

    public TextView getWorkModeTextView() {
        return workModeTextView;
    }

    public ListView getAccountList() {
        return accountList;
    }

    public void setRootViewResource(int rootViewResource) {
        this.rootViewResource = rootViewResource;
    }

    public void showOrNotDummy(boolean show) {
        // As with setActionBarBackground, the fragment must be attached when this is called.
        activity.runOnUiThread(() -> txtDummy.setVisibility(show ? View.VISIBLE : View.GONE));
    }
}
