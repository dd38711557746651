/*
 * Binds SettingActivity's views and strings. The one-argument constructor uses the window's decor
 * view as the root. The two-argument constructor looks up three views by id and loads four header
 * and title strings from the root's resources. unbind clears only the view fields and the stored
 * target, so a second call throws.
 */
package cn.com.syretix.anyscope.activities;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.com.syretix.anyscope.R;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    // Call after the content view is set, or the required lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target, View source) {
    this.target = target;

    // A missing id or a wrong view type throws, and the quoted field name goes into the error
    // message.
    target.mVersionTextView = Utils.findRequiredViewAsType(source, R.id.setting_version_textView, "field 'mVersionTextView'", TextView.class);
    target.backButton = Utils.findRequiredViewAsType(source, R.id.setting_backButton, "field 'backButton'", ImageButton.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.setting_listView, "field 'mListView'", ListView.class);

    // Strings come from the root view's context, so they follow that context's locale and
    // configuration.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.header3 = res.getString(R.string.setting_third_header_title);
    target.header4 = res.getString(R.string.setting_fourth_header_title);
    target.title3_1 = res.getString(R.string.setting_third_section_first_row_title);
    target.title4_1 = res.getString(R.string.setting_fourth_section_first_row_title);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, which makes any later unbind hit the check above.
    this.target = null;

    // The four strings are not cleared and keep their values after unbind.
    target.mVersionTextView = null;
    target.backButton = null;
    target.mListView = null;
  }
}
