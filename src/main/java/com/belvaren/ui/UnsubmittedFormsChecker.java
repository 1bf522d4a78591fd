/*
 * Scheduled task that, on each run, makes the activity resend or status-check unsubmitted forms.
 */
package com.belvaren.ui;

class UnsubmittedFormsChecker implements Runnable {

  final FormsActivity activity;

  UnsubmittedFormsChecker(FormsActivity activityIn) {
    activity = activityIn;
  }

  @Override
  public void run() {
    activity.sendUnsubmittedForms();
  }
}
