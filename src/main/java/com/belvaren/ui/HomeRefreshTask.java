package com.belvaren.ui;

/**
 * To be run on UI thread
 */
class HomeRefreshTask implements Runnable {

    final HomeActivity activity;


    HomeRefreshTask(HomeActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.reloadHomeData();
    }
}
