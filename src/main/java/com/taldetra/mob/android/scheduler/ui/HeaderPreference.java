/*
 * Builds a non-persistent preference row whose view is a vertical stack of centered text labels: a
 * bold caption that always appears, and a second promotional label with a click handler that opens
 * an information dialog. The second label and the handler are added only if the application
 * manifest's meta-data does not set the slim-header flag to true. The flag is read through
 * MetaDataUtils.getBoolean on every onCreateView call. The dialog's neutral button launches a view
 * intent whose query carries the app's package name.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class HeaderPreference extends Preference {
	
	public HeaderPreference(Context context) {
		super(context);
		// The row only displays content, so nothing is written to shared preferences for it.
		setPersistent(false);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		// The same params object is given to both labels, so a change made here affects both of
		// them.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.weight = 1;

		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView poweredByText = new TextView(getContext());
		poweredByText.setText(this.getTitle());
		poweredByText.setTextSize(18);
		poweredByText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		poweredByText.setGravity(Gravity.CENTER_HORIZONTAL);
		poweredByText.setLayoutParams( params );
		poweredByText.setTextColor(Color.parseColor("#FABE53"));
		poweredByText.setText("Powered by TaldeTra SDK");
		layout.addView(poweredByText);
		
		// If the key is absent or the app has no meta-data, this yields false, so the full header
		// with the promotion and the click handler is the default.
		boolean showSlimHeader = MetaDataUtils.getBoolean(getContext(), "SchedulerPreferenceActivity.showSlimHeader",false);
		if (showSlimHeader==false) {
			TextView promotionText = new TextView(getContext() );
			
			promotionText.setText( this.getTitle() );
			promotionText.setTextSize(14);
			promotionText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			promotionText.setGravity(Gravity.CENTER_HORIZONTAL);
			
			promotionText.setTextColor(Color.parseColor("#53B9FA"));
			promotionText.setLayoutParams( params );
			promotionText.setText("Android Developer? Add TaldeTra SDK to your App for free. Click to learn more.");
			layout.addView( promotionText );
			
			layout.setId(999);
			
			// The click listener is set only in the full-header case, so a slim header gets no
			// click behavior from this class.
			setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Builder builder = new AlertDialog.Builder(getContext())
					.setCancelable(true)
					.setTitle("TaldeTra SDK")
					.setMessage("TaldeTra SDK for Android developers allow you to schedule a background task within minutes and gives you advanced notifications settings.\n\n" +
							"The SDK is free to use and also gives you free real-time analytics about your App.\n\n" +
							"Learn more at\n http://hub.sdk-vendor.example"
							
					)
					.setNeutralButton("go to sdk-vendor.example", new OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The app's own package name is inserted into the query string, so the
							// opened page receives the identity of the app showing the header.
							getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://hub.sdk-vendor.example/m/sdk?utm_source=app&utm_medium="+getContext().getPackageName()+"&utm_campaign=sdkconfig")));
						}
					})
					.setPositiveButton("Close", null);
					
					AlertDialog di = builder.create();
					di.show();
					
					// Returning true reports the click as handled by this listener.
					return true;
				}
			});
		}
		
		return layout;
	}
}
