/*
 * Width and height are fixed at construction and read back unchanged; the constructor accepts any
 * int, zero or negative included.
 */
package com.ixtavio.mobad.template.model;

/** Size of a template in pixels. */
public class TemplateSize {
    private final int width;
    private final int height;

    public TemplateSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
