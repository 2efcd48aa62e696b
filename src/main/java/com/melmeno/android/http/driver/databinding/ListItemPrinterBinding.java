/*
 * Binds the list_item_printer layout, whose LinearLayout root holds the four text views
 * tvBtDevName, tvPort, tvPrinterName and tvPrinterType. inflate creates the row, optionally adds
 * it to a parent, and passes the root to bind. bind resolves each text view by ID in that order
 * and returns a binding only when none is missing; otherwise it throws.
 */
package com.melmeno.android.http.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.android.http.driver.R;

public final class ListItemPrinterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvBtDevName;

  @NonNull
  public final TextView tvPort;

  @NonNull
  public final TextView tvPrinterName;

  @NonNull
  public final TextView tvPrinterType;

  private ListItemPrinterBinding(@NonNull LinearLayout rootView, @NonNull TextView tvBtDevName,
      @NonNull TextView tvPort, @NonNull TextView tvPrinterName, @NonNull TextView tvPrinterType) {
    this.rootView = rootView;
    this.tvBtDevName = tvBtDevName;
    this.tvPort = tvPort;
    this.tvPrinterName = tvPrinterName;
    this.tvPrinterType = tvPrinterType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemPrinterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemPrinterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated row itself is returned and bound. The parent is still
    // passed so the row's XML layout params are built for it.
    View root = inflater.inflate(R.layout.list_item_printer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemPrinterBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID being searched, so after a break it names the first missing view. If
    // tvPort and tvPrinterType are both absent, only tvPort is reported.
    missingId: {
      id = R.id.tvBtDevName;
      TextView tvBtDevName = ViewBindings.findChildViewById(rootView, id);
      if (tvBtDevName == null) {
        break missingId;
      }

      id = R.id.tvPort;
      TextView tvPort = ViewBindings.findChildViewById(rootView, id);
      if (tvPort == null) {
        break missingId;
      }

      id = R.id.tvPrinterName;
      TextView tvPrinterName = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterName == null) {
        break missingId;
      }

      id = R.id.tvPrinterType;
      TextView tvPrinterType = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterType == null) {
        break missingId;
      }

      return new ListItemPrinterBinding((LinearLayout) rootView, tvBtDevName, tvPort,
          tvPrinterName, tvPrinterType);
    }
    // getResourceName yields the full package:type/entry name, so the message identifies the view
    // rather than showing an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
