/*
 * Stand-in for ShowcaseView: a dark see-through overlay over the whole window with the title and
 * text, starting below the target point. Single-shot ids are kept in the "showcase_internal" prefs.
 */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends FrameLayout {
	private static final String PREFS = "showcase_internal";
	private static final long NO_SHOT = -1;

	private final Activity activity;
	private final LinearLayout texts;
	private final TextView title;
	private final TextView text;
	private Target target;
	private long shotId = NO_SHOT;

	private ShowcaseView(Activity activity) {
		super(activity);
		this.activity = activity;
		setBackgroundColor(0xCC000000);
		setClickable(true);
		texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(activity);
		title.setTextColor(Color.WHITE);
		title.setTextSize(24);
		text = new TextView(activity);
		text.setTextColor(Color.WHITE);
		texts.addView(title);
		texts.addView(text);
		addView(texts);
	}

	public static class Builder {
		private final ShowcaseView showcaseView;

		public Builder(Activity activity) {
			showcaseView = new ShowcaseView(activity);
		}

		public Builder setTarget(Target target) {
			showcaseView.target = target;
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			showcaseView.title.setText(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			showcaseView.text.setText(text);
			return this;
		}

		/** The stand-in keeps its own look. */
		public Builder setStyle(int theme) {
			return this;
		}

		public Builder singleShot(long shotId) {
			showcaseView.shotId = shotId;
			return this;
		}

		public Builder setOnClickListener(View.OnClickListener listener) {
			showcaseView.setOnClickListener(listener);
			return this;
		}

		/** Shows the showcase, unless its single-shot id was shown before: then it stays hidden. */
		public ShowcaseView build() {
			showcaseView.showUnlessShot();
			return showcaseView;
		}
	}

	private void showUnlessShot() {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (shotId != NO_SHOT) {
			if (prefs.getBoolean(key(shotId), false)) {
				return;
			}
			prefs.edit().putBoolean(key(shotId), true).apply();
		}
		Point point = target != null ? target.getPoint() : new Point(0, 0);
		int margin = 32;
		// Unlike the library, which draws a highlight around the target point, this stub uses the
		// target only to push the text down by its y value; for example, a point at y 100 gives a
		// top padding of 132.
		texts.setPadding(margin, point.y + margin, margin, margin);
		((ViewGroup) activity.getWindow().getDecorView()).addView(this,
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void hide() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}

	public boolean isShowing() {
		return getParent() != null;
	}

	public CharSequence getContentTitle() {
		return title.getText();
	}

	public CharSequence getContentText() {
		return text.getText();
	}

	public static void resetSingleShot(Context context, long shotId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key(shotId)).apply();
	}

	private static String key(long shotId) {
		return "hasShot" + shotId;
	}
}
