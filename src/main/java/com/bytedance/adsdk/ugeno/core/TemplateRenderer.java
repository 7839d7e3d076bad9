/*
 * Turns a JSON template into a tree of LinearLayouts, TextViews and Buttons with data values
 * filled in, and wires clicks to the listener. render guards build, which recurses through
 * children and throws on an unknown type or a bad colour, so one bad node makes the whole tree
 * null. bind fills placeholders, and each view with an event joins eventViews so release can
 * detach it. The listener is read at click time, so setting it later, or to null, also affects
 * views already rendered.
 */
package com.bytedance.adsdk.ugeno.core;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模板渲染：由模板 JSON 与数据生成 Android 视图，点击带 event 的视图时发出事件。
 * <p>
 * A node is {"type": "column" | "row" | "text" | "button", "id", "text", "textSize" (sp),
 * "textColor", "background", "padding" (dp), "visible", "event", "children"}; "${key}" in
 * "text" and "visible" takes the data's value, and "visible" resolving to "false" hides the view.
 * The id becomes the view's tag; a node's "event" object becomes the event's params.
 */
public class TemplateRenderer implements EventListener.Source {

    /**
     * Captures the key between "${" and the first "}"; "${}" gives an empty key.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

    private final Context context;

    private EventListener eventListener;

    /**
     * Views given click listeners, kept so release can clear them; the list grows with each render
     * until release empties it.
     */
    private final List<View> eventViews = new ArrayList<>();

    public TemplateRenderer(Context context) {
        this.context = context;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The template's view tree, or null when the template is malformed.
     */
    public View render(JSONObject template, JSONObject values) {
        try {
            // Null values act as an empty object, so every placeholder becomes empty text.
            return build(template, values == null ? new JSONObject() : values);
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The rendered views raise no more events.
     */
    public void release() {
        for (View view : eventViews) view.setOnClickListener(null);
        eventViews.clear();
    }

    private View build(JSONObject node, JSONObject values) throws JSONException {
        String type = node.getString("type");
        View view;
        switch (type) {
            case "column":
            case "row":
                LinearLayout layout = new LinearLayout(context);
                // Any type but "row" lays out vertically.
                layout.setOrientation("row".equals(type) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);
                JSONArray children = node.optJSONArray("children");
                for (int i = 0; children != null && i < children.length(); i++) {
                    layout.addView(build(children.getJSONObject(i), values));
                }
                view = layout;
                break;
            case "text":
            case "button":
                // Button extends TextView, so this one branch styles both.
                TextView text = "button".equals(type) ? new Button(context) : new TextView(context);
                text.setText(bind(node.optString("text"), values));
                text.setGravity(Gravity.CENTER);
                // The size is in sp: 16 renders at 16 scaled pixels whatever the screen density.
                if (node.has("textSize")) text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) node.getDouble("textSize"));
                if (node.has("textColor")) text.setTextColor(Color.parseColor(node.getString("textColor")));
                view = text;
                break;
            default:
                throw new JSONException("unknown view type " + type);
        }
        if (node.has("id")) view.setTag(node.getString("id"));
        if (node.has("background")) view.setBackgroundColor(Color.parseColor(node.getString("background")));
        // Padding is in dp and 0 when absent; at density 2.0 a padding of 8 gives 16 px, truncated
        // by the cast.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, node.optInt("padding"),
                context.getResources().getDisplayMetrics());
        // Set even when 0, replacing any padding the widget had.
        view.setPadding(padding, padding, padding, padding);
        // Only the exact text "false" after binding hides the view: "${shown}" with {"shown":
        // "false"} hides it, while a missing key gives "" and keeps it visible.
        if ("false".equals(bind(node.optString("visible", "true"), values))) view.setVisibility(View.GONE);
        final JSONObject event = node.optJSONObject("event");
        if (event != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click makes a new UgenEvent over the same event object, names this
                    // renderer as the source and passes no callback.
                    if (eventListener != null) eventListener.onEvent(new UgenEvent(event), TemplateRenderer.this, null);
                }
            });
            eventViews.add(view);
        }
        return view;
    }

    /**
     * Replaces each placeholder with the value's text, "" for a missing key: "Win ${amount}" with
     * {"amount": 50} gives "Win 50".
     */
    private static String bind(String text, JSONObject values) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps "$" and "\" in values literal instead of reading them as
            // group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(values.optString(matcher.group(1))));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
