/*
 * Binds the license dialog layout: two buttons, a license key input and four text views, one of
 * them for a device ID, under a LinearLayout root. inflate builds the tree and bind finds all
 * seven children by ID in order, storing them with the root in final fields. bind either returns a
 * holder with every child set or throws, naming the first ID it could not find.
 */
package com.melmeno.android.http.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.android.http.driver.R;

/**
 * A view binding for layout/dialog_license.xml
 */
public final class DialogLicenseBinding implements ViewBinding {
  /**
   * Root of the dialog, returned by getRoot; bind requires it to be a LinearLayout for its cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnIsLicensed;

  @NonNull
  public final EditText etLicenseKey;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView tvDeviceId;

  private DialogLicenseBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnIsLicensed, @NonNull EditText etLicenseKey, @NonNull TextView textView2,
      @NonNull TextView textView3, @NonNull TextView textView4, @NonNull TextView tvDeviceId) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnIsLicensed = btnIsLicensed;
    this.etLicenseKey = etLicenseKey;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.tvDeviceId = tvDeviceId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets attachToParent false so it returns the layout root for bind; with a parent
    // given, that parent still supplies layout params.
    View root = inflater.inflate(R.layout.dialog_license, parent, false);
    // attachToParent true needs a non-null parent; addView throws a NullPointerException
    // otherwise.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLicenseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so when a lookup returns null the break leaves id holding that
    // view's ID; lookups run from btnClose to tvDeviceId, and the earliest missing one is
    // reported.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnIsLicensed;
      Button btnIsLicensed = ViewBindings.findChildViewById(rootView, id);
      if (btnIsLicensed == null) {
        break missingId;
      }

      id = R.id.etLicenseKey;
      EditText etLicenseKey = ViewBindings.findChildViewById(rootView, id);
      if (etLicenseKey == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.tvDeviceId;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      return new DialogLicenseBinding((LinearLayout) rootView, btnClose, btnIsLicensed, etLicenseKey,
          textView2, textView3, textView4, tvDeviceId);
    }
    // getResourceName maps the numeric ID to its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
