// Plain stand-in for Google Play services (not Google's code); it draws nothing.
// A support Fragment with an empty FrameLayout as its view, so a <fragment> tag naming it
// inflates; getMap() always returns this fragment's one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Never null here; in Play services, getMap gives null until the fragment's view and map are
     * ready.
     */
    public final GoogleMap getMap() { return map; }
}
