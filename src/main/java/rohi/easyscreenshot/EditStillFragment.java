/*
 * A fragment that inflates editstill_layout and keeps the root view so fgGetEditStillView can
 * return it.
 */
package rohi.easyscreenshot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EditStillFragment extends Fragment {

    private View m_editstill;

    /**
     * Returns null until onCreateView has run, since only that method sets the field.
     */
    public View fgGetEditStillView(){return m_editstill;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_editstill = inflater.inflate(R.layout.editstill_layout, container, false);
        return m_editstill;
    }
}
