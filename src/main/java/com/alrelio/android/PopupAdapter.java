/*
 * Builds a custom map-marker info window by parsing the marker title, which packs its fields
 * between delimiters. Time comes before '$', latitude runs up to ':', longitude up to '#', CID up
 * to '@', and LAC is the rest. Latitude and longitude rows are always added, while the time, CID
 * and LAC rows appear only when their text is non-empty. All rows go into a half-transparent black
 * rounded popup inflated from the popup layout.
 */
package com.alrelio.android;

import android.app.ActionBar.LayoutParams;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class PopupAdapter implements GoogleMap.InfoWindowAdapter {
	/**
	 * The inflater supplies both the popup layout and the context for every row and TextView
	 * created in displayTable.
	 */
	LayoutInflater inflater=null;
	PopupAdapter(LayoutInflater inflater) {
	    this.inflater=inflater;
    }
	/**
	 * Because this returns a view rather than null, the map uses it as the entire window, frame
	 * included. getInfoContents, which returns null, is then not used for the contents.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		View v = displayTable(marker);
		int [] location = new int[2];
		v.getLocationOnScreen(location);
        return (v);     
	}
	@Override
	public View getInfoContents(Marker marker) {
		// Information content	
		return(null);
	}
	
	// CUSTOM LAYOUT
	private View displayTable(Marker marker) {
		View popup=inflater.inflate(R.layout.popup, null);
		// Custom Background
		GradientDrawable gradientDrawable = new GradientDrawable();
        // The background has 16px rounded corners and is black at alpha 128 of 255, so the map
        // shows through at roughly half opacity.
        gradientDrawable.setCornerRadius(16);
        //Call the setColor method to set the background color
        gradientDrawable.setColor(Color.BLACK);
        gradientDrawable.setAlpha(128);
        // Assign the object to the Views background property
        (popup).setBackgroundDrawable(gradientDrawable);
        
        TableLayout tl = (TableLayout) popup.findViewById(R.id.tableLayoutPopup);
		// row latitude
		TableRow latRow = new TableRow(inflater.getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		latRow.setLayoutParams(new LayoutParams(lp));
		TextView labelLat = new TextView(inflater.getContext());
		// parse first the time, which ends at '$'
		String latValue = "";
		// The title must contain '$', ':', '#' and '@' in that order. Time is everything before
		// the first '$', so a title starting with '$' yields an empty time and no time row.
		int findFirst = marker.getTitle().indexOf("$",0);
		String timeValue = marker.getTitle().substring(0, findFirst);
		// Time field
		if(!timeValue.equalsIgnoreCase("")) {
			TableRow timeRow = new TableRow(inflater.getContext());
			LayoutParams lpTime = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			timeRow.setLayoutParams(new LayoutParams(lpTime));
			TextView labelTime = new TextView(inflater.getContext());
			SpannableStringBuilder sb = new SpannableStringBuilder("Time :");
			sb.setSpan(new RelativeSizeSpan(1f), 0, sb.length(), 0);
			sb.setSpan(new ForegroundColorSpan(Color.CYAN), 0, sb.length(), 0);
			labelTime.setText(sb);
	    	labelTime.setPadding(5, 2, 5, 2);
			timeRow.addView(labelTime);
			
			TextView valueTime = new TextView(inflater.getContext());
			sb = new SpannableStringBuilder(timeValue);
			sb.setSpan(new ForegroundColorSpan(Color.WHITE), 0,sb.length(), 0);
			valueTime.setText(sb);
	    	valueTime.setPadding(5, 2, 5, 2);
			timeRow.addView(valueTime);
			// The time row is added to the table before the latitude row, so it appears first even
			// though latRow was created earlier.
			tl.addView(timeRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// Latitude Value
		SpannableStringBuilder sb = new SpannableStringBuilder("Lat :");
		sb.setSpan(new RelativeSizeSpan(1f), 0, sb.length(), 0);
		sb.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, sb.length(), 0);
		labelLat.setText(sb);
		labelLat.setPadding(5, 2, 5, 2);
		latRow.addView(labelLat);
		// Value
		TextView valueLat = new TextView(inflater.getContext());
		// parse the latitude, which ends at ':'
		int lastIndex = marker.getTitle().indexOf(":",findFirst);
		// The search for ':' starts at the '$' position, so a colon inside the time does not cut
		// latitude short. For "10:05$51.5:-0.1#1234@56", '$' is at 5, ':' is at 10 and latitude is
		// "51.5". Both branches start right after '$', because when findFirst is 0, findFirst+1
		// equals 1.
		if(findFirst != 0){
	    	latValue = marker.getTitle().substring(findFirst+1,lastIndex);
		} else {
			latValue = marker.getTitle().substring(1,lastIndex);
		}
		sb = new SpannableStringBuilder(latValue);
		sb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, sb.length(), 0);
		valueLat.setText(sb); 
		valueLat.setPadding(5, 2, 5, 2);   
		latRow.addView(valueLat);
	    tl.addView(latRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// row longitude
		TableRow longRow = new TableRow(inflater.getContext());
		LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		longRow.setLayoutParams(new LayoutParams(lp2));
		TextView labelLong = new TextView(inflater.getContext());
		// Label Value 
		sb = new SpannableStringBuilder("Long :");
		sb.setSpan(new RelativeSizeSpan(1f), 0, sb.length(), 0);
		sb.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, sb.length(), 0);
		labelLong.setText(sb);   
		labelLong.setPadding(5, 2, 5, 2);
		longRow.addView(labelLong);
		// Value
		TextView valueLong = new TextView(inflater.getContext());
		// Longitude lies between the ':' and the next '#'; in the example it runs from 11 to 15
		// and gives "-0.1".
		int lastIndexLong = marker.getTitle().indexOf("#",lastIndex);
		String longValue = marker.getTitle().substring(lastIndex+1,lastIndexLong);
		sb = new SpannableStringBuilder(longValue);
		sb.setSpan(new ForegroundColorSpan(Color.WHITE), 0,sb.length(), 0);
		valueLong.setText(sb);
		valueLong.setPadding(5, 2, 5, 2);
		longRow.addView(valueLong);
	    tl.addView(longRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    
	    // Cid 
	    int cidIndexLong = marker.getTitle().indexOf("@",lastIndexLong);
		// CID lies between '#' and the next '@', giving "1234" in the example; an empty CID adds
		// no row.
		String cidValue = marker.getTitle().substring(lastIndexLong+1,cidIndexLong);
		if(!cidValue.equalsIgnoreCase("")) {
			TableRow cidRow = new TableRow(inflater.getContext());
			LayoutParams lpCid = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			cidRow.setLayoutParams(new LayoutParams(lpCid));
			TextView labelCID = new TextView(inflater.getContext());
			sb = new SpannableStringBuilder("CID :");
			sb.setSpan(new RelativeSizeSpan(1f), 0, sb.length(), 0);
			sb.setSpan(new ForegroundColorSpan(Color.CYAN), 0, sb.length(), 0);
			labelCID.setText(sb);
			labelCID.setPadding(5, 2, 5, 2);
			cidRow.addView(labelCID);
			
			TextView valueCID = new TextView(inflater.getContext());
			sb = new SpannableStringBuilder(cidValue);
			sb.setSpan(new ForegroundColorSpan(Color.WHITE), 0,sb.length(), 0);
			valueCID.setText(sb);
			valueCID.setPadding(5, 2, 5, 2);
			cidRow.addView(valueCID);
			tl.addView(cidRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	    // LAC
		String lacValue = marker.getTitle().substring(cidIndexLong+1,marker.getTitle().length());
		// LAC is everything after '@' to the end of the title, giving "56" in the example; the
		// value is computed again identically below.
		if(!lacValue.equalsIgnoreCase("")) {
			TableRow lacRow = new TableRow(inflater.getContext());
			LayoutParams lpLac = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lacRow.setLayoutParams(new LayoutParams(lpLac));
			TextView labelLAC = new TextView(inflater.getContext());
			sb = new SpannableStringBuilder("LAC :");
			sb.setSpan(new RelativeSizeSpan(1f), 0, sb.length(), 0);
			sb.setSpan(new ForegroundColorSpan(Color.CYAN), 0, sb.length(), 0);
			labelLAC.setText(sb);
			labelLAC.setPadding(5, 2, 5, 2);
			lacRow.addView(labelLAC);
			
			TextView valueLAC = new TextView(inflater.getContext());
			lacValue = marker.getTitle().substring(cidIndexLong+1,marker.getTitle().length());
			sb = new SpannableStringBuilder(lacValue);
			sb.setSpan(new ForegroundColorSpan(Color.WHITE), 0,sb.length(), 0);
			valueLAC.setText(sb);
			valueLAC.setPadding(5, 2, 5, 2);
			lacRow.addView(valueLAC);
			tl.addView(lacRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		return popup;
	}
}
