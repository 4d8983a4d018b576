/*
 * Wraps AsyncTask so that, when showDialog is true, a LoadingDialog shows in onPreExecute and
 * closes in onPostExecute or onCancelled. If the user cancels the dialog, the task can be
 * cancelled too, and then the caller's listener is called.
 */
package com.zenmenix.weekly.api2;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * 自定义异步任务
 *
 */
abstract public class DialogAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
  
  /**
   * Stays null when showDialog was false, so each lifecycle hook checks it before use.
   */
  private LoadingDialog dialog;

  public DialogAsyncTask(Activity context, DialogInterface.OnCancelListener cancelListener, boolean cancelTask, boolean cancelable, boolean showDialog) {
    if (showDialog) {
      dialog = new LoadingDialog(context);
      dialog.setCancelable(cancelable);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface di) {
          if (cancelTask) {
            // cancelable is also passed as mayInterruptIfRunning, so a cancelable dialog also
            // interrupts a running doInBackground thread.
            DialogAsyncTask.this.cancel(cancelable);
          }
          if (null != cancelListener) {
            cancelListener.onCancel(di);
          }
        }
      });
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    if (dialog != null) {
      dialog.show();
    }
  }

  @Override
  protected Result doInBackground(Params... params) {
    // Subclasses override this to do the work; this default passes null to onPostExecute.
    return null;
  }

  @Override
  protected void onPostExecute(Result result) {
    super.onPostExecute(result);
    // AsyncTask skips this after a cancel; onCancelled closes the dialog then.
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
