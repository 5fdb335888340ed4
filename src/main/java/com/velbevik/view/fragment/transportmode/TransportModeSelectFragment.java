/*
 * Lets the user choose walking or subway as the route mode. The choice is stored in preferences
 * under KEY_ROUTE_MODE (1 walk, 2 subway), mirrored in the subway-selected preference, and
 * reported to the parent fragment, or else the activity, through ModeSelectionListener. AppState's
 * isLoadingData flag picks the layout and decides whether the subway button is used, and the car
 * button is always hidden. The uberButton starts hidden. When it exists, onActivityCreated starts
 * ModeLoadTask, whose result decides whether to show it; its background step returns false, so it
 * stays hidden.
 */
package com.velbevik.view.fragment.transportmode;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppState;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.fragment.BaseFragment3;

public class TransportModeSelectFragment extends BaseFragment3 {

	/**
	 * Callers look for this on the parent fragment first and fall back to the activity.
	 */
	public interface ModeSelectionListener {

		void onModeSelected(int mode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View containerView;
		if (!AppState.getInstance(getActivity().getApplicationContext()).isLoadingData) {
			containerView = inflater.inflate(R.layout.transport_mode_view_fragment_no_metro, container, false);
		} else {
			containerView = inflater.inflate(R.layout.transport_mode_view_fragment, container, false);
		}
		return containerView;
	}

	/**
	 * Package-private so ModeLoadTask can reach it; it is nulled in onDestroy.
	 */
	View uberButton;

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		uberButton = v.findViewById(R.id.uberBtn);
		if (uberButton != null) {
			uberButton.setVisibility(View.GONE);
		}
		// walk and subway buttons
		final boolean metroEnabled = AppState.getInstance(getActivity().getApplicationContext()).isLoadingData;

		// walkBtn and carBtn are used without null checks, so every layout must contain them.
		final AddRemoveButtonTextView walkBtn = (AddRemoveButtonTextView) v.findViewById(R.id.walkBtn);
		final AddRemoveButtonTextView subwayBtn;
		if (metroEnabled) {
			subwayBtn = (AddRemoveButtonTextView) v.findViewById(R.id.subwayBtn);
		} else {
			subwayBtn = null;
		}
		final AddRemoveButtonTextView carBtn = (AddRemoveButtonTextView) v.findViewById(R.id.carBtn);
		carBtn.setVisibility(View.GONE);

		final AppPreferences prefs = AppPreferences.getInstance(getActivity().getApplicationContext());
		walkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// Each mode click clears KEY_ROUTE_MODIFY_BY_USER before storing the new mode.
				prefs.remove("KEY_ROUTE_MODIFY_BY_USER");
				if (subwayBtn != null) {
					subwayBtn.setChecked(false);
				}
				walkBtn.setChecked(true);
				// Records the subway button's isActive() after it has been unchecked, or false
				// when there is no subway button.
				AppPreferences.setSubwaySelected((subwayBtn != null) && subwayBtn.isActive(), getActivity()
						.getApplicationContext());
				prefs.putInt("KEY_ROUTE_MODE", 1);
                if (getParentFragment() instanceof ModeSelectionListener) {
                    ((ModeSelectionListener) getParentFragment())
                            .onModeSelected(1);
                } else if (getActivity() instanceof ModeSelectionListener) {
                    ((ModeSelectionListener) getActivity()).onModeSelected(1);
                }
			}
		});
		if (subwayBtn != null) {
			subwayBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View v) {
					prefs.remove("KEY_ROUTE_MODIFY_BY_USER");
					if (subwayBtn != null) {
						subwayBtn.setChecked(true);
					}
					walkBtn.setChecked(false);
					AppPreferences.setSubwaySelected((subwayBtn != null) && subwayBtn.isActive(), getActivity()
							.getApplicationContext());
					prefs.putInt("KEY_ROUTE_MODE", 2);
                    if (getParentFragment() instanceof ModeSelectionListener) {
                        ((ModeSelectionListener) getParentFragment())
                                .onModeSelected(2);
                    } else if (getActivity() instanceof ModeSelectionListener) {
                        ((ModeSelectionListener) getActivity()).onModeSelected(2);
                    }
				}
			});
		}

		// A missing preference defaults to 1, meaning walk.
		boolean walkChecked = prefs.getInt("KEY_ROUTE_MODE", 1) == 1;

		boolean metroChecked = prefs.getInt("KEY_ROUTE_MODE", 1) == 2;

		// Any stored value other than 2 checks walk; for example, a stored 3 gives walk true and
		// metro false. With no subway button and a stored 2, neither button ends up checked.
		walkChecked = walkChecked || !metroChecked;
		walkBtn.setChecked(walkChecked);
		if (subwayBtn != null) {
			subwayBtn.setChecked(metroChecked);
		}
	}

	/**
	 * Holds a strong reference to the fragment; onPostExecute reaches the fragment's uberButton
	 * through it.
	 */
	static final class ModeLoadTask extends AsyncTask<Void, Boolean, Boolean> {

		final TransportModeSelectFragment fragment;

		ModeLoadTask(final TransportModeSelectFragment fragment) {
			super();
			this.fragment = fragment;
		}

		@Override
		protected final Boolean doInBackground(final Void... params) {
			// Always FALSE, so onPostExecute hides the button and never attaches the mode-4
			// listener.
			return Boolean.FALSE;
		}

		@Override
		protected final void onCancelled(final Boolean result) {
			super.onCancelled(result);
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			// A cancelled task or a null result leaves the button untouched.
			if (!isCancelled()) {
				// Show or hide uber button
				if (result != null) {
					if (result && (fragment.uberButton != null)) {
						fragment.uberButton.setVisibility(View.VISIBLE);
						fragment.uberButton.setOnClickListener(new ModeButtonClickListener(this));
					} else if (!result && (fragment.uberButton != null)) {
						fragment.uberButton.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// No task is started when the layout has no uberButton.
		if (uberButton != null) {
			new ModeLoadTask(this).execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, a task finishing late sees null and skips the button.
		uberButton = null;
	}
}
