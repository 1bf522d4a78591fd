package com.belvaren.ui;

class OpenFormsRunnable implements Runnable {
    final HomeActivity homeActivity;
    OpenFormsRunnable(HomeActivity hActivity){
        this.homeActivity = hActivity;
    }
    /**
     * Closes the progress dialog before opening the forms screen.
     */
    @Override
    public void run(){
        homeActivity.dismissProgressDialog();
        homeActivity.openFormsActivity();
    }

}
