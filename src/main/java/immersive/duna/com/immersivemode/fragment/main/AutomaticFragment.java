/*
 * Shows a searchable, filterable three-column grid of installed apps once usage access is
 * available, and reports the results of saving or restoring that list through FirebaseCloud.
 * onCreateView registers on EventBus and creates the Handler and FirebaseCloud. onViewCreated
 * wires the views and calls initAppList, which starts QueryApps.query only when usage access is
 * present. Results stream back through onAppReceived and onAppComplete. EventBus events re-run the
 * query after permission is granted, pass on sign-in results, and refresh the grid after a
 * restore. Most UI work is gated on weakContext being non-null, which holds only between onAttach
 * and onDetach.
 */
package immersive.duna.com.immersivemode.fragment.main;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeErrorDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeNoticeDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.adapter.ApplicationsAdapter;
import immersive.duna.com.immersivemode.events.FirebaseRestoreEvent;
import immersive.duna.com.immersivemode.events.TaskIntentEvent;
import immersive.duna.com.immersivemode.events.UsageAccessEvent;
import immersive.duna.com.immersivemode.firebase.FirebaseCloud;
import immersive.duna.com.immersivemode.listeners.QueryApps;
import immersive.duna.com.immersivemode.model.AppModel;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.Utils;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AutomaticFragment extends Fragment implements QueryApps.IQueryApps,
		FirebaseCloud.IFirebaseCallback {

	/**
	 * Request code for the usage-access settings screen; it is passed to the activity's
	 * startActivityForResult, so the hosting activity receives the result, not this fragment.
	 */
	public static final int REQUEST_USAGE_PERMISSION = 2;
	private View textApps;
	private ProgressBar progressApps;
	private RecyclerView recyclerView;
	private ApplicationsAdapter mAdapter;
	private View viewSyncCloud;
	private Handler handler;

	private SearchView searchView;

	/**
	 * Set in onAttach and cleared in onDetach; the null checks throughout use it as an "attached"
	 * test before touching a Context.
	 */
	private WeakReference<Context> weakContext;

	private FirebaseCloud firebaseCoud;
	private Button usageAccessButton;

	public AutomaticFragment() { }

	@Override
	public void onAttach(@NonNull final Context context) {
		super.onAttach(context);
		weakContext = new WeakReference<>(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		weakContext = null;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_automatic, container, false);
		// Paired with the unregister in onDestroyView, so the @Subscribe methods below only run
		// while this view exists.
		EventBus.getDefault().register(this);
		// The no-argument Handler binds to the looper of the thread running onCreateView;
		// showToast and the delayed restore event post through it.
		handler = new Handler();
		progressApps = view.findViewById(R.id.progress_apps);
		viewSyncCloud = view.findViewById(R.id.sign_in_layout);
		// This fragment is the callback, so FirebaseCloud reports back through onSignInFirebase,
		// onSaveFirebase and onRestoreFirebase.
		firebaseCoud = new FirebaseCloud(getActivity(), view, this);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		searchView = view.findViewById(R.id.search_view);
		usageAccessButton = view.findViewById(R.id.button_usage_access);
		textApps = view.findViewById(R.id.text_apps);

		View filter = view.findViewById(R.id.filter_apps);

		filter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});

		View appInfo = view.findViewById(R.id.info_tooltip_app);
		appInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (weakContext != null) {
					final AwesomeNoticeDialog notice = new AwesomeNoticeDialog(weakContext.get());
					notice.setTitle(R.string.app_filtering_title);
					notice.setMessage(R.string.app_filtering_description);
					notice.setColoredCircle(R.color.colorAccent);
					notice.setDialogIconAndColor(R.drawable.ic_round_info_24px, R.color.white);
					notice.setCancelable(true);
					notice.setButtonText(getString(R.string.i_understand));
					notice.setNoticeButtonClick(new Closure() {
						@Override
						public void exec() {
							notice.hide();
						}
					});
					notice.setButtonBackgroundColor(R.color.dialogNoticeBackgroundColor);
					notice.show();
				}
			}
		});

		recyclerView = view.findViewById(R.id.my_recycler_view);
		recyclerView.setHasFixedSize(true);
		StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		usageAccessButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showUsageAccessDialog();
			}
		});

		// Runs last because it toggles the visibility of views that are only looked up in the
		// lines above.
		initAppList();
	}


	/**
	 * Each switch writes its stored flag through TrayUtils as soon as it is toggled. The OK button
	 * hides the dialog and, if an adapter exists, collapses and clears the search box, then calls
	 * the adapter's onComplete again.
	 */
	private void showFilterDialog() {
		View customView = getActivity().getLayoutInflater().inflate(R.layout.app_filter_layout, null);
		final AwesomeErrorDialog aed = new AwesomeErrorDialog(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(R.string.app_name)
				.setColoredCircle(R.color.dialogErrorBackgroundColor)
				.setDialogIconAndColor(R.drawable.ic_rule_black_24dp, R.color.white)
				.setCancelable(true)
				.setButtonBackgroundColor(R.color.dialogErrorBackgroundColor)
				.setButtonText(getString(R.string.ok_sure))
				.setErrorButtonClick(new Closure() {
					@Override
					public void exec() { }
				});
		aed.addCustomView(customView);
		aed.show();

		Button mFilterOk =  customView.findViewById(R.id.filter_ok);
		mFilterOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				aed.hide();
				if (mAdapter != null) {
					searchView.setQuery("", false);
					searchView.setIconified(true);
					searchView.clearFocus();
					mAdapter.onComplete();
				}
			}
		});
		SwitchCompat mSwitchSystem = customView.findViewById(R.id.switch_system);
		SwitchCompat mSwitchSystemSigned =  customView.findViewById(R.id.switch_system_signed);
		SwitchCompat mSwitchPrivilege =  customView.findViewById(R.id.switch_priviledged);
		// Switches start from the stored flags; their listeners are attached afterwards, so these
		// initial setChecked calls write nothing back.
		mSwitchSystem.setChecked(TrayUtils.INSTANCE.getAppType("key_system"));
		mSwitchSystemSigned.setChecked(TrayUtils.INSTANCE.getAppType("key_system_signed"));
		mSwitchPrivilege.setChecked(TrayUtils.INSTANCE.getAppType("key_privileged"));

		mSwitchSystem.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TrayUtils.INSTANCE.setAppType("key_system", isChecked);
			}
		});

		mSwitchSystemSigned.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TrayUtils.INSTANCE.setAppType("key_system_signed", isChecked);
			}
		});

		mSwitchPrivilege.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TrayUtils.INSTANCE.setAppType("key_privileged", isChecked);
			}
		});
	}


	@Override
	public void onAppReceived(AppModel model) {
		// Called for each queried app; the adapter is created on the first one
		if (weakContext != null) {
			// The adapter is created on the first result, which is also when the search box gets
			// its listener; the spinner stays visible while items keep arriving.
			if (mAdapter ==  null) {
				mAdapter = new ApplicationsAdapter(weakContext.get());
				recyclerView.setAdapter(mAdapter);
				initFilter(mAdapter);
			}
			mAdapter.addItem(model);
			progressApps.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAppComplete() {
		// Hides the spinner once the query reports that it has finished.
		if (weakContext != null) {
			mAdapter.onComplete();
			progressApps.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Three layouts. With usage access, the list, sync area and search are shown and the query
	 * starts. Without access on Android M and above, the grant button and explanatory text are
	 * shown instead. Below M, the list layout is shown but no query is started, and a toast asks
	 * for manual granting.
	 */
	private void initAppList() {
		if (weakContext != null) {
			if (Utils.hasUsageAccess(weakContext.get())) {
				viewSyncCloud.setVisibility(View.VISIBLE);
				usageAccessButton.setVisibility(View.INVISIBLE);
				textApps.setVisibility(View.INVISIBLE);
				searchView.setVisibility(View.VISIBLE);
				QueryApps.query(getActivity(), this);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					usageAccessButton.setVisibility(View.VISIBLE);
					textApps.setVisibility(View.VISIBLE);
					searchView.setVisibility(View.INVISIBLE);
					viewSyncCloud.setVisibility(View.INVISIBLE);
				} else {
					usageAccessButton.setVisibility(View.INVISIBLE);
					viewSyncCloud.setVisibility(View.VISIBLE);
					textApps.setVisibility(View.INVISIBLE);
					searchView.setVisibility(View.VISIBLE);
					showToast(R.string.usage_access_manual, false);
				}
			}
		}
	}

	/**
	 * Both typing and submitting filter the adapter. Returning false leaves the SearchView's
	 * default handling in place, and the MAX_VALUE width lets the expanded box use the full
	 * available width.
	 */
	private void initFilter(final ApplicationsAdapter adapter) {
		if (weakContext != null) {
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			searchView.setMaxWidth(Integer.MAX_VALUE);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String s) {
					adapter.getFilter().filter(s);
					return false;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					adapter.getFilter().filter(s);
					return false;
				}
			});
		}
	}


	/**
	 * The dialog's button leads to requestUsageAccessPermission; cancelling the dialog does
	 * nothing.
	 */
	private void showUsageAccessDialog() {
		if (weakContext != null) {

			AwesomeNoticeDialog notice = new AwesomeNoticeDialog(weakContext.get());
			notice.setTitle(R.string.usage_access_title);
			notice.setMessage(R.string.usage_access_description);
			notice.setColoredCircle(R.color.colorAccent);
			notice.setDialogIconAndColor(R.drawable.ic_notice, R.color.white);
			notice.setCancelable(true);
			notice.setButtonText(getString(R.string.grant));
			notice.setButtonBackgroundColor(R.color.dialogNoticeBackgroundColor);
			notice.setNoticeButtonClick(new Closure() {
				@Override
				public void exec() {
					requestUsageAccessPermission();
				}
			});
			notice.show();
		}

	}

	/**
	 * Only on M and above. If the settings screen cannot be started, the exception is caught and a
	 * toast is shown instead.
	 */
	private void requestUsageAccessPermission() {
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M && weakContext != null) {
			try {
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				getActivity().startActivityForResult(intent, REQUEST_USAGE_PERMISSION);
			} catch (Exception e) {
				showToast(R.string.usage_automatically, true);
			}
		}
	}


	@Override
	public void onDestroyView() {
		// Undoes the registration in onCreateView before the views go away. The adapter goes with
		// its RecyclerView, so a new view gets a new one from its own query.
		EventBus.getDefault().unregister(this);
		mAdapter = null;
		super.onDestroyView();
	}

	/**
	 * Posted by onRestoreFirebase about one second after a successful restore; it redraws the
	 * existing items without querying again.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(FirebaseRestoreEvent event) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sent after the settings screen returns. A grant gives the same layout as initAppList's
	 * granted branch and starts the query; a refusal shows the button again with a toast.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UsageAccessEvent event) {
		if (event.hasUsagePermission) {
			searchView.setVisibility(View.VISIBLE);
			usageAccessButton.setVisibility(View.INVISIBLE);
			textApps.setVisibility(View.INVISIBLE);
			viewSyncCloud.setVisibility(View.VISIBLE);
			QueryApps.query(getActivity(), this);
		} else {
			usageAccessButton.setVisibility(View.VISIBLE);
			viewSyncCloud.setVisibility(View.INVISIBLE);
			showToast(R.string.usage_access_permission, true);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(TaskIntentEvent event) {
		// event.intent carries the sign-in result, and FirebaseCloud finishes the sign-in from the
		// resulting task.
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(event.intent);
		firebaseCoud.handleSignInResult(task, getActivity());
	}

	@Override
	public void onSignInFirebase(boolean success) {

	}

	/**
	 * Success while attached gives the saved toast if usage access is present, or the usage error
	 * if not. Any other case takes the error branch, although showToast drops the message while
	 * detached.
	 */
	@Override
	public void onSaveFirebase(boolean success) {
		if (success && weakContext != null) {
			if (Utils.hasUsageAccess(weakContext.get())) {
				showToast(R.string.list_saved, true);
			} else {
				showToast(R.string.list_error_usage, true);
			}
		} else {
			showToast(R.string.list_error, true);
		}
	}

	@Override
	public void onRestoreFirebase(boolean success) {
		// On success the refresh event is posted even when usage access is missing, after the
		// usage-error toast.
		if (success && weakContext != null) {
			if (Utils.hasUsageAccess(weakContext.get())) {
				showToast(R.string.list_restored, true);
			} else {
				showToast(R.string.list_error_usage, true);
			}
			handler.postDelayed(() -> EventBus.getDefault().post(new FirebaseRestoreEvent()), 1000);
		} else {
			showToast(R.string.firebase_err, true);
		}
	}

	/**
	 * Posts to the handler's thread so callers on any thread can show a toast. weakContext is
	 * checked when the runnable runs, not when it is posted, and isShort picks LENGTH_SHORT over
	 * LENGTH_LONG.
	 */
	private void showToast(final int resID, final boolean isShort) {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					try {
						if (weakContext != null) {
							String message = getString(resID);
							Toast.makeText(weakContext.get(), message, (isShort) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
						}
					} catch (Exception ex) {
						// Likely exception due to getString if unbound from activity
					}
				}
			});
		}
	}

}
