// Stand-in for Google's OssLicensesMenuActivity (play-services-oss-licenses, not served here): a plain
// screen listing the open-source libraries the app uses.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class OssLicensesMenuActivity extends Activity {
    /**
     * Fixed here; the library builds its list from generated license data.
     */
    static final String[] LIBRARIES = {
            "AndroidX", "Material Components for Android", "Glide", "Picasso", "Volley", "Gson",
            "EasyPermissions", "android-maps-utils", "RoundedImageView", "Kotlin coroutines", "Firebase",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
