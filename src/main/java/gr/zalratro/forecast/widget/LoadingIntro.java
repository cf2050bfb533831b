/*
 * Shows a loading screen while a place loads: a muted rain clip played once from the app's raw
 * resources, a spinner, and a caption naming the query. The video sits in a stage frame whose size
 * onSizeChanged recomputes to 16:9 on every resize, and stop() ends playback.
 */
package gr.zalratro.forecast.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

final class LoadingIntro extends LinearLayout {
    final FrameLayout stage;
    final VideoView video;
    final TextView caption;
    /**
     * Screen density, used to scale the fixed sizes below into pixels.
     */
    private final float density;

    LoadingIntro(Activity activity, String query) {
        super(activity);
        density = getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF0A0815);
        int pad = Math.round(12 * density);
        setPadding(pad, pad, pad, pad);

        stage = new FrameLayout(activity);
        video = new VideoView(activity);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        stage.addView(video, videoParams);
        // This 180-unit height is only the starting size; onSizeChanged replaces these layout
        // params.
        addView(stage, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(180 * density)
        ));

        video.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.rain));
        video.setOnPreparedListener(player -> {
            player.setVolume(0f, 0f);
            player.setLooping(false);
            video.start();
        });
        // Returning true marks the error as handled, so only the video is hidden while the spinner
        // and caption stay.
        video.setOnErrorListener((player, what, extra) -> {
            video.setVisibility(GONE);
            return true;
        });

        ProgressBar progress = new ProgressBar(activity);
        int size = Math.round(28 * density);
        LayoutParams progressParams = new LayoutParams(size, size);
        progressParams.topMargin = pad;
        addView(progress, progressParams);

        caption = new TextView(activity);
        // A null query leaves just the surrounding text.
        caption.setText("Φορτώνει η περιοχή " + (query == null ? "" : query) + "…");
        caption.setTextColor(0xFFD4E5F2);
        caption.setTextSize(15);
        caption.setGravity(Gravity.CENTER);
        caption.setTypeface(Typeface.createFromAsset(activity.getAssets(), "google.ttf"));
        caption.setPadding(pad, pad, pad, pad);
        addView(caption, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Fit a 16:9 video stage into the space left above the progress bar and caption.
        int availableWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        // 96 scaled units are held back for the spinner and caption, and max(1, …) keeps both
        // sizes positive. Example at density 2 (24 px padding) on a 1080×1600 view: available
        // space is 1032×1360, stage height is min(1360, 581) = 581, and width is min(1032, 1033) =
        // 1032.
        int availableHeight = Math.max(1, height - getPaddingTop() - getPaddingBottom() - Math.round(96 * density));
        int stageHeight = Math.min(availableHeight, Math.round(availableWidth * 9f / 16f));
        int stageWidth = Math.min(availableWidth, Math.round(stageHeight * 16f / 9f));
        LayoutParams params = new LayoutParams(stageWidth, stageHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        stage.setLayoutParams(params);
    }

    /**
     * Not called within this class, so its owner must call it to halt playback.
     */
    void stop() {
        video.stopPlayback();
    }
}
