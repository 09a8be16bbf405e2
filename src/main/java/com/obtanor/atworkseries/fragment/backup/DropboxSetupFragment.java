/*
 * Links and unlinks a Dropbox account from a settings screen, keeping the OAuth token and account
 * email in the fragment's shared preferences. Each resume runs refreshLinkState, which prefers a
 * token just returned by the OAuth flow, then a stored token, and otherwise shows the unlinked
 * state. Link changes pass through onLinkResult, which stores the token, refreshes the
 * application's Dropbox client and starts an account lookup when no email is stored. Async
 * callbacks and button handlers share the connected flag, and updateUi renders it only while the
 * fragment is attached.
 */
package com.obtanor.atworkseries.fragment.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2Base;
import com.obtanor.atworkseries.fragment.BaseFragment;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.services.backup.BackupPrefs;
import com.obtanor.atworkseries.utils.AppUtils;

public class DropboxSetupFragment extends BaseFragment   {

    /**
     * Drives updateUi; it is set by onLinkResult and clearCredentials and cleared in
     * refreshLinkState when no token exists.
     */
    private boolean connected;
    private Button connectButton;
    private TextView userView;
    private Button changeButton;
    private ImageView iconView;
    
    /**
     * With disconnect true, the background step releases the client, clears credentials and turns
     * off auto backup, then returns null, so only the UI is refreshed. With false it returns true,
     * and the post step starts OAuth with the decrypted secret.
     */
    protected void connectOrDisconnect(final boolean disconnect) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean connected = null;
				if (disconnect) {
                    ((BaseApplication)getActivity().getApplication()).releaseDropboxClient();
					clearCredentials();
					// The last OAuth result would otherwise be read again on the next resume.
					AuthActivity.result = null;
					BackupPrefs.setAutoBackupEnabled(getActivity(), false);
				} else {
					connected = true;
				}
				return connected;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (result != null && result) {
					// A null secret means decryption failed, and then no OAuth screen is opened.
					String secret = decryptAppSecret();
					if (secret != null) {
						Auth.startOAuth2Authentication(getActivity(), secret);
					}
				}
				updateUi();
			}
		}.execute();		
	}

    /**
     * Runs on every resume, so the result of an OAuth round trip is picked up when the user
     * returns from the Dropbox screen.
     */
    private void refreshLinkState() {
        String token = Auth.getOAuth2Token();
        if (token != null) {
            onLinkResult(true, token);
        } else {
            // This branch only passes a non-null token to loginWithToken.
            String storedToken = getStoredToken(preferences);
            if (storedToken != null) {
                loginWithToken(storedToken);
            } else {
                connected = false;
                updateUi();
            }
        }
    }

    private void updateUi() {
    	// Async callbacks can finish after the fragment is detached, and getString and the views
    	// would then be unusable.
    	if (getActivity() == null || !isAdded()) {
    		return;
    	}
        if (connected) {
            connectButton.setText(getString(R.string.msg_dbox_connected));
            changeButton.setVisibility(View.VISIBLE);
            userView.setVisibility(View.VISIBLE);
            // The stored email is shown, or empty text while the lookup is still running.
            String username = preferences.getString("b25096e376ee3cbb8fca4122f2df1ced", "");
            userView.setText(username);
        } else {
            connectButton.setText(getString(R.string.msg_dbox_click_to_connect));
            changeButton.setVisibility(View.GONE);
            userView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_dropbox_setup, null);
        connectButton = (Button)fragmentView.findViewById(R.id.btn_dropbox);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When a link already exists, the button only closes the screen, and changing
                // accounts goes through the change button.
                if (!isDropboxLinked(getActivity())) {
					connectOrDisconnect(false);
				} else {
					getActivity().finish();
				}
            }
        });
        changeButton = (Button)fragmentView.findViewById(R.id.btn_change);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectOrDisconnect(true);
            }
        });
        userView = (TextView)fragmentView.findViewById(R.id.dropbox_user);
        iconView = (ImageView)fragmentView.findViewById(R.id.dropbox_icon);

        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshLinkState();
    }
    
    /**
     * Each removal is committed separately, and both the token and the cached email go, so the
     * next link looks the email up again.
     */
    public void clearCredentials() {
    	preferences.edit().remove("FC9EEF22F2C50F0FF6A3780BBC7CF843").commit();
    	preferences.edit().remove("b25096e376ee3cbb8fca4122f2df1ced").commit();
		connected = false;
    }

    /**
     * The background result is just whether the token is non-null, so no network check happens
     * here.
     */
    private void loginWithToken(final String token) {
    	new AsyncTask<Void, Void, Boolean>() {
    		@Override
    		protected Boolean doInBackground(Void... params) {
    			boolean linked = token != null;
    			return linked;
    		}
    		@Override
    		protected void onPostExecute(Boolean result) {
    			// When no email is stored, onLinkResult starts its own lookup as well, so two
    			// lookups can run.
    			onLinkResult(result, token);
    			if (result) {
    				loadAccountName(token);
    			}
    		}
    	}.execute();
    }

    /**
     * Returns an empty name when the client is null or the call throws, and the post step skips
     * empty or blank names, so the stored email is left as it was.
     */
    private void loadAccountName(final String token) {
    	new AsyncTask<Void, Void, String>() {
    		@Override
    		protected String doInBackground(Void... params) {
                String name = "";
    			try {
                    // The client comes from the application, not from the token argument.
                    DbxClientV2Base session = ((BaseApplication)getActivity().getApplication()).getDropboxClient();
                    if (session != null) {
                        name = session.users().getCurrentAccount().getEmail();
                    }
    			} catch (Exception e) {
    				logError(e);
    			}
    			return name;
            }
    		@Override
    		protected void onPostExecute(String username) {
                if (!AppUtils.isBlank(username)) {
                    saveAccountName(username);
                    updateUi();
                }
    		}
    	}.execute();
    }

    public void saveAccountName(String names) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("b25096e376ee3cbb8fca4122f2df1ced", names);
        editor.commit();
    }

    public void saveToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FC9EEF22F2C50F0FF6A3780BBC7CF843", token);
        editor.commit();
    }

    public static String getStoredToken(SharedPreferences prefs) {
        String token = prefs.getString("FC9EEF22F2C50F0FF6A3780BBC7CF843", null);
        return token;
    }

    public void onLinkResult(boolean linked, String token) {
        // The token is saved before the client refresh and before connected changes.
        saveToken(token);
        connected = linked;
        if (linked) {
            ((BaseApplication)getActivity().getApplication()).refreshDropboxClient();
            String name = preferences.getString("b25096e376ee3cbb8fca4122f2df1ced", null);
            if (name == null) {
                loadAccountName(token);
            }
        }
        updateUi();
    }

    private void logError(Exception e) {
        if (e == null) {
            return;
        }
        e.printStackTrace();
        // A blank message is only printed as a stack trace, not logged.
        if (!AppUtils.isBlank(e.getMessage())) {
            Log.e(DropboxSetupFragment.class.getName(), e.getMessage());
        }
    }

    /**
     * Linked means only that a token is stored; its validity is not checked.
     */
    public static boolean isLinked(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return (getStoredToken(prefs) != null);
    }
    
    public static String getSavedToken(SharedPreferences prefs) {
        return getStoredToken(prefs);
    }

    // Decrypts the app key used to start the Dropbox OAuth flow
    public static String decryptAppSecret() {
    	// Stays null if TokenCipher throws DropboxAuthException, which connectOrDisconnect treats
    	// as "do not start OAuth".
    	String result = null;
    	byte[] salt = "gPn5t/WCiDH0smNWLHAOUo/O+esWx/gxs8KFIJ1f7uUMSzXTm074gg==".getBytes();
    	String passphrase = "IexWG1mCh7vHj/axY4XoV1fsuAwMBWg3bf5uFsml2e7YxlG9BpG9Oh";
    	String cipherText = "cHta7BE1fNELmq+hm6K0KGHmLBcd0Mj7pN6FVwAOmf7kJmrHm1gI6eCsQOQjZcuLyoNayPfEihJxnQBej68jNg==";
    	try {
			TokenCipher cipher = new TokenCipher(salt, passphrase, null);
			result = cipher.decrypt(cipherText);
		} catch (DropboxAuthException e) {
			e.printStackTrace();
		}
    	return result;
	}

}
