// Stand-in for StatActivity, which Baidu's statistics SDK (mtj-sdk) does not hold: an Activity that
// hands its onResume and onPause to the SDK's real StatService.
package com.baidu.mobstat;

import android.app.Activity;

public class StatActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
