package com.caldarel.library;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Help screen opened by the toolbar's help command: the short usage text of the viewer. The OEM
 * extra (-1 when absent) is kept in mOEM; every OEM gets the same text.
 */
public class HelpViewActivity extends Activity {

	protected long mOEM;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOEM = getIntent().getLongExtra("OEM", -1);

		TextView text = new TextView(this);
		text.setPadding(16, 16, 16, 16);
		text.setText(R.string.HELP_TEXT);
		setContentView(text);
	}
}
