/*
 * Intercepts links in a report WebView that use the app's scheme. Links with host standardreport
 * are reopened as a view intent. Links with host reportlinks, whose query starts with a known key,
 * go to the listener with the remaining |-separated parts as arguments. Any other URL returns
 * false, so the WebView loads it itself.
 */
package com.obtanor.atworkseries.billing.report;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtanor.atworkseries.invoice.R;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ReportLinkClient extends WebViewClient {
	
	/**
	 * Keys are checked in order by prefix, so the first key that starts the query wins.
	 */
	String[] linkKeys = {
		"SORTCOLUMN",
		"TO_RECORD",
		"TO_MONTHSALES",
		"TO_QUARTERSALES",
	};
	

	
	public interface ReportLinkListener{
		public void onReportLink(String aKey, Map<Integer,String> args);
	}
	
	private ReportLinkListener listener;
	
	/**
	 * Numbers the tokens from 0. StringTokenizer skips empty tokens, so "a||b" gives two
	 * arguments.
	 */
	private Map<Integer, String> parseArgs(StringTokenizer t){
		Map<Integer, String> args = new HashMap<Integer, String>();
		int index = 0;
		while(t.hasMoreElements()){
			String s = (String)t.nextElement();
			s = s == null ? "" : s;
			args.put(index++, s);
		}
		return args;
	}
	
	public void setListener(ReportLinkListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// The listener must also be a Context, or this cast throws.
		Context context = (Context) listener;
		
		if(url.startsWith(context.getString(R.string.app_scheme))){
			
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            
            if(host.equals("standardreport")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                return true;
            }else if(host.equals("reportlinks")){
            	
            	String q = uri.getQuery();
            	
            	for(int i = 0; i<linkKeys.length;i++){
            		String key = linkKeys[i];
            		if(q.startsWith(key)){
        				// Drops the first token, the key part. For SORTCOLUMN|tran_date|desc the
        				// listener gets key SORTCOLUMN with arguments 0 tran_date and 1 desc.
        				StringTokenizer t = new StringTokenizer(q, "|");
        				t.nextElement();
            			listener.onReportLink(key, parseArgs(t));
            			return true;
            		}
            	}
            	
            	
            }
			
		}
		
		return false;
	}

	
}
