/*
 * Gives typed access to one classroom list row: a ConstraintLayout root holding a name TextView
 * and twelve TextViews, class1 through class12. inflate builds the row from its layout, optionally
 * attaching it to a parent, and hands the root to bind. bind resolves every child by ID and
 * returns a holder only once all thirteen are present. Otherwise it throws a NullPointerException
 * naming the first missing ID.
 */
package com.lorrito.xiaoyadroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lorrito.xiaoyadroid.R;

public final class ListClassroomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The twelve classN fields are declared in the order 1, 10, 11, 12, 2 … 9, which is text order
   * rather than numeric order; the constructor and bind follow the same order, so adding a field
   * means matching it in all three places.
   */
  @NonNull
  public final TextView class1;

  @NonNull
  public final TextView class10;

  @NonNull
  public final TextView class11;

  @NonNull
  public final TextView class12;

  @NonNull
  public final TextView class2;

  @NonNull
  public final TextView class3;

  @NonNull
  public final TextView class4;

  @NonNull
  public final TextView class5;

  @NonNull
  public final TextView class6;

  @NonNull
  public final TextView class7;

  @NonNull
  public final TextView class8;

  @NonNull
  public final TextView class9;

  @NonNull
  public final TextView name;

  private ListClassroomBinding(@NonNull ConstraintLayout rootView, @NonNull TextView class1,
      @NonNull TextView class10, @NonNull TextView class11, @NonNull TextView class12,
      @NonNull TextView class2, @NonNull TextView class3, @NonNull TextView class4,
      @NonNull TextView class5, @NonNull TextView class6, @NonNull TextView class7,
      @NonNull TextView class8, @NonNull TextView class9, @NonNull TextView name) {
    this.rootView = rootView;
    this.class1 = class1;
    this.class10 = class10;
    this.class11 = class11;
    this.class12 = class12;
    this.class2 = class2;
    this.class3 = class3;
    this.class4 = class4;
    this.class5 = class5;
    this.class6 = class6;
    this.class7 = class7;
    this.class8 = class8;
    this.class9 = class9;
    this.name = name;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListClassroomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListClassroomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets attachToParent false, so parent, if any, only shapes the layout params;
    // the row is attached by addView below only when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.list_classroom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListClassroomBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and id is updated before each one so a break leaves it on the
    // failing ID. With a row missing class3, the lookups of class1, class10, class11, class12 and
    // class2 succeed, id becomes R.id.class3, and the later views, including name, are never
    // searched.
    missingId: {
      id = R.id.class1;
      TextView class1 = rootView.findViewById(id);
      if (class1 == null) {
        break missingId;
      }

      id = R.id.class10;
      TextView class10 = rootView.findViewById(id);
      if (class10 == null) {
        break missingId;
      }

      id = R.id.class11;
      TextView class11 = rootView.findViewById(id);
      if (class11 == null) {
        break missingId;
      }

      id = R.id.class12;
      TextView class12 = rootView.findViewById(id);
      if (class12 == null) {
        break missingId;
      }

      id = R.id.class2;
      TextView class2 = rootView.findViewById(id);
      if (class2 == null) {
        break missingId;
      }

      id = R.id.class3;
      TextView class3 = rootView.findViewById(id);
      if (class3 == null) {
        break missingId;
      }

      id = R.id.class4;
      TextView class4 = rootView.findViewById(id);
      if (class4 == null) {
        break missingId;
      }

      id = R.id.class5;
      TextView class5 = rootView.findViewById(id);
      if (class5 == null) {
        break missingId;
      }

      id = R.id.class6;
      TextView class6 = rootView.findViewById(id);
      if (class6 == null) {
        break missingId;
      }

      id = R.id.class7;
      TextView class7 = rootView.findViewById(id);
      if (class7 == null) {
        break missingId;
      }

      id = R.id.class8;
      TextView class8 = rootView.findViewById(id);
      if (class8 == null) {
        break missingId;
      }

      id = R.id.class9;
      TextView class9 = rootView.findViewById(id);
      if (class9 == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order exactly, since all thirteen
      // are TextViews and a swap would compile but wire fields to the wrong views. The cast
      // requires the layout root to be a ConstraintLayout.
      return new ListClassroomBinding((ConstraintLayout) rootView, class1, class10, class11,
          class12, class2, class3, class4, class5, class6, class7, class8, class9, name);
    }
    // Reached only after a break; the resource name of the failing id makes the exception say
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
