/*
 * Builds the text of a dialog that describes the app, as four runs of styled text. Each run gets
 * its own size and colour spans before it is appended to the first, so every run keeps its own
 * look. The result is set on one TextView.
 */
package com.alrelio.android;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Takes its whole content from onCreateView. The text is rebuilt each time the view is created,
 * and nothing is read from savedInstanceState.
 */
public class AboutDialogFragment extends DialogFragment {

	SpannableStringBuilder ssb1;
	SpannableStringBuilder ssb2;
	SpannableStringBuilder ssb3;
	SpannableStringBuilder ssb4;
	SpannableString ssb;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dialog_about, container);
		getDialog().setTitle("Location finder");
		TextView textAbout = (TextView)view.findViewById(R.id.about);
		String message = "Location Finder gives the serving and neighbouring cell LAC and CID. The app uses google api to find network based location using the serving cell CID and LAC.  The address obtained  using the network location is also displayed. ";        
		ssb1 = new SpannableStringBuilder(message);
		int start = 0;
		int end = message.length();
		// Flags of 0 and a range of 0 to length cover the whole run. Every run is drawn at 1.05
		// times the base size.
		ssb1.setSpan(new RelativeSizeSpan(1.05f), start, end, 0);
		ssb1.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);
		
		message = "Internet data connectivity is required for getting location coordinates and  its corresponding address. It is advised to change to 2G from 3G as the required LAC and CID data may not be obtained when in 3G mode. ";
		ssb2 = new SpannableStringBuilder(message);
		start = 0;
		end = message.length();
		ssb2.setSpan(new RelativeSizeSpan(1.05f), start, end, 0);	
		ssb2.setSpan(new ForegroundColorSpan(Color.RED), start, end, 0);
		// Appending a builder carries its spans along, so the black first run is followed by this
		// red warning. Each message ends in a space, so the runs read as one paragraph.
		ssb1.append(ssb2);
		
		message = "As you move the serving cell is selected by your phone based on the RSSI received of the GSM base station. The app would display the change in serving cell and associated change in coordinates and location as you move. The updation will take place as long as the phone is active and not in sleep mode. When the app is active it would  not let the phone go in sleep mode. Its not possible to monitor the cell location and change in signal strength when the phone goes in sleep mode due to hardware and software limitations.";
		ssb3 = new SpannableStringBuilder(message);
		start = 0;
		end = message.length();
		ssb3.setSpan(new RelativeSizeSpan(1.05f), start, end, 0);
		ssb3.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);
		ssb1.append(ssb3);
			
		// The leading newline puts the contact lines on their own line after the run-on paragraph.
		// They are drawn blue and italic.
		message = "\nContact\ncontact@app.example";
		ssb4 = new SpannableStringBuilder(message);
		start = 0;
		end = message.length();
		ssb4.setSpan(new RelativeSizeSpan(1.05f), start, end, 0); 
		ssb4.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, 0); 
		ssb4.setSpan(new StyleSpan(Typeface.ITALIC), start, end, 0);
		ssb1.append(ssb4);
		textAbout.setText(ssb1);
		
		return(view);
	}
}
