package com.dorlavik.dorlavik;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The zxing scanner screen, held in portrait by its manifest entry. */
public class CaptureActivityPortrait extends CaptureActivity {
}
