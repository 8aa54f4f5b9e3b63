package com.cylalix.test.cubex.MotionSeatController;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ToggleButton;

import com.cylalix.library.cpp.cubex.MotionSeatContoller.GlobalUse;

/**
 * The launcher: shows TestActivityFragment and hands each control of its screen to the fragment's
 * handler of the same name.
 */
public final class TestActivity extends AppCompatActivity {

    private TestActivityFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUse.instance().setGlobalContext(getApplicationContext());

        fragment = (TestActivityFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new TestActivityFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * ClassicSelectDeviceDialog starts the Bluetooth settings from this activity; the fragment's
     * own requests reach it through the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BluetoothRequestResult.BluetoothSetting.value()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClassicSeatConnect(View view) {
        fragment.onClassicSeatConnect();
    }

    public void onBleSeatConnect(View view) {
        fragment.onBleSeatConnect();
    }

    public void onProcess(View view) {
        fragment.onProcess(((ToggleButton) view).isChecked());
    }

    public void onRecord(View view) {
        fragment.onRecord(((ToggleButton) view).isChecked());
    }

    public void onRoll(View view) {
        fragment.onRoll(((ToggleButton) view).isChecked());
    }
}
