/*
 * Shows one customer in a tabbed pager with an info tab, an unpaid-invoices tab and an
 * open-estimates tab, and lets the user delete that customer. The customer is loaded from the
 * "cid" intent extra in isTabPagerEnabled, and onCreate, createFragment, getTabTitles and the
 * delete path all read that shared field afterwards, so they all need the load to have succeeded.
 * onCreate also records the customer in the recent-items list. Deletion goes through a
 * confirmation dialog, then removes the record and the storage directories of the customer and its
 * sub-customers.
 */
package com.obtanor.atworkseries.billing;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.dialogs.ConfirmDialogBuilder;

import com.obtanor.atworkseries.billing.dialogs.CustomerViewFragment;
import com.obtanor.atworkseries.billing.dialogs.SalesRegisterFragment;
import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.RecentItem;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.BaseTabPagerActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Tab pager screen for a single customer; the customer field is the state every tab and action
 * works from.
 */
public class CustomerViewActivity extends BaseTabPagerActivity {
	
	private Customer customer;
	private CustomerViewFragment infoFragment;
	private SalesRegisterFragment invoicesFragment;
	private SalesRegisterFragment estimatesFragment;
	boolean useSubCustomers = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Assigned before super.onCreate so the tag already holds this value while the base class
		// sets itself up.
		currentTag = "customer view";
		super.onCreate(savedInstanceState);
		
		// The only assignment shown for customer is in isTabPagerEnabled, so by this point it must
		// have run; an unknown id closes the screen before any customer field is dereferenced.
		if(customer == null){
			finish();
			return;
		}
		
		getIntent().getBooleanExtra("cv_notification", false);
		
		setActionBarTitle();
		
		this.useSubCustomers = getResources().getBoolean(R.bool.use_subcustomers);
		
		// The label stored with the recent item comes from the "lc" store preference, and the
		// string resource is used when that preference is blank.
		String customerLabel = store.getPref("lc");
		if(!AppUtils.isNotBlank(customerLabel)){
			customerLabel = getString(R.string.data_label_customer);
		}
		
		// The recent entry is keyed by the customer id as a string, e.g. id 42 gives "42", with
		// type "customer" and the current time.
		RecentItem item = new RecentItem(customer.getId()+"", "customer", customer.getName(), customerLabel, new Date());
		RecentItem.add(prefs, item, store.getId());
		
		
	}
	
	/**
	 * Builds the fragment for a tab index: 0 is customer info, 1 is unpaid invoices, 2 is open
	 * estimates, and any other index gets null.
	 */
	@Override
	protected Fragment createFragment(int position) {
		
		if(position == 0){
			infoFragment = new CustomerViewFragment();
			infoFragment.setArguments(bundleFromIntent(getIntent()));
			return infoFragment;
		}
		if(position == 1){
			invoicesFragment = new SalesRegisterFragment();
			Bundle bn = BaseActivity.bundleFromIntent(getIntent());
			// Starts from the store's unpaid-invoice filter and narrows it to this customer over
			// all dates; the filter reaches the fragment as JSON under "reportfilter".
			ReportFilter f = ReportFilter.createUnpaidInvoiceFilter(store.getId());
			f.setStatusSelected(7, true);
			f.setCustomerSelected(customer.getId(), true);
			f.setDateFilterText(DateRange.all);
			bn.putString("reportfilter", f.toJson());
			// The customer is fixed for this screen, so the register hides its own title, customer
			// and type controls.
			bn.putBoolean("show_title", false);
			bn.putBoolean("show_customer", false);
			bn.putBoolean("show_types", false);
			invoicesFragment.setArguments(bn);
			return invoicesFragment;
		}
		if(position == 2){
			estimatesFragment = new SalesRegisterFragment();
			Bundle bn = BaseActivity.bundleFromIntent(getIntent());
			ReportFilter f = ReportFilter.createOpenEstimateFilter(store.getId());
			f.setCustomerSelected(customer.getId(), true);
			f.setDateFilterText(DateRange.all);
			bn.putString("reportfilter", f.toJson());
			bn.putBoolean("show_title", false);
			bn.putBoolean("show_customer", false);
			bn.putBoolean("show_types", false);
			estimatesFragment.setArguments(bn);
			return estimatesFragment;
		}
		
		return null;
	}
	
	
	
	/**
	 * There are always three titles, in the same order as the indexes handled by createFragment.
	 */
	@Override
	protected String[] getTabTitles() {
		List<String> titles = new ArrayList<String>();
		titles.add(getString(R.string.title_info));
		titles.add(getString(R.string.title_invoices));
		titles.add(getString(R.string.title_estimates));
		// A fourth title is added only when the customer has sub-customers and the
		// use_subcustomers resource flag is on.
		if(customer.hasSubCustomers() && useSubCustomers){
			titles.add(getString(R.string.title_sub_customers));
		}
		
		return titles.toArray(new String[titles.size()]);
		
	}
	
	@Override
	protected boolean isTabPagerEnabled(){
		// A missing "cid" extra reads as 0, and the outcome of looking up that id decides whether
		// the pager is enabled.
		long customerId = getIntent().getLongExtra("cid", 0);
		customer = SalesRegisterFragment.getCustomer(customerId);
		return customer != null;
	}
	
	protected void setActionBarTitle(){
		ActionBar actionBar = getActionBar();
		if(null != actionBar){
			actionBar.setTitle(customer.getName());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customer_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		
		if(item.getItemId() == R.id.menu_delete){
			confirmDelete();
			return true;
		}
		return false;
	}
	
	/**
	 * Picks the warning text and shows a yes dialog; only the yes button triggers deleteCustomer.
	 */
	private void confirmDelete(){
		
		String dialogMessage = "";
		
		// For a top-level customer with children, the message lists the children's names, e.g.
		// "Anna, Ben" for two sub-customers; a sub-customer, or a customer without children, gets
		// the plain message.
		if(!customer.isSubCustomer()){
			StringBuilder sb = new StringBuilder();
			ArrayList<Customer> subCustomers = SalesRegisterFragment.getSubCustomers(customer.getId());
			if(subCustomers.size() > 0){
				for(int i=0; i<subCustomers.size(); i++){
					// While the builder is still empty the next name starts it fresh, so a leading
					// empty name adds no stray comma.
					if(sb.toString().equals("")){
						sb = new StringBuilder(subCustomers.get(i).getName());
					}else{
						sb.append(", ");
						sb.append(subCustomers.get(i).getName());
					}
				}
				dialogMessage = getString(R.string.msg_confirm_delete_customer_with_child, sb.toString());

			}else{
				dialogMessage = getString(R.string.msg_confirm_delete_customer_wtih_tnx_1);
			}
		}else{
			dialogMessage = getString(R.string.msg_confirm_delete_customer_wtih_tnx_1);
		}
		
		
		ConfirmDialogBuilder.createConfirmDialog(this)
		.setMessage(dialogMessage)
		.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteCustomer();
				
			}
		})
		.create()
		.show();
	}
	
	/**
	 * Needs writable external storage because customer files live there; without it the user gets
	 * a message and nothing is removed.
	 */
	private void deleteCustomer(){
		
		if(!AppUtils.isExternalStorageAvailable()){
			showMessage(getString(R.string.msg_sdcard_is_not_writable));
			return;
		}
		
		// Read before removeCustomer runs, so the list reflects the data as it stood before the
		// deletion.
		ArrayList<Customer> subCustomers = SalesRegisterFragment.getSubCustomers(customer.getId());
		
		if(SalesRegisterFragment.removeCustomer(customer.getId())){
		
			// An IOException stops the directory loop at the failing directory and is only logged;
			// the success toast and finish still follow, because the record itself is already
			// gone.
			try {
				FileUtils.deleteDirectory(AppUtils.getCustomerDir(getApplication(), store.getId(), customer.getId()));
				for(int i=0; i<subCustomers.size(); i++){
					FileUtils.deleteDirectory(AppUtils.getCustomerDir(getApplication(), store.getId(), subCustomers.get(i).getId()));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			Toast.makeText(this, getString(R.string.msg_customer_delete_success), Toast.LENGTH_LONG).show();
			
			finish();
		}else{
			Toast.makeText(this, getString(R.string.msg_customer_delete_failed), Toast.LENGTH_LONG).show();
		}
	}

}
