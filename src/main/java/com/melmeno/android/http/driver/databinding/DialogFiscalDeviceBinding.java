/*
 * Binds the fiscal device dialog layout: two buttons, a row length input, a Bluetooth device
 * spinner and two text views under a LinearLayout root. inflate creates the tree and bind finds
 * the six children by ID in order, returning a holder with all of them or throwing on the first
 * one missing.
 */
package com.melmeno.android.http.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.android.http.driver.R;

/**
 * A view binding for layout/dialog_fiscal_device.xml
 */
public final class DialogFiscalDeviceBinding implements ViewBinding {
  /**
   * Root of the dialog, returned by getRoot; bind casts the root it is given to LinearLayout, so
   * any other root type throws a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final EditText etRowLen;

  @NonNull
  public final Spinner spBtDevices;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView6;

  private DialogFiscalDeviceBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnTest, @NonNull EditText etRowLen, @NonNull Spinner spBtDevices,
      @NonNull TextView textView4, @NonNull TextView textView6) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnTest = btnTest;
    this.etRowLen = etRowLen;
    this.spBtDevices = spBtDevices;
    this.textView4 = textView4;
    this.textView6 = textView6;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFiscalDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root is left detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFiscalDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root itself comes back for bind; attaching is done by hand
    // below and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_fiscal_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFiscalDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step records the ID in id before the search, so after a break id names the first absent
    // view in this order, starting from btnClose and ending at textView6.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnTest;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.etRowLen;
      EditText etRowLen = ViewBindings.findChildViewById(rootView, id);
      if (etRowLen == null) {
        break missingId;
      }

      id = R.id.spBtDevices;
      Spinner spBtDevices = ViewBindings.findChildViewById(rootView, id);
      if (spBtDevices == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      return new DialogFiscalDeviceBinding((LinearLayout) rootView, btnClose, btnTest, etRowLen,
          spBtDevices, textView4, textView6);
    }
    // The missing ID is turned into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
