/*
 * A debug screen whose single toggle reads and writes the recorder-debug flag through
 * FuseApplication settings.
 */
package com.evvalor.apps.fuse;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

public class DebugSettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener
{
	public static class Features
	{
		public static final String SHOW_RECORDER_DEBUG = "SHOW_RECORDER_DEBUG_INFO";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Fuse Debug Features");
		setContentView(R.layout.debug_settings);
		ToggleButton showRecorderDebugSetting = (ToggleButton) findViewById(R.id.showRecorderDebug);
		showRecorderDebugSetting.setOnCheckedChangeListener(this);
		// The listener is attached before setChecked, so restoring the stored state calls
		// onCheckedChanged, which writes the same value back.
		showRecorderDebugSetting.setChecked(FuseApplication.getSetting(this, Features.SHOW_RECORDER_DEBUG));
	}
	
	@Override
	public void onCheckedChanged(CompoundButton theButton, boolean isChecked)
	{
		// Acts only on the recorder-debug toggle; changes from any other button are ignored.
		if (theButton.getId() == R.id.showRecorderDebug)
		{
			FuseApplication.setSetting(this, Features.SHOW_RECORDER_DEBUG, isChecked);
		}
	}
}
