/*
 * Pushes one progress value into DownloadMapFragment's progress bar and percentage label; since it
 * touches views directly, it has to run on the UI thread, for example through post.
 */
package com.belvaren.ui.fragment;

import java.util.Locale;

//------------------------------------------------------------------------------
/**
 * Updates the progress bar and its percentage text.
 */
class ProgressUpdater implements Runnable
{

//------------------------------------------------------------------------------
//      ATTRIBUTES
//------------------------------------------------------------------------------

final DownloadMapFragment parent;

  /**
   * The progress value to display.
   */

final int mProgress;

//------------------------------------------------------------------------------
//      METHOD: ProgressUpdater
//------------------------------------------------------------------------------

ProgressUpdater (DownloadMapFragment parent, int progress)
{
  this.parent = parent;
  mProgress = progress;
}

//------------------------------------------------------------------------------
//      METHOD: run
//------------------------------------------------------------------------------

@Override
public void run ()
{
    parent.progressBar.setProgress(mProgress);
    // Locale.ENGLISH keeps ASCII digits whatever the device locale, and %% prints a literal
    // percent sign, so 42 becomes "42%"; the value is not clamped here.
    parent.progressStatus.setText(String.format(Locale.ENGLISH,"%d%%",mProgress));
}

}
