package com.ixtavio.mobad.core;

/**
 * Handed in by the mediation caller: hears what a template does (events such as "render_success",
 * "render_fail", "close"), tagged with the template's id.
 */
public interface TemplateReporter {
    /**
     * templateId is the one the template was created with.
     */
    void onTemplateEvent(int templateId, String event);
}
