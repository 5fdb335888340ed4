/*
 * Shows a full-screen settings dialog where the user picks the distance unit, the home currency
 * and the guide language. onViewCreated loads currencies and guide languages from the database. It
 * wires two pickers whose label text changes trigger the saves, and hooks the distance toggle to
 * touch listeners that store the unit. A language change switches the locale, relabels the visible
 * titles in place and sets settingsChanged. onDismiss starts an import sync and reopens the more
 * panel only when that flag is set.
 */
package com.velbevik.view.fragment.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.model.Currency2;
import com.velbevik.model.GuideCache;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.TabToggle;
import com.velbevik.view.component.picker.DatePickerBase;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("StaticFieldLeak")
public class AppSettingsDialog extends ResultDialogFragment {
	/**
	 * Currencies loaded from the database; the currency picker indexes into this list, and the
	 * currency watcher reads from it at the same index.
	 */
	private ArrayList<Currency2> currencies;
	/**
	 * Display names of the guide languages, kept index-aligned with the local localeList built
	 * beside it in onViewCreated.
	 */
	private ArrayList<String> languages;
	/**
	 * Set only by a language change; currency and distance edits leave it false, so on their own
	 * they never start the sync in onDismiss.
	 */
	private boolean settingsChanged = false;

	public static AppSettingsDialog showSettings(FragmentManager fragmentManager) {
		// Any dialog already shown under this class's tag is removed first, so repeated calls
		// leave one instance on screen.
		removeFragmentByTag(fragmentManager, AppSettingsDialog.class.toString());

		final AppSettingsDialog fragment = new AppSettingsDialog();
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		fragment.setArguments(new Bundle());

		fragment.show(fragmentManager, AppSettingsDialog.class.toString());

		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		currencies.clear();
		languages.clear();
		currencies = null;
		languages = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsEvents.logActivityView("App setting");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.more_settings_activity, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final View backButton = view.findViewById(R.id.backBtn);
		backButton.setOnClickListener(new DismissClickListener(this));

		currencies = Currency2.loadAll(getDbHelper());
		ArrayList<Locale> localeList = new ArrayList<>();
		ArrayList<String> languageList = GuideCache.getLanguages(getDbHelper());

		languages = new ArrayList<>();
		// Each code becomes a Locale; its display name goes to languages and the Locale to
		// localeList at the same position, so a picker index maps back to its Locale. For example,
		// "de" on an English device gives "German" at index 0 and Locale("de") at index 0.
		for (String language : languageList) {
			final Locale locale = new Locale(language);
			languages.add(locale.getDisplayLanguage());
			localeList.add(locale);
		}

		final ToggleButton kilometersButton = (ToggleButton) view.findViewById(R.id.firstTB);
		final ToggleButton milesButton = (ToggleButton) view.findViewById(R.id.secondTB);

		final TabToggle distanceToggle = new TabToggle(kilometersButton, milesButton);
		final boolean metricDistance = AppPreferences.isMetricDistance(getActivity().getApplicationContext());
		distanceToggle.setSelected(metricDistance);
		distanceToggle.setFirstListener(new DistanceKmTouchListener(this));
		distanceToggle.setSecondListener(new DistanceMilesTouchListener(this));

		final Currency2 homeCurrency = Currency2.loadCached(getDbHelper(), false);
		// Stays at the first currency when there is no cached home currency or none matches by
		// name, ignoring case; if several match, the last one wins. With [EUR, usd, USD] and a
		// cached "USD", the index ends at 2.
		int selectedIndex = 0;
		if (homeCurrency != null) {
			for (Currency2 currency2 : currencies) {
				if (currency2.name.equalsIgnoreCase(homeCurrency.name)) {
					selectedIndex = currencies.indexOf(currency2);
				}
			}
		}

		final TextView currencyLabel = (TextView) view.findViewById(R.id.homeCurrencyTV);
		final View leftButton = view.findViewById(R.id.previousHomeCurrencyBtn);
		final View rightButton = view.findViewById(R.id.nextHomeCurrencyBtn);
		final DatePickerBase<Currency2> homeCurrencyPicker = new DatePickerBase<Currency2>(currencies, leftButton, rightButton, selectedIndex, currencyLabel) {
			@Override
			protected int getSelectedColor(Context context) {
				return AppUtils.getColor(context, R.color.TGDarkGreyColor);
			}

			@Override
			protected int getNormalColor(Context context) {
				return AppUtils.getColor(context, R.color.TGLightGreyColor);
			}
		};

		// Runs after every change of the currency label's text, so each update persists the
		// picker's current currency.
		currencyLabel.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged( Editable s) {
				// Drops the distance format, current route and decimal format cached on AppState,
				// then stores under "currencyKey" the name of the currency at the picker's current
				// index.
				final AppState state = AppState.getInstance(getActivity().getApplicationContext());
				state.setDistanceFormat(null);
				state.setCurrentRoute(null);
				state.setDecimalFormat(null);
				((BaseMtripActivity) getActivity()).loadPreferences().setString2("currencyKey", currencies.get(homeCurrencyPicker.getSelectedIndex()).name);
			}
		});

		final Locale currentLocale = AppPreferences.getLocale(getActivity().getApplicationContext());
		String language = currentLocale.getLanguage();
		// All Norwegian variants are shown under the "no" display name
		language = "nn".equalsIgnoreCase(language) || "nb_NO".equalsIgnoreCase(language) ||
				"no".equalsIgnoreCase(language) || "nb".equalsIgnoreCase(language)
				? new Locale("no").getDisplayLanguage() : currentLocale.getDisplayLanguage();

		// With no guide languages stored, the current locale's name is added so the picker has one
		// entry; localeList stays empty in that case.
		if (languages.isEmpty()) {
			languages.add(currentLocale.getDisplayLanguage());
		}

		final TextView languageLabel = (TextView) view.findViewById(R.id.languageTV);
		final TextView titleDescriptionView = (TextView) view.findViewById(R.id.titleDescriptionTV);
		final TextView homeCurrencyTitleView = (TextView) view.findViewById(R.id.homeCurrencyTitleTV);
		final TextView languageTitleView = (TextView) view.findViewById(R.id.languageTitleTV);
		final TextView distanceUnitView = (TextView) view.findViewById(R.id.distanceUnitTV);

		// Both sides come from getDisplayLanguage, so names compare like for like; indexOf gives
		// -1 when the current language is not among the guide languages.
		selectedIndex = languages.indexOf(language);
		final View previousLanguageButton = view.findViewById(R.id.previousLanguageBtn);
		final View nextLanguageButton = view.findViewById(R.id.nextLanguageBtn);
		final DatePickerBase<String> languagePicker = new DatePickerBase<String>(languages, previousLanguageButton, nextLanguageButton, selectedIndex, languageLabel) {
			@Override
			protected int getSelectedColor(Context context) {
				return AppUtils.getColor(context, R.color.TGDarkGreyColor);
			}

			@Override
			protected int getNormalColor(Context context) {
				return AppUtils.getColor(context, R.color.TGLightGreyColor);
			}
		};
		languageLabel.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The picker index is applied to localeList, which lines up with languages as
				// built above.
				final Locale locale = localeList.get(languagePicker.getSelectedIndex());
				if (locale != null) {
					settingsChanged = true;
					final String newLanguage = locale.getLanguage();
					((BaseMtripActivity) getActivity()).setLocale(locale);

					final Context context = getActivity().getApplicationContext();
					((BaseMtripActivity) getActivity()).loadPreferences().setLanguage2(locale.getLanguage(), context);

					// Runs after the locale and the stored language have both been switched, so
					// the refresh sees the new language.
					AutoSyncLauncher.startSyncRefresh(context);

					// Setting these resource strings again after setLocale lets the visible titles
					// and toggle labels show the new language without recreating the dialog.
					titleDescriptionView.setText(R.string.Settings);
					homeCurrencyTitleView.setText(R.string.Home_Currency);
					languageTitleView.setText(R.string.Language);
					distanceUnitView.setText(R.string.Distance);

					distanceToggle.setFirstLabel(getString(R.string.Kilometers));
					distanceToggle.setSecondLabel(getString(R.string.Miles));
				}
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Only a language change sets this flag.
		if (settingsChanged) {
			final Context context = getActivity().getApplicationContext();
			final boolean poiTranslated = AppSettings.isPoiTranslated(context);
			// The settings instance is obtained for this context before the static getCity() read
			// that supplies the city to the import sync.
			AppSettings.getInstance(context);

			AutoSyncLauncher.startImportSync(context, poiTranslated, true, false, AppSettings.getCity());
			// Reopens the more panel on the hosting activity once the sync has been started.
			ActivityLauncher.openMorePanel((BaseMtripActivity) getActivity());
		}
	}
}
