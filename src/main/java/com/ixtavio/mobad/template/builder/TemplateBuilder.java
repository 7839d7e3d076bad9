/*
 * Builds an ad's views from plain Android views inside one vertical root that exists from
 * construction on. A factory fixes the kind, the caller sets a listener and calls render, which
 * first decodes every image file and only then replaces the root's children with a header, the
 * images or icon row, and the app info row. A failure at any step reports "render_fail" and
 * reaches onRenderFail. A success reports "render_success" and reaches onRenderSuccess. After
 * destroy, the listener is gone and render, the attach callback and the link handlers do nothing;
 * the close control still reports "close" to the reporter.
 */
package com.ixtavio.mobad.template.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavio.mobad.core.TemplateReporter;
import com.ixtavio.mobad.template.TemplateView;
import com.ixtavio.mobad.template.data.TemplateAppInfo;
import com.ixtavio.mobad.template.data.TemplateData;
import com.ixtavio.mobad.template.model.TemplateSize;

import java.util.ArrayList;
import java.util.List;

/**
 * The template family, built from plain Android views: the icon template (icon beside title and
 * description), the small-image template (the first image in the icon's place), the image template
 * (one large image) and the group template (images side by side).
 * Each shows the ad label, logo, close control, button and, when given, the app info with its
 * privacy, permission and description links. Clicks elsewhere stay with the views the ad network
 * binds. An image that cannot be read fails the render.
 */
public class TemplateBuilder implements TemplateView {
    /** Render failure: no data to show. */
    public static final int RENDER_NO_DATA = 1001;
    /** Render failure: an image file is missing or unreadable. */
    public static final int RENDER_IMAGE_FAILED = 1002;

    /**
     * The kind picks the data read by render: the icon kind reads the icon and its text, every
     * other kind reads the image list. The icon and small kinds share the row layout.
     */
    protected static final int KIND_ICON = 1;
    protected static final int KIND_IMAGE = 2;
    protected static final int KIND_GROUP = 3;
    protected static final int KIND_SMALL = 4;

    private final Context context;
    private final TemplateSize size;
    private final int templateId;
    private final TemplateReporter reporter;
    private final boolean hideClose;
    private final int kind;
    /**
     * Handed out by getView before any render; render only swaps its children, so a caller holding
     * the root sees each new render.
     */
    private final LinearLayout root;
    /**
     * Created once and re-added to each new header. This works because render's removeAllViews
     * detaches it first; a view that still has a parent cannot be added again.
     */
    private final View logoView;
    private TemplateListener listener;
    private boolean destroyed;

    public static TemplateView createIconTemplate(Context context, TemplateSize size, int templateId, TemplateReporter reporter, boolean hideClose) {
        return new TemplateBuilder(context, size, templateId, reporter, hideClose, KIND_ICON);
    }

    public static TemplateView createImageTemplate(Context context, TemplateSize size, int templateId, TemplateReporter reporter, boolean hideClose) {
        return new TemplateBuilder(context, size, templateId, reporter, hideClose, KIND_IMAGE);
    }

    public static TemplateView createGroupTemplate(Context context, TemplateSize size, int templateId, TemplateReporter reporter, boolean hideClose) {
        return new TemplateBuilder(context, size, templateId, reporter, hideClose, KIND_GROUP);
    }

    protected TemplateBuilder(Context context, TemplateSize size, int templateId, TemplateReporter reporter, boolean hideClose, int kind) {
        this.context = context;
        this.size = size;
        this.templateId = templateId;
        this.reporter = reporter;
        this.hideClose = hideClose;
        this.kind = kind;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // Fires on every attach to a window, not only the first, so the listener may hear
        // onViewAttached more than once.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!destroyed && listener != null) {
                    listener.onViewAttached();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        // The logo: a solid blue rounded block.
        logoView = new View(context);
        GradientDrawable logo = new GradientDrawable();
        logo.setColor(0xFF1E6FD9);
        logo.setCornerRadius(4f);
        logoView.setBackground(logo);
    }

    /** The logo view; it exists before render so that it can be handed on as a click view. */
    public View getLogoView() {
        return logoView;
    }

    @Override
    public void setListener(TemplateListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public void render(TemplateData data) {
        if (destroyed) {
            return;
        }
        if (data == null) {
            fail(RENDER_NO_DATA);
            return;
        }
        // The two lists are read by the same index, so each image's text becomes the content
        // description of the image at that position.
        List<String> paths = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        if (kind == KIND_ICON) {
            paths.add(data.getIcon());
            texts.add(data.getIconText());
        } else {
            paths.addAll(data.getImages());
            texts.addAll(data.getImageTexts());
        }
        // Every bitmap is decoded before the root is cleared, so a failed render leaves the
        // previous content on screen.
        List<Bitmap> bitmaps = new ArrayList<>();
        for (String path : paths) {
            // A null or empty path counts as unreadable, just like a file that BitmapFactory
            // cannot decode.
            Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                fail(RENDER_IMAGE_FAILED);
                return;
            }
            bitmaps.add(bitmap);
        }
        // Catches an empty image list from a non-icon kind, which would otherwise render with no
        // image at all.
        if (bitmaps.isEmpty()) {
            fail(RENDER_IMAGE_FAILED);
            return;
        }
        root.removeAllViews();
        root.addView(buildHeader(data));
        if (kind == KIND_ICON || kind == KIND_SMALL) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The icon is a square a third of the template's height; for example, a height of 300
            // px gives a 100 px side.
            int side = size.getHeight() / 3;
            row.addView(image(bitmaps.get(0), texts.get(0)), new LinearLayout.LayoutParams(side, side));
            row.addView(buildTexts(data), new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(buildButton(data));
            root.addView(row);
        } else {
            LinearLayout images = new LinearLayout(context);
            // The image kind uses the full height and the group kind half of it, so a height of
            // 300 gives 300 or 150. Weight 1 on each image splits the width equally, so three
            // group images each take a third.
            int height = kind == KIND_IMAGE ? size.getHeight() : size.getHeight() / 2;
            for (int i = 0; i < bitmaps.size(); i++) {
                images.addView(image(bitmaps.get(i), texts.get(i)), new LinearLayout.LayoutParams(0, height, 1f));
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            root.addView(images, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(buildTexts(data), new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(buildButton(data));
            root.addView(row);
        }
        if (data.getAppInfo() != null) {
            root.addView(buildAppInfo(data.getAppInfo()));
        }
        // The reporter hears the outcome before the listener does.
        report("render_success");
        if (listener != null) {
            listener.onRenderSuccess();
        }
    }

    @Override
    public void destroy() {
        // The flag stops later renders and click callbacks. Clearing the children frees the
        // bitmaps' views, but the root itself stays usable.
        destroyed = true;
        listener = null;
        root.removeAllViews();
    }

    /**
     * Does not check destroyed; render calls it only after its own check.
     */
    private void fail(int code) {
        report("render_fail");
        if (listener != null) {
            listener.onRenderFail(code);
        }
    }

    private void report(String event) {
        if (reporter != null) {
            reporter.onTemplateEvent(templateId, event);
        }
    }

    private View buildHeader(TemplateData data) {
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text(data.getAdLabel(), 11, Color.DKGRAY));
        if (data.isShowLogo()) {
            // The 40 by 20 size is in pixels, not dp.
            header.addView(logoView, new LinearLayout.LayoutParams(40, 20));
        }
        // The weighted spacer takes up all leftover width, which pushes the close control to the
        // right edge.
        header.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
        if (!hideClose) {
            TextView close = text("×", 16, Color.DKGRAY);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reported before the destroyed check, so the reporter hears a close even
                    // after destroy, while the listener does not.
                    report("close");
                    if (!destroyed && listener != null) {
                        listener.onCloseClick(v, location(v));
                    }
                }
            });
            header.addView(close);
        }
        return header;
    }

    private View buildTexts(TemplateData data) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(text(data.getTitle(), 15, Color.BLACK));
        column.addView(text(data.getDescription(), 12, Color.DKGRAY));
        return column;
    }

    private View buildButton(TemplateData data) {
        TextView button = text(data.getButtonText(), 13, Color.WHITE);
        button.setBackgroundColor(0xFF1E6FD9);
        button.setPadding(16, 8, 16, 8);
        return button;
    }

    private View buildAppInfo(TemplateAppInfo appInfo) {
        LinearLayout row = new LinearLayout(context);
        // The labels read "version" and "developer"; the three links read "privacy", "permissions"
        // and "introduction".
        row.addView(text("版本 " + appInfo.getVersionName() + "  开发者 " + appInfo.getAuthorName(), 10, Color.DKGRAY));
        row.addView(link("隐私", 0));
        row.addView(link("权限", 1));
        row.addView(link("介绍", 2));
        return row;
    }

    // area: 0 privacy, 1 permissions, 2 description
    private View link(String label, final int area) {
        TextView link = text(label, 10, 0xFF1E6FD9);
        link.setPadding(12, 0, 0, 0);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (destroyed || listener == null) {
                    return;
                }
                // Any area other than 0 or 1 is treated as the description link.
                if (area == 0) {
                    listener.onPrivacyClick(v, location(v));
                } else if (area == 1) {
                    listener.onPermissionClick(v, location(v));
                } else {
                    listener.onDescriptionClick(v, location(v));
                }
            }
        });
        return link;
    }

    private ImageView image(Bitmap bitmap, String text) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(bitmap);
        view.setContentDescription(text);
        return view;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // TextView.setTextSize with one argument takes the value in sp.
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    private static int[] location(View v) {
        int[] location = new int[2];
        // Filled with the view's screen x and y at the moment of the click.
        v.getLocationOnScreen(location);
        return location;
    }
}
