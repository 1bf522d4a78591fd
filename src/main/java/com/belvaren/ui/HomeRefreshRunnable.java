/*
 * When run, dismisses the home activity's progress dialog and then opens the forms activity.
 */
package com.belvaren.ui;

class HomeRefreshRunnable implements Runnable {
    final HomeActivity homeActivity;
    HomeRefreshRunnable(HomeActivity hActivity){
        this.homeActivity = hActivity;
    }
    @Override
    public void run(){
        homeActivity.dismissProgressDialog();
        homeActivity.openFormsActivity();
    }

}
