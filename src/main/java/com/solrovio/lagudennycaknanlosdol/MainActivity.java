package com.solrovio.lagudennycaknanlosdol;

import android.app.Activity;

/** SKELETON: to be written. */
public class MainActivity extends Activity {
}
