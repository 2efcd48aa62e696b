/*
 * Gives typed access to the views of the main screen layout: inflate builds the view tree from the
 * layout resource and hands it to bind, which looks up eight required child views by ID and packs
 * them with the root into one holder. Every field is final and set once in the private
 * constructor, so callers get instances only through inflate or bind. A missing child makes bind
 * throw rather than return a partial holder.
 */
package com.melmeno.android.http.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.android.http.driver.R;

/**
 * A view binding for layout/activity_main.xml
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top-level view of the layout, returned by getRoot; bind casts the given root to LinearLayout,
   * so a root of another type fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCheckForUpdate;

  @NonNull
  public final Button btnLicense;

  @NonNull
  public final Button btnPosPay;

  @NonNull
  public final Button btnPrinters;

  @NonNull
  public final Button btnStartStop;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView tvDeviceIp;

  @NonNull
  public final TextView tvStatus;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnCheckForUpdate,
      @NonNull Button btnLicense, @NonNull Button btnPosPay, @NonNull Button btnPrinters,
      @NonNull Button btnStartStop, @NonNull TextView textView, @NonNull TextView tvDeviceIp,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnCheckForUpdate = btnCheckForUpdate;
    this.btnLicense = btnLicense;
    this.btnPosPay = btnPosPay;
    this.btnPrinters = btnPrinters;
    this.btnStartStop = btnStartStop;
    this.textView = textView;
    this.tvDeviceIp = tvDeviceIp;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Single-argument form: no parent, so the root gets no parent layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and adds the view afterwards, so the layout root, not the
    // parent, reaches bind; a given parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this block leaves id
    // naming the first child not found; the order of lookups sets which ID is reported when
    // several are missing.
    missingId: {
      id = R.id.btnCheckForUpdate;
      Button btnCheckForUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckForUpdate == null) {
        break missingId;
      }

      id = R.id.btnLicense;
      Button btnLicense = ViewBindings.findChildViewById(rootView, id);
      if (btnLicense == null) {
        break missingId;
      }

      id = R.id.btnPosPay;
      Button btnPosPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPosPay == null) {
        break missingId;
      }

      id = R.id.btnPrinters;
      Button btnPrinters = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinters == null) {
        break missingId;
      }

      id = R.id.btnStartStop;
      Button btnStartStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.tvDeviceIp;
      TextView tvDeviceIp = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceIp == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, btnCheckForUpdate, btnLicense,
          btnPosPay, btnPrinters, btnStartStop, textView, tvDeviceIp, tvStatus);
    }
    // Turns the numeric ID into its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
