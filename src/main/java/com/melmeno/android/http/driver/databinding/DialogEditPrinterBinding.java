/*
 * Binds the edit printer dialog layout: four buttons, four text inputs, one LinearLayout and two
 * spinners under a LinearLayout root. inflate builds the tree and passes the root to bind, which
 * finds all eleven children by ID in order and stores them with the root in final fields. bind
 * returns only a fully filled holder; the first child it cannot find ends binding with an
 * exception that names its ID.
 */
package com.melmeno.android.http.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.android.http.driver.R;

/**
 * A view binding for layout/dialog_edit_printer.xml
 */
public final class DialogEditPrinterBinding implements ViewBinding {
  /**
   * Root of the dialog; getRoot returns it, and bind's cast requires the given root to be a
   * LinearLayout, otherwise a ClassCastException is thrown.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnRemove;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final EditText etDefaultOperator;

  @NonNull
  public final EditText etPort;

  @NonNull
  public final EditText etPrinterLineLen;

  @NonNull
  public final EditText etPrinterName;

  @NonNull
  public final LinearLayout lyDefaultOperator;

  @NonNull
  public final Spinner spPrinterMac;

  @NonNull
  public final Spinner spPrinterType;

  /**
   * Reached only from bind, after each lookup has returned a non-null view, so no field of a
   * holder is null.
   */
  private DialogEditPrinterBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnRemove, @NonNull Button btnSave, @NonNull Button btnTest,
      @NonNull EditText etDefaultOperator, @NonNull EditText etPort,
      @NonNull EditText etPrinterLineLen, @NonNull EditText etPrinterName,
      @NonNull LinearLayout lyDefaultOperator, @NonNull Spinner spPrinterMac,
      @NonNull Spinner spPrinterType) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnRemove = btnRemove;
    this.btnSave = btnSave;
    this.btnTest = btnTest;
    this.etDefaultOperator = etDefaultOperator;
    this.etPort = etPort;
    this.etPrinterLineLen = etPrinterLineLen;
    this.etPrinterName = etPrinterName;
    this.lyDefaultOperator = lyDefaultOperator;
    this.spPrinterMac = spPrinterMac;
    this.spPrinterType = spPrinterType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditPrinterBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: the root is neither attached nor given parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditPrinterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps the returned view equal to the layout root, which
    // bind needs; attaching, when asked, happens on the next lines.
    View root = inflater.inflate(R.layout.dialog_edit_printer, parent, false);
    // A true attachToParent with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditPrinterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is assigned before each lookup, so a break leaves it holding the ID of the first missing
    // view in this order; for example, with both btnSave and spPrinterType absent, btnSave is
    // reported.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnRemove;
      Button btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTest;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.etDefaultOperator;
      EditText etDefaultOperator = ViewBindings.findChildViewById(rootView, id);
      if (etDefaultOperator == null) {
        break missingId;
      }

      id = R.id.etPort;
      EditText etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      id = R.id.etPrinterLineLen;
      EditText etPrinterLineLen = ViewBindings.findChildViewById(rootView, id);
      if (etPrinterLineLen == null) {
        break missingId;
      }

      id = R.id.etPrinterName;
      EditText etPrinterName = ViewBindings.findChildViewById(rootView, id);
      if (etPrinterName == null) {
        break missingId;
      }

      id = R.id.lyDefaultOperator;
      LinearLayout lyDefaultOperator = ViewBindings.findChildViewById(rootView, id);
      if (lyDefaultOperator == null) {
        break missingId;
      }

      id = R.id.spPrinterMac;
      Spinner spPrinterMac = ViewBindings.findChildViewById(rootView, id);
      if (spPrinterMac == null) {
        break missingId;
      }

      id = R.id.spPrinterType;
      Spinner spPrinterType = ViewBindings.findChildViewById(rootView, id);
      if (spPrinterType == null) {
        break missingId;
      }

      // All eleven lookups succeeded here; the root is cast to LinearLayout and passed with the
      // children in constructor order.
      return new DialogEditPrinterBinding((LinearLayout) rootView, btnClose, btnRemove, btnSave,
          btnTest, etDefaultOperator, etPort, etPrinterLineLen, etPrinterName, lyDefaultOperator,
          spPrinterMac, spPrinterType);
    }
    // Builds the message from the resource name of the missing ID, in package:type/entry form,
    // rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
