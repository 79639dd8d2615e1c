/*
 * Do-nothing IAsyncTask: doInBackground returns 200 at once, both result callbacks return false,
 * and cancelling speaks the cancel string when an application context exists.
 */
package com.elvator.support.app;

import com.elvator.common.CommonUtils;
import com.elvator.support.Fusion;
import com.elvator.support.R;

public class DefaultAsyncTask implements IAsyncTask {
  @Override
  public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
    return 200;
  }

  @Override
  public void onCanceled() {
    if(CommonUtils.appContext != null) {
      Fusion.syncForceTTS(CommonUtils.appContext.getString(R.string.cancel));
    }
  }

  @Override
  public boolean onSuccess() {
    return false;
  }

  @Override
  public boolean onFail(int statusCode) {
    return false;
  }
}
