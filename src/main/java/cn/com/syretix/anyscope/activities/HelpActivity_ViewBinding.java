/*
 * Wires HelpActivity's annotated fields and handlers to its layout. The constructor looks up each
 * required view by id, casts it into the matching field, and attaches listeners that forward to
 * onPageScrolled and onClick. It keeps its own references to those views and to the page listener,
 * so unbind can detach exactly what was attached and then null every field. It must be built after
 * the layout is set, and unbind may run only once.
 */
package cn.com.syretix.anyscope.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.com.syretix.anyscope.R;

public class HelpActivity_ViewBinding implements Unbinder {
  private HelpActivity target;

  /**
   * Kept so unbind can remove listeners from the same views after the activity's fields are
   * cleared.
   */
  private View viewPagerView;
  private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
  private View backButtonView;
  private View prevPageButtonView;
  private View nextPageButtonView;

  @UiThread
  public HelpActivity_ViewBinding(HelpActivity target) {
    // Searches from the window's decor view, so any view in the activity's layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HelpActivity_ViewBinding(final HelpActivity target, View source) {
    this.target = target;

    View view;
    // The description string goes into the error raised when the id is missing from the layout or
    // has the wrong type.
    view = Utils.findRequiredView(source, R.id.help_viewPager, "field 'mViewPager' and method 'onPageScrolled'");
    target.mViewPager = Utils.castView(view, R.id.help_viewPager, "field 'mViewPager'", ViewPager.class);
    viewPagerView = view;
    // Only the scroll callback is forwarded; selection and scroll-state changes are ignored,
    // matching the single PAGE_SCROLLED binding.
    viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int pageNumber, float offset, int unused) {
        target.onPageScrolled(pageNumber, offset, unused);
      }

      @Override
      public void onPageScrollStateChanged(int position) {
      }

      @Override
      public void onPageSelected(int position) {
      }
    };
    ((ViewPager) view).addOnPageChangeListener(viewPagerPageChangeListener);
    view = Utils.findRequiredView(source, R.id.help_backButton, "field 'backButton' and method 'onClick'");
    target.backButton = Utils.castView(view, R.id.help_backButton, "field 'backButton'", ImageButton.class);
    backButtonView = view;
    // All three buttons share onClick, which picks the action by view id; the library listener
    // debounces rapid repeat clicks before forwarding.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.help_prev_pageButton, "field 'prevPageButton' and method 'onClick'");
    target.prevPageButton = Utils.castView(view, R.id.help_prev_pageButton, "field 'prevPageButton'", ImageButton.class);
    prevPageButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.help_next_pageButton, "field 'nextPageButton' and method 'onClick'");
    target.nextPageButton = Utils.castView(view, R.id.help_next_pageButton, "field 'nextPageButton'", ImageButton.class);
    nextPageButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.fwVerTextView = Utils.findRequiredViewAsType(source, R.id.help_fw_version_textView, "field 'fwVerTextView'", TextView.class);
    target.appVerTextView = Utils.findRequiredViewAsType(source, R.id.help_app_version_textView, "field 'appVerTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HelpActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind fail with the exception above instead of
    // touching views that were already released.
    this.target = null;

    target.mViewPager = null;
    target.backButton = null;
    target.prevPageButton = null;
    target.nextPageButton = null;
    target.fwVerTextView = null;
    target.appVerTextView = null;

    ((ViewPager) viewPagerView).removeOnPageChangeListener(viewPagerPageChangeListener);
    viewPagerPageChangeListener = null;
    viewPagerView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    prevPageButtonView.setOnClickListener(null);
    prevPageButtonView = null;
    nextPageButtonView.setOnClickListener(null);
    nextPageButtonView = null;
  }
}
