/*
 * Looks up the login layout's six views once and keeps them in fields, so callers reach them
 * without repeated searches. inflate builds the layout and passes its root to bind. bind finds
 * each view by id under that root and throws, naming the first id it cannot find.
 */
package com.lorrito.xiaoyadroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorrito.xiaoyadroid.R;

/**
 * Kept private; getRoot exposes it typed as LinearLayout.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView crow;

  @NonNull
  public final FrameLayout crowLayout;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwordEditText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final EditText usernameEditText;

  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull ImageView crow,
      @NonNull FrameLayout crowLayout, @NonNull Button loginButton,
      @NonNull EditText passwordEditText, @NonNull ProgressBar progressBar,
      @NonNull EditText usernameEditText) {
    this.rootView = rootView;
    this.crow = crow;
    this.crowLayout = crowLayout;
    this.loginButton = loginButton;
    this.passwordEditText = passwordEditText;
    this.progressBar = progressBar;
    this.usernameEditText = usernameEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from one and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view afterwards, so bind always receives the
    // layout's own root rather than the parent. Passing true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // A labelled block: a missing view breaks out with id still holding the id that failed, which
    // the message below names.
    missingId: {
      id = R.id.crow;
      // findViewById searches the whole tree under rootView, not only its direct children.
      ImageView crow = rootView.findViewById(id);
      if (crow == null) {
        break missingId;
      }

      id = R.id.crowLayout;
      FrameLayout crowLayout = rootView.findViewById(id);
      if (crowLayout == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = rootView.findViewById(id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      EditText passwordEditText = rootView.findViewById(id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.usernameEditText;
      EditText usernameEditText = rootView.findViewById(id);
      if (usernameEditText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new ActivityLoginBinding((LinearLayout) rootView, crow, crowLayout, loginButton,
          passwordEditText, progressBar, usernameEditText);
    }
    // getResourceName gives the full name, so the message shows the package, type and entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
