package net.pelvonia.android.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's spinner reports a selection with no item view; a device reports it with the item view it shows, which
 * some screens colour. Use both classes: @Config(shadows = {ItemViewSpinner.class, ItemViewSpinner.OnSpinner.class}).
 */
@Implements(AbsSpinner.class)
public class ItemViewSpinner extends ShadowAbsSpinner {
  @RealObject AbsSpinner spinner;

  @Implementation
  @Override
  protected void setSelection(int position) {
    reflector(Real.class, spinner).setSelection(position);
    SpinnerAdapter adapter = spinner.getAdapter();
    AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
    if (listener != null && adapter != null) {
      listener.onItemSelected(spinner, adapter.getView(position, null, spinner), position, adapter.getItemId(position));
    }
  }

  /** A Spinner's own shadow must be this one, for the calls above to reach it. */
  @Implements(Spinner.class)
  public static class OnSpinner extends ItemViewSpinner {}

  @ForType(AbsSpinner.class)
  interface Real {
    @Direct
    void setSelection(int position);
  }
}
