/*
 * Shows an about screen for the station held in the static MainActivity.currentStation: its name,
 * short description and a scrollable long description, plus the app's version name read from the
 * package manager. The station is not passed in the intent but read straight from that field, so
 * the screen shows whichever station MainActivity last parsed, or the placeholder station if no
 * data loaded. Two click handlers close the screen and open a fixed web page with an ACTION_VIEW
 * intent.
 */
package com.soltevex.hardataradio;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InfoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        TextView stationNameLbl = findViewById(R.id.lblStationName);
        stationNameLbl.setText(MainActivity.currentStation.name);

        TextView stationDescLbl = findViewById(R.id.lblStationDesc);
        stationDescLbl.setText(MainActivity.currentStation.desc);

        TextView stationLongDescLbl = findViewById(R.id.lblStationLongDesc);
        stationLongDescLbl.setText(MainActivity.currentStation.longDesc);
        // The movement method lets the long description scroll inside its own TextView.
        stationLongDescLbl.setMovementMethod(new ScrollingMovementMethod());

        try
        {
            // If this lookup throws NameNotFoundException, the version label keeps whatever text
            // the layout gave it.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            TextView versionLbl = findViewById(R.id.lblVersion);
            // The label gets a "v" prefix before the version name.
            versionLbl.setText("v" + version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public void btnCloseClick(View v)
    {
        finish();
    }

    public void imgSoltevexLogoClick(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/radio")));
    }
}
