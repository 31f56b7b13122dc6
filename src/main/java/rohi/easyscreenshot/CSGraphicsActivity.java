/*
 * An activity whose onCreate and setContentView only pass through to AppCompatActivity, so it adds
 * no behavior beyond the base class.
 */
package rohi.easyscreenshot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

class CSGraphicsActivity extends AppCompatActivity {

    private static final boolean TEST_PICTURE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }
}
