/*
 * Timer task that, when run, finishes the stored activity and every activity below it with the
 * same affinity.
 */
package app.ui;

import com.mx.mx.EuvActivity;

import java.util.TimerTask;

public final class FinishAffinityTask extends TimerTask {
  public final EuvActivity activity;

  public FinishAffinityTask(EuvActivity euvActivity) {
    activity = euvActivity;
  }

  @Override
  public final void run() {
    activity.finishAffinity();
  }
}
