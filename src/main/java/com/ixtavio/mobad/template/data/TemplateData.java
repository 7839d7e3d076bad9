/*
 * Collects what a template shows through chained setters, each returning the same object so calls
 * can be strung together, and hands the values back through plain getters. Fields stay null, or
 * false for showLogo, until set. The image list and its text list grow only together through
 * addImage, so an image's text sits at the same index as the image.
 */
package com.ixtavio.mobad.template.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What a template shows. Image and icon entries are local file paths, each with a text that
 * describes it (may be empty).
 */
public class TemplateData {
    private String title;
    private String description;
    private boolean showLogo;
    private String adLabel;
    private String buttonText;
    private String icon;
    private String iconText;
    /**
     * images and imageTexts stay the same length: entry i of imageTexts describes entry i of
     * images.
     */
    private final List<String> images = new ArrayList<>();
    private final List<String> imageTexts = new ArrayList<>();
    private TemplateAppInfo appInfo;

    public TemplateData setTitle(String title) {
        this.title = title;
        return this;
    }

    public TemplateData setDescription(String description) {
        this.description = description;
        return this;
    }

    public TemplateData setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
        return this;
    }

    public TemplateData setAdLabel(String adLabel) {
        this.adLabel = adLabel;
        return this;
    }

    public TemplateData setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public TemplateData setIcon(String path, String text) {
        this.icon = path;
        this.iconText = text;
        return this;
    }

    /**
     * Adding image A then image B gives images [A, B] and imageTexts [textA, textB].
     */
    public TemplateData addImage(String path, String text) {
        images.add(path);
        imageTexts.add(text);
        return this;
    }

    public TemplateData setAppInfo(TemplateAppInfo appInfo) {
        this.appInfo = appInfo;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public String getAdLabel() {
        return adLabel;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconText() {
        return iconText;
    }

    /**
     * Returns the list itself, not a copy, so adding to it here breaks the pairing with
     * getImageTexts.
     */
    public List<String> getImages() {
        return images;
    }

    public List<String> getImageTexts() {
        return imageTexts;
    }

    public TemplateAppInfo getAppInfo() {
        return appInfo;
    }
}
