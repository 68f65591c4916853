package quadafen.music.classic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {

	/**
	 * Create and return the about dialog
	 * @param context Context used to access resources
	 */
	static AlertDialog createAboutDialog(Context context) {
		// The app name is substituted into the title format string.
		String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

		// Inflating through this wrapper applies the AboutDialog style to the content, and the
		// builder below uses the same wrapper, so the dialog and its view share one theme.
		ContextThemeWrapper dialogContext = new ContextThemeWrapper(context, R.style.AboutDialog);
		View dialogView = View.inflate(dialogContext, R.layout.about_dialog, null);

		TextView appVersion = (TextView)dialogView.findViewById(R.id.app_version);
		if (appVersion != null) {
			// The formatted string goes through Html.fromHtml, so the resource may carry markup;
			// when the package lookup fails, an empty version is inserted.
			appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
		}

		TextView appDeveloper = (TextView)dialogView.findViewById(R.id.app_developer);
		if (appDeveloper != null) {
			appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}

		TextView buildVersion = (TextView)dialogView.findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.6.1/334"));
		}

		TextView copyright = (TextView)dialogView.findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));
		}

		// Bottom panel views
		View separatorView = (View)dialogView.findViewById(R.id.about_separator);
		// The separator is the only bottom-panel view made visible; the views after it are hidden.
		if (separatorView != null) {
      separatorView.setVisibility(View.VISIBLE);
		}

		View andromo = (View)dialogView.findViewById(R.id.about_andromo);
		if (andromo != null) andromo.setVisibility(View.GONE);

		View andromoLogo = (View)dialogView.findViewById(R.id.andromo_logo);
		if (andromoLogo != null) andromoLogo.setVisibility(View.GONE);

		View andromoBanner = (View)dialogView.findViewById(R.id.andromo_banner);
		if (andromoBanner != null) andromoBanner.setVisibility(View.GONE);

		TextView customText = (TextView)dialogView.findViewById(R.id.custom_text);
		if (customText != null) customText.setVisibility(View.GONE);

		// Analytics notice
		AnalyticsNotice.check();
		// This view is hidden no matter what AnalyticsNotice.check() did on the line above.
		View analyticsNotice = dialogView.findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) analyticsNotice.setVisibility(View.GONE);

		// Build the dialog
		return new AlertDialog.Builder(dialogContext)
			.setTitle(title)
			.setView(dialogView)
			.setPositiveButton(android.R.string.ok, null)
			.setIcon(R.drawable.ic_launcher_icon)
			.create();

	}

	/**
	 * Reads versionName from the PackageInfo of this app's own package.
	 */
	private static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// A failed lookup yields an empty string rather than an exception, so the dialog can
			// still be built.
			return "";
		}
	}

}
