/*
 * Wraps the inflated text-box layout so callers reach its root ScrollView and the textBox TextView
 * through typed final fields instead of repeated lookups. Callers either inflate the layout here
 * or hand an existing root to bind, which checks that the child exists before building the holder.
 */
package com.lorrito.xiaoyadroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorrito.xiaoyadroid.R;

public final class FragmentTextBoxBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView textBox;

  private FragmentTextBoxBinding(@NonNull ScrollView rootView, @NonNull TextView textBox) {
    this.rootView = rootView;
    this.textBox = textBox;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTextBoxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTextBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent forced to false so the parent only supplies layout params;
    // attaching is done separately below, and a true flag then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_text_box, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTextBoxBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.textBox;
      TextView textBox = rootView.findViewById(id);
      if (textBox == null) {
        break missingId;
      }

      return new FragmentTextBoxBinding((ScrollView) rootView, textBox);
    }
    // Reached only when the lookup returned null; id still holds that lookup's ID, so the
    // exception names the missing view by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
