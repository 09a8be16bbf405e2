/*
 * Abstract base for the app's fragments. onAttach keeps the hosting activity as a
 * FragmentNavigator; onCreate gathers shared state from the database singleton, the application
 * and default preferences (current company, two currency formats, tag mappings and a public key);
 * onActivityCreated asks the navigator to show this fragment and sets the activity title from
 * getTitleResId. Subclasses then use the helpers for toasts, alerts, amount formatting and
 * preference checks, and the home action navigates up.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;

import app.data.AccountingDatabase;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.data.JsonHolder;
import com.obtanor.atworkseries.fragment.backup.DropboxSetupFragment;
import com.obtanor.atworkseries.ui.FragmentNavigator;
import com.obtanor.atworkseries.utils.AppUtils;

import java.text.DecimalFormat;

public abstract class BaseFragment extends Fragment {

    protected AccountingDatabase dataStore;
    protected SharedPreferences preferences;
    protected String appKey;

    /**
     * Set in onAttach and used from onActivityCreated, which Android always calls later.
     */
    private FragmentNavigator host;
    protected JsonHolder settings;
	/**
	 * With the currency symbol; used by formatCurrency and formatAmount when isFormatted is true.
	 */
	protected DecimalFormat amountFormat;
	/**
	 * Same currency format without the symbol, for formatAmount when isFormatted is false.
	 */
	protected DecimalFormat plainFormat;
    protected Company company;
    
    /**
     * When isAlert is false the text goes to a long toast and the activity finishes at once if
     * asked; otherwise an alert titled from resources appears and its OK button finishes the
     * activity only when isFinishOnOk is set.
     */
    private void showMessage(String text, boolean isFinishOnOk,boolean isAlert) {
    	if (!isAlert) {
    		Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    		if (isFinishOnOk) getActivity().finish();
    		return;
    	}
    	
    	de.mrapp.android.dialog.MaterialDialog.Builder builder = new de.mrapp.android.dialog.MaterialDialog.Builder(
                getActivity());

        ((de.mrapp.android.dialog.MaterialDialog) builder.setTitle(getString(R.string.confirm_dialog_title_alert))
                .setMessage(text)
                .setPositiveButton(R.string.title_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (isFinishOnOk)
                                    getActivity().finish();
                            }
                        }).create()).show();
    }

    public void showAlert(String text) {
    	showMessage(text,false,true);
    }
    
    protected String formatCurrency(double amount) {
    	return formatAmount(amount, true);
    }
    
    protected String formatAmount(double amount, boolean isFormatted) {
    	// Needs onCreate to have run, since both formats are built there.
    	return (isFormatted?amountFormat:plainFormat).format(amount);
    }
    
    /**
     * Subclasses override this to supply their title; updateTitle passes it to setTitle.
     */
    public int getTitleResId() {
    	return R.string.blank;
    }

    /**
     * True when any of the three preference entries equals the expected key; a missing entry reads
     * as the default key and counts only if that equals the expected one.
     */
    public boolean isRestricted(Activity activity) {
        boolean is1 = preferences.getString(BaseApplication.getFirstKey(),
                BaseApplication.getDefaultKey())
                .equals(BaseApplication.getExpectedKey());
        boolean is2 = preferences.getString(BaseApplication.getSecondKey(),
                BaseApplication.getDefaultKey())
                .equals(BaseApplication.getExpectedKey());
        boolean is3 = preferences.getString(BaseApplication.getThirdKey(),
                BaseApplication.getDefaultKey())
                .equals(BaseApplication.getExpectedKey());
        return is1 || is2 || is3;
    }
    
    public boolean isDropboxLinked(Context activity) {
    	return DropboxSetupFragment.isLinked(activity);
    }

    
    public void showNotice(String text) {
    	showMessage(text,false, false);
    }

    protected void updateTitle() {
    	getActivity().setTitle(getTitleResId());
    }
    
	/**
	 * Resolves the string resource id and shows it as a short toast.
	 */
	protected void showToast(int txtDevicePickNeeded) {
		Toast.makeText(getActivity(),getString(txtDevicePickNeeded), Toast.LENGTH_SHORT).show();
	}

	protected void showToastText(String errorMessage) {
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs again after each configuration change, as the instance is retained, so the host is
		// told about the fragment every time.
		host.showFragment(this);
		updateTitle();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement FragmentNavigator, or this cast throws ClassCastException.
		host = (FragmentNavigator) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataStore = AccountingDatabase.getInstance();
		settings = ((BaseApplication) getActivity().getApplication()).getTagMappings();
		appKey = ((BaseApplication) getActivity().getApplication()).getPublicKey();
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The company is read first because both formats below are built from it.
		company = dataStore.getCurrentCompany();
		amountFormat = AppUtils.getCurrencyFormat(company, dataStore);
		plainFormat = AppUtils.getCurrencyFormatNoSymbol(company, dataStore);
		
		// A retained fragment skips onCreate on configuration changes, so these fields are set
		// once and survive rotation.
		setRetainInstance(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Goes to the parent activity declared for this one; other items fall through to the
			// superclass.
			NavUtils.navigateUpFromSameTask(getActivity());
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}


}
