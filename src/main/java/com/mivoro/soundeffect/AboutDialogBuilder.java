package com.mivoro.soundeffect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Builds the about dialog. It holds only static helpers and keeps no state between calls.
 */
final class AboutDialogBuilder {

// ------------------------------------------------------
// static methods
// ------------------------------------------------------

	/**
	 * This function creates the about dialog.
	 *
	 * @param context
	 *     A Context object.
	 *
	 * @return
	 *     An AlertDialog object.
	 */
	static AlertDialog createAboutDialog(Context context)
	{
		// Create the alert dialog title
		String title = context.getString(
			R.string.about_dialog_title,
			context.getString(R.string.app_name)
			);

		// Get the alert dialog contents
		ContextThemeWrapper about_context = new ContextThemeWrapper(context, R.style.AboutDialog);
		// The layout is inflated through the themed wrapper, and the same wrapper builds the
		// dialog below, so both share the AboutDialog style.
		View view = View.inflate(about_context, R.layout.about_dialog, null);

		// Set the app version text
		TextView txt = (TextView)view.findViewById(R.id.app_version);
		// Each view is looked up and null-checked on its own, so a layout missing any of these ids
		// still builds a dialog.
		if ( txt != null )
		{
			txt.setText(Html.fromHtml(context.getString(
				R.string.about_dialog_app_version,
				getAppVersion(context)
				)));
		}

		// Set the app developer text
		txt = (TextView)view.findViewById(R.id.app_developer);
		if ( txt != null )
		{
			// Without a movement method the anchor in this text would render, but tapping it would
			// do nothing.
			txt.setMovementMethod(LinkMovementMethod.getInstance());
			txt.setText(Html.fromHtml(context.getString(
				R.string.about_dialog_developed_by,
				"<b><a href=\"https://play.google.com/store/apps/developer?id=sampledev\">sampledev</a></b>"
				)));
			// Made visible explicitly, so this line shows whatever visibility the layout gives it.
			txt.setVisibility(View.VISIBLE);
		}

		// Set the app build version text
		txt = (TextView)view.findViewById(R.id.build_version);
		if ( txt != null )
		{
			txt.setText(context.getString(
				R.string.about_dialog_build_version,
				"4.6.2/336"
				));
		}

		// Set the app copyright text
		txt = (TextView)view.findViewById(R.id.copyright);
		if ( txt != null )
		{
			txt.setText(context.getString(
				R.string.about_dialog_copyright,
				"2016"
				));
		}

		// Display the layout's separator
		View ctrl = view.findViewById(R.id.about_separator);
		if ( ctrl != null )
		{
			ctrl.setVisibility(View.VISIBLE);
		}

		// Hide the "About Andromo" section
		ctrl = view.findViewById(R.id.about_andromo);
		if ( ctrl != null )
		{
			ctrl.setVisibility(View.GONE);
		}

		// Hide the "Andromo Logo"
		ctrl = view.findViewById(R.id.andromo_logo);
		if ( ctrl != null )
		{
			ctrl.setVisibility(View.GONE);
		}

		// Hide the "Andromo Banner"
		ctrl = view.findViewById(R.id.andromo_banner);
		if ( ctrl != null )
		{
			ctrl.setVisibility(View.GONE);
		}

		// Hide the custom text
		txt = (TextView)view.findViewById(R.id.custom_text);
		if ( txt != null )
		{
			txt.setVisibility(View.GONE);
		}

		AnalyticsSetup.isEnabled();

		// Hide the analytics notice
		ctrl = view.findViewById(R.id.analytics_notice);
		if ( ctrl != null )
		{
			ctrl.setVisibility(View.GONE);
		}

		// Build the alert dialog box
		return new AlertDialog.Builder(about_context)
			.setTitle(title)
			.setView(view)
			.setPositiveButton(android.R.string.ok, null)
			.setIcon(R.drawable.ic_launcher_icon)
			.create();
	}

	/**
	 * This function returns the version name of the app.
	 *
	 * @param context
	 *     A Context object.
	 *
	 * @return
	 *     Returns a string containing the app version, or an empty string if the package can't be found.
	 */
	private static String getAppVersion(Context context)
	{
		// Stays empty if the package lookup fails, so the version line is then formatted with an
		// empty value.
		String version = "";

		// Get the package info for this package
		try
		{
			// Looks up the app's own package by name. A NameNotFoundException is swallowed below
			// and leaves the version empty.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e) { }

		return version;
	}

}
