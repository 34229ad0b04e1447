/*
 * Handles an incoming URL by always opening the gallery and then, when the URL host is "server",
 * opening AddServerActivity. It passes the URL's endpoint query value under EXTRA_SERVER. The
 * activity shows no UI of its own and finishes right away.
 */
package com.evvalor.apps.fuse;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public class UrlActionRoutingActivity extends AppCompatActivity {

    /**
     * The extra key includes the trailing "=", so readers must use this constant rather than a
     * bare "server".
     */
    public static final String EXTRA_SERVER = "server=";
    private static final String SERVER_HOST = "server";
    private static final String ENDPOINT_QUERY = "endpoint";
    private static final String TAG = "URL Routing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent galleryIntent = new Intent(this, GalleryActivity.class);
        // NEW_TASK lets the gallery outlive this activity, which finishes at once.
        galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(galleryIntent);
        Uri intentUrl = getIntent().getData();

        if(intentUrl != null && SERVER_HOST.equals(intentUrl.getHost())) {
            Intent addServerIntent = new Intent(this, AddServerActivity.class);
            addServerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Null when the URL has no endpoint parameter; the extra is still put.
            String desiredEndPoint = intentUrl.getQueryParameter(ENDPOINT_QUERY);
            addServerIntent.putExtra(EXTRA_SERVER, desiredEndPoint);
            startActivity(addServerIntent);
        }

        finish();
    }
}
