/*
 * Hands off to CUEActivity as soon as it starts, passing the client API key from string resources
 * as an extra. It then finishes, so Back does not return to it.
 */
package com.selrodor.lightshow;

import android.app.Activity;
import android.content.Intent;

import com.selrodor.live.CUEActivity;
import com.selrodor.oklahomastate.R;

public class SplashActivity extends Activity {

  @Override
  protected void onStart() {
    super.onStart();
    String apiKey = getString(R.string.cue_client_api_key);
    Intent intent = new Intent(this, CUEActivity.class);
    intent.putExtra(CUEActivity.EXTRA_CUE_API_KEY, apiKey);
    startActivity(intent);
    finish();
  }
}
