/*
 * Builds template ads of three kinds (small image, large image and image group) on the shared
 * TemplateBuilder base, and adapts its TemplateListener callbacks onto a TemplateAdListener. Each
 * factory passes the same arguments plus one kind constant to a private constructor, so instances
 * come only from the factories. setListener wraps the caller's listener in an anonymous
 * TemplateListener that forwards each callback, renaming some on the way.
 */
package com.ixtavio.mobad.template.impl;

import android.content.Context;
import android.view.View;

import com.ixtavio.mobad.core.TemplateReporter;
import com.ixtavio.mobad.template.TemplateAd;
import com.ixtavio.mobad.template.builder.TemplateBuilder;
import com.ixtavio.mobad.template.model.TemplateSize;

/**
 * The template family's views, heard through a TemplateAdListener: what the views report reaches
 * that listener's matching member (a description click is an introduction click, a touch an area
 * click); reports that it has no member for are dropped.
 */
public class TemplateAdImpl extends TemplateBuilder implements TemplateAd {

    public static TemplateAd createSmallImage(Context context, TemplateSize size, int templateId, TemplateReporter reporter, boolean hideClose) {
        return new TemplateAdImpl(context, size, templateId, reporter, hideClose, KIND_SMALL);
    }

    public static TemplateAd createLargeImage(Context context, TemplateSize size, int templateId, TemplateReporter reporter, boolean hideClose) {
        return new TemplateAdImpl(context, size, templateId, reporter, hideClose, KIND_IMAGE);
    }

    public static TemplateAd createGroupImage(Context context, TemplateSize size, int templateId, TemplateReporter reporter, boolean hideClose) {
        return new TemplateAdImpl(context, size, templateId, reporter, hideClose, KIND_GROUP);
    }

    /**
     * Private, so the three factories are the only way to create one; kind is the only argument
     * that tells their ads apart.
     */
    private TemplateAdImpl(Context context, TemplateSize size, int templateId, TemplateReporter reporter, boolean hideClose, int kind) {
        super(context, size, templateId, reporter, hideClose, kind);
    }

    /** The view that shows the ad's content; it exists before render, so it can be bound for clicks. */
    public View getContentView() {
        return getView();
    }

    @Override
    public void setListener(final TemplateAdListener listener) {
        // A null listener passes null on to the base rather than a wrapper. A non-null one is
        // captured by the wrapper and called for every forwarded report.
        setListener(listener == null ? null : new TemplateListener() {
            @Override
            public void onRenderSuccess() {
                listener.onRenderSuccess();
            }

            @Override
            public void onRenderFail(int code) {
                listener.onRenderFail(code);
            }

            // onEvent and onViewAttached stop here, as do the empty creative, button, icon, title
            // and image click handlers below, so those reports never reach the caller.
            @Override
            public void onEvent(int code, String msg) {
            }

            @Override
            public void onVideoStart(long current, long total) {
                listener.onVideoStart(current, total);
            }

            // A general click on the ad reaches the caller as onAdClick, with the same widget and
            // screen location.
            @Override
            public void onClick(View widget, int[] location) {
                listener.onAdClick(widget, location);
            }

            // A touch carries only a location, no widget, and reaches the caller as an area click.
            @Override
            public void onTouch(int[] location) {
                listener.onAreaClick(location);
            }

            @Override
            public void onPrivacyClick(View widget, int[] location) {
                listener.onPrivacyClick(widget, location);
            }

            // muteStatus is not passed on: the listener's onMuteClick takes only the widget and
            // location.
            @Override
            public void onMuteClick(View widget, int[] location, boolean muteStatus) {
                listener.onMuteClick(widget, location);
            }

            @Override
            public void onPermissionClick(View widget, int[] location) {
                listener.onPermissionClick(widget, location);
            }

            @Override
            public void onDescriptionClick(View widget, int[] location) {
                listener.onIntroductionClick(widget, location);
            }

            @Override
            public void onViewAttached() {
            }

            // onStatusChanged becomes onStatusChange; the status int passes through unchanged.
            @Override
            public void onStatusChanged(int status) {
                listener.onStatusChange(status);
            }

            @Override
            public void onCloseClick(View widget, int[] location) {
                listener.onCloseClick(widget, location);
            }

            @Override
            public void onCreativeClick(View widget, int[] location) {
            }

            @Override
            public void onButtonClick(View widget, int[] location) {
            }

            @Override
            public void onIconClick(View widget, int[] location) {
            }

            @Override
            public void onTitleClick(View widget, int[] location) {
            }

            // Video progress, pause and completion pass current and total through unchanged, as
            // onVideoStart does above.
            @Override
            public void onVideoProgress(long current, long total) {
                listener.onVideoProgress(current, total);
            }

            @Override
            public void onVideoPause(long current, long total) {
                listener.onVideoPause(current, total);
            }

            @Override
            public void onVideoComplete(long current, long total) {
                listener.onVideoComplete(current, total);
            }

            @Override
            public void onImageClick(View widget, int[] location) {
            }

            @Override
            public void onVideoClick(View widget, int[] location) {
                listener.onVideoClick(widget, location);
            }
        });
    }
}
