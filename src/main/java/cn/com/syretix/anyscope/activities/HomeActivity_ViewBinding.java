/*
 * Connects a HomeActivity to its inflated layout. The constructor looks up five required views by
 * id and stores them in the activity's fields. It gives the four buttons debounced click listeners
 * that all forward to the activity's single onClick. It keeps its own references to those four
 * views so that unbind can later detach their listeners and null the activity's fields. The
 * lookups only succeed once the activity's content view is set.
 */
package cn.com.syretix.anyscope.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.com.syretix.anyscope.R;

/**
 * Binds HomeActivity's annotated views and its onClick method to the layout. unbind undoes every
 * binding made here.
 */
public class HomeActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind, so a null value means the bindings are already
   * cleared and a second unbind throws.
   */
  private HomeActivity target;

  /**
   * This and the next three fields hold the four clickable views only so that unbind can remove
   * their listeners.
   */
  private View playButtonView;
  private View settingButtonView;
  private View helpButtonView;
  private View go2wifiView;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target) {
    // Searches the whole window through its decor view, so setContentView must have run before
    // this, or every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    // The quoted description is what ButterKnife puts in its exception when the id is missing, so
    // a wrong layout fails here rather than later with a null field.
    target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.home_linearLayout, "field 'mLinearLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.home_play_button, "field 'mPlayButton' and method 'onClick'");
    target.mPlayButton = Utils.castView(view, R.id.home_play_button, "field 'mPlayButton'", ImageButton.class);
    playButtonView = view;
    // ButterKnife's debouncing listener drops a click that arrives while a previous one is still
    // being handled, so a double tap does not open two screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All four buttons share this one onClick, so the activity has to tell them apart by p0's
        // id.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_setting_button, "field 'mSettingButton' and method 'onClick'");
    target.mSettingButton = Utils.castView(view, R.id.home_setting_button, "field 'mSettingButton'", ImageButton.class);
    settingButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_help_button, "field 'mHelpButton' and method 'onClick'");
    target.mHelpButton = Utils.castView(view, R.id.home_help_button, "field 'mHelpButton'", ImageButton.class);
    helpButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.Go2wifi, "field 'mGo2wifi' and method 'onClick'");
    target.mGo2wifi = Utils.castView(view, R.id.Go2wifi, "field 'mGo2wifi'", Button.class);
    go2wifiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLinearLayout = null;
    target.mPlayButton = null;
    target.mSettingButton = null;
    target.mHelpButton = null;
    target.mGo2wifi = null;

    // Removing the listeners drops the anonymous classes' hold on the captured target, so the
    // views no longer keep the activity reachable.
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    settingButtonView.setOnClickListener(null);
    settingButtonView = null;
    helpButtonView.setOnClickListener(null);
    helpButtonView = null;
    go2wifiView.setOnClickListener(null);
    go2wifiView = null;
  }
}
