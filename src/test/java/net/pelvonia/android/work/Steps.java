package net.pelvonia.android.work;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import gov.melvono.dx.oa.demo.R;

import org.robolectric.RuntimeEnvironment;

/** Steps the announcement, news, going-out report and payslip tests share. */
public final class Steps {
  private Steps() {}

  /** Opens the screen's top right menu and clicks the entry. */
  public static void menu(Activity a, int entry) {
    a.findViewById(R.id.right_btn).performClick();
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
  }
}
