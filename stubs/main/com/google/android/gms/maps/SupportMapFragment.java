// Stand-in for Google Play services maps (a renderer): a support-v4 Fragment whose view holds a child
// with id 2 (the built-in control MapMainFragment hides) and whose getMap() gives the GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        View control = new View(getActivity());
        control.setId(2);
        frame.addView(control, new FrameLayout.LayoutParams(48, 48));
        if (map == null) {
            map = new GoogleMap(getActivity().getApplicationContext(), frame);
        }
        return frame;
    }

    /** The map, or null before the fragment's view exists. */
    public GoogleMap getMap() {
        return map;
    }
}
