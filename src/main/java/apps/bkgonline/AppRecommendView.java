/*
 * Builds one horizontal row for a recommended app. The row and its optional install button share
 * this view as their click listener, so a tap anywhere on the row does the same thing as the
 * button: it opens the store listing for the app's package.
 */
package apps.bkgonline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the settings tab's recommended apps: the app's name and, where the install label
 * fits, an install button. A tap opens the app's store page.
 */
public class AppRecommendView extends LinearLayout implements View.OnClickListener {
    public final AppRecommendation app;

    public AppRecommendView(Context context, AppRecommendation app, boolean useInstallLabel) {
        super(context);
        this.app = app;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setOnClickListener(this);

        TextView title = new TextView(context);
        title.setText(app.name);
        // Zero width with weight 1 lets the title take whatever width the button leaves, so the
        // button keeps its natural size at the row's end.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (useInstallLabel) {
            Button install = new Button(context);
            install.setText(R.string.app_recommend_btn_install);
            install.setOnClickListener(this);
            addView(install);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + app.packageName)));
        } catch (ActivityNotFoundException e) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + app.packageName)));
        }
    }
}
