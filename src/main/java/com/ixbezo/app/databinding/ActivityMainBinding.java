/*
 * Gives typed access to the views of the activity_main layout. Either inflate overload builds the
 * view tree and hands its root to bind, which finds each required child by id, in the listed
 * order, under that root. If every child is found, bind passes them all, with the root cast to
 * ScrollView, to the private constructor. If a child is missing, the lookup stops and bind throws
 * an exception naming that child's resource. The resulting object only holds references; it keeps
 * no other state.
 */
package com.ixbezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.ixbezo.app.R;

/**
 * Instances exist only through bind, so an instance always has every view field set to a view
 * found under the same root.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which is declared to return a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * This field and every public view field after it are final and are assigned once in the
   * constructor. Each holds the descendant of the root whose id matches the field name.
   */
  @NonNull
  public final Button btnStartStop;

  @NonNull
  public final MaterialCardView cardAltitude;

  @NonNull
  public final MaterialCardView cardCellular;

  @NonNull
  public final MaterialCardView cardWifi;

  @NonNull
  public final Chip chipBoth;

  @NonNull
  public final Chip chipCellular;

  @NonNull
  public final ChipGroup chipGroupMode;

  @NonNull
  public final Chip chipWifi;

  @NonNull
  public final LineChart lineChart;

  @NonNull
  public final TextView tvAltBaro;

  @NonNull
  public final TextView tvAltGps;

  @NonNull
  public final TextView tvAltNote;

  @NonNull
  public final TextView tvCellAsu;

  @NonNull
  public final TextView tvCellBand;

  @NonNull
  public final TextView tvCellDbm;

  @NonNull
  public final TextView tvCellType;

  @NonNull
  public final TextView tvFilePath;

  @NonNull
  public final TextView tvRecordDot;

  @NonNull
  public final TextView tvSsid;

  @NonNull
  public final TextView tvWifiRssi;

  @NonNull
  public final TextView tvWifiStatus;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnStartStop,
      @NonNull MaterialCardView cardAltitude, @NonNull MaterialCardView cardCellular,
      @NonNull MaterialCardView cardWifi, @NonNull Chip chipBoth, @NonNull Chip chipCellular,
      @NonNull ChipGroup chipGroupMode, @NonNull Chip chipWifi, @NonNull LineChart lineChart,
      @NonNull TextView tvAltBaro, @NonNull TextView tvAltGps, @NonNull TextView tvAltNote,
      @NonNull TextView tvCellAsu, @NonNull TextView tvCellBand, @NonNull TextView tvCellDbm,
      @NonNull TextView tvCellType, @NonNull TextView tvFilePath, @NonNull TextView tvRecordDot,
      @NonNull TextView tvSsid, @NonNull TextView tvWifiRssi, @NonNull TextView tvWifiStatus) {
    this.rootView = rootView;
    this.btnStartStop = btnStartStop;
    this.cardAltitude = cardAltitude;
    this.cardCellular = cardCellular;
    this.cardWifi = cardWifi;
    this.chipBoth = chipBoth;
    this.chipCellular = chipCellular;
    this.chipGroupMode = chipGroupMode;
    this.chipWifi = chipWifi;
    this.lineChart = lineChart;
    this.tvAltBaro = tvAltBaro;
    this.tvAltGps = tvAltGps;
    this.tvAltNote = tvAltNote;
    this.tvCellAsu = tvCellAsu;
    this.tvCellBand = tvCellBand;
    this.tvCellDbm = tvCellDbm;
    this.tvCellType = tvCellType;
    this.tvFilePath = tvFilePath;
    this.tvRecordDot = tvRecordDot;
    this.tvSsid = tvSsid;
    this.tvWifiRssi = tvWifiRssi;
    this.tvWifiStatus = tvWifiStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView passed to the constructor, which is the same object given to bind.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params for the root from. The
    // new tree also stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached, with the parent used only for layout params.
    // Attaching, when asked, happens in a separate step so that bind receives the layout's own
    // root. Passing true to the inflater would instead return the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent set to true needs a non-null parent, or addView fails with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any exception thrown by bind reaches the caller after the root has already been added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first one missing ends the block.
    int id;
    // A break out of this labelled block skips the return and lands on the error path below. At
    // that point id still holds the id whose lookup just failed.
    missingId: {
      id = R.id.btnStartStop;
      // The lookup's generic return type is checked against the declared type here. A view that
      // has this id but a different class raises a ClassCastException at this line rather than
      // returning null.
      Button btnStartStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.cardAltitude;
      MaterialCardView cardAltitude = ViewBindings.findChildViewById(rootView, id);
      if (cardAltitude == null) {
        break missingId;
      }

      id = R.id.cardCellular;
      MaterialCardView cardCellular = ViewBindings.findChildViewById(rootView, id);
      if (cardCellular == null) {
        break missingId;
      }

      id = R.id.cardWifi;
      MaterialCardView cardWifi = ViewBindings.findChildViewById(rootView, id);
      if (cardWifi == null) {
        break missingId;
      }

      id = R.id.chipBoth;
      Chip chipBoth = ViewBindings.findChildViewById(rootView, id);
      if (chipBoth == null) {
        break missingId;
      }

      id = R.id.chipCellular;
      Chip chipCellular = ViewBindings.findChildViewById(rootView, id);
      if (chipCellular == null) {
        break missingId;
      }

      id = R.id.chipGroupMode;
      ChipGroup chipGroupMode = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupMode == null) {
        break missingId;
      }

      id = R.id.chipWifi;
      Chip chipWifi = ViewBindings.findChildViewById(rootView, id);
      if (chipWifi == null) {
        break missingId;
      }

      id = R.id.lineChart;
      LineChart lineChart = ViewBindings.findChildViewById(rootView, id);
      if (lineChart == null) {
        break missingId;
      }

      id = R.id.tvAltBaro;
      TextView tvAltBaro = ViewBindings.findChildViewById(rootView, id);
      if (tvAltBaro == null) {
        break missingId;
      }

      id = R.id.tvAltGps;
      TextView tvAltGps = ViewBindings.findChildViewById(rootView, id);
      if (tvAltGps == null) {
        break missingId;
      }

      id = R.id.tvAltNote;
      TextView tvAltNote = ViewBindings.findChildViewById(rootView, id);
      if (tvAltNote == null) {
        break missingId;
      }

      id = R.id.tvCellAsu;
      TextView tvCellAsu = ViewBindings.findChildViewById(rootView, id);
      if (tvCellAsu == null) {
        break missingId;
      }

      id = R.id.tvCellBand;
      TextView tvCellBand = ViewBindings.findChildViewById(rootView, id);
      if (tvCellBand == null) {
        break missingId;
      }

      id = R.id.tvCellDbm;
      TextView tvCellDbm = ViewBindings.findChildViewById(rootView, id);
      if (tvCellDbm == null) {
        break missingId;
      }

      id = R.id.tvCellType;
      TextView tvCellType = ViewBindings.findChildViewById(rootView, id);
      if (tvCellType == null) {
        break missingId;
      }

      id = R.id.tvFilePath;
      TextView tvFilePath = ViewBindings.findChildViewById(rootView, id);
      if (tvFilePath == null) {
        break missingId;
      }

      id = R.id.tvRecordDot;
      TextView tvRecordDot = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordDot == null) {
        break missingId;
      }

      id = R.id.tvSsid;
      TextView tvSsid = ViewBindings.findChildViewById(rootView, id);
      if (tvSsid == null) {
        break missingId;
      }

      id = R.id.tvWifiRssi;
      TextView tvWifiRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvWifiRssi == null) {
        break missingId;
      }

      id = R.id.tvWifiStatus;
      TextView tvWifiStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWifiStatus == null) {
        break missingId;
      }

      // The cast requires rootView to be a ScrollView. It is checked only after all lookups
      // succeed, so a missing child is reported before a wrong root type.
      return new ActivityMainBinding((ScrollView) rootView, btnStartStop, cardAltitude, cardCellular,
          cardWifi, chipBoth, chipCellular, chipGroupMode, chipWifi, lineChart, tvAltBaro, tvAltGps,
          tvAltNote, tvCellAsu, tvCellBand, tvCellDbm, tvCellType, tvFilePath, tvRecordDot, tvSsid,
          tvWifiRssi, tvWifiStatus);
    }
    // getResourceName returns the full name of the failed id. For example, if only tvSsid is
    // absent, id equals R.id.tvSsid and the name reads as the package, then id/tvSsid.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported by throwing rather than returning null, so callers never receive
    // a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
