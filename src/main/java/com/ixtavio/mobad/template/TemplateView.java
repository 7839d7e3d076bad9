package com.ixtavio.mobad.template;

import android.view.View;

import com.ixtavio.mobad.template.data.TemplateData;

/**
 * An ad template: a view that shows TemplateData once rendered and tells its listener how the
 * render went and which of its controls were used.
 */
public interface TemplateView {
    /**
     * Set it before render, because the render result is sent during render and not kept.
     */
    void setListener(TemplateListener listener);

    /** Builds the views from the data; the result arrives at onRenderSuccess or onRenderFail. */
    void render(TemplateData data);

    View getView();

    /** Drops the views; the listener hears nothing afterwards. */
    void destroy();

    interface TemplateListener {
        void onRenderSuccess();

        void onRenderFail(int code);

        void onEvent(int code, String msg);

        void onVideoStart(long current, long total);

        /**
         * location holds x then y of the widget's top-left corner on the screen.
         */
        void onClick(View widget, int[] location);

        void onTouch(int[] location);

        void onPrivacyClick(View widget, int[] location);

        void onMuteClick(View widget, int[] location, boolean muteStatus);

        void onPermissionClick(View widget, int[] location);

        void onDescriptionClick(View widget, int[] location);

        /**
         * Comes on each attach to a window, again after a detach and reattach.
         */
        void onViewAttached();

        void onStatusChanged(int status);

        void onCloseClick(View widget, int[] location);

        void onCreativeClick(View widget, int[] location);

        void onButtonClick(View widget, int[] location);

        void onIconClick(View widget, int[] location);

        void onTitleClick(View widget, int[] location);

        void onVideoProgress(long current, long total);

        void onVideoPause(long current, long total);

        void onVideoComplete(long current, long total);

        void onImageClick(View widget, int[] location);

        void onVideoClick(View widget, int[] location);
    }
}
