/*
 * Binds one exam-arrangement list row: a FrameLayout root with five TextViews for location, seat,
 * seat caption, time and title. inflate creates the row and delegates to bind. bind finds each
 * child by ID in that order and either returns a holder with all five or throws a
 * NullPointerException naming the first one that is absent.
 */
package com.lorrito.xiaoyadroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorrito.xiaoyadroid.R;

public final class ListExamArrangementBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView location;

  @NonNull
  public final TextView seat;

  @NonNull
  public final TextView seatCaption;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  private ListExamArrangementBinding(@NonNull FrameLayout rootView, @NonNull TextView location,
      @NonNull TextView seat, @NonNull TextView seatCaption, @NonNull TextView time,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.location = location;
    this.seat = seat;
    this.seatCaption = seatCaption;
    this.time = time;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListExamArrangementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListExamArrangementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView separately keeps the parent's layout params while
    // letting the caller decide on attachment; with attachToParent true, a null parent would fail
    // at addView.
    View root = inflater.inflate(R.layout.list_exam_arrangement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListExamArrangementBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup so that the break leaves the failing ID behind; if seatCaption
    // is absent, id ends as R.id.seatCaption and time and title are skipped.
    missingId: {
      id = R.id.location;
      TextView location = rootView.findViewById(id);
      if (location == null) {
        break missingId;
      }

      id = R.id.seat;
      TextView seat = rootView.findViewById(id);
      if (seat == null) {
        break missingId;
      }

      id = R.id.seatCaption;
      TextView seatCaption = rootView.findViewById(id);
      if (seatCaption == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = rootView.findViewById(id);
      if (time == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new ListExamArrangementBinding((FrameLayout) rootView, location, seat, seatCaption,
          time, title);
    }
    // The numeric id is converted to its resource name so the exception identifies the missing
    // view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
