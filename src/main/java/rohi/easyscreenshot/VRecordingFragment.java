/*
 * Fragment showing the vrecording_layout resource; passing false to inflate returns the view
 * unattached, leaving the fragment manager to add it to the container itself.
 */
package rohi.easyscreenshot;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class VRecordingFragment extends Fragment{

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vrecording_layout,container,false);
    }


}
