/*
 * Holds one analytics hit as category, action and label strings plus a numeric value, which the
 * only constructor leaves null. The static factories build UI, permission and REST-response events
 * from the nested enums, using each constant's name as its string. AnalyticsReporter reads the
 * package-visible fields directly, so the strings chosen here are exactly what gets sent.
 */
package com.garleto.googleurlshortener.log;

import android.text.TextUtils;

public final class AnalyticsEvent {
    /**
     * Package-visible so AnalyticsReporter can read them without getters; a null field is left out
     * of the hit.
     */
    final String category;
    final String action;
    final String label;
    /**
     * Boxed so that null can mean "no value"; the reporter only sets a value on the hit when this
     * is non-null.
     */
    final Long value;

    public AnalyticsEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = null;
    }

    @Override
    public String toString() {
        return "[category=" + category + " action=" + action + " label=" + label + " value=" + value + "]";
    }

    /**
     * None of these enums override toString, so each constant's name is the reported string, and
     * renaming a constant changes the data sent.
     */
    public enum EventCategory {
        UI,
        REST_RESPONSE,
        PERMISSION,
        DEBUG
    }

    public enum EventAction {
        // UI events
        UI_SHORTEN_URL,
        UI_OPEN_ANALYTICS_ACTIVITY,
        UI_OPEN_LOGIN_ACTIVITY,
        UI_BEAM_URL,
        UI_SHARE_QR_CODE,
        UI_SAVE_QR_CODE,
        UI_VITAL_RATIONALE_SHOW,
        UI_VITAL_RATIONALE_SIGN_OUT,
        UI_VITAL_RATIONALE_CONTINUE,
        UI_VITAL_RATIONALE_CANCEL,
        UI_OPEN_PRIVACY_POLICY,
        // PERMISSION
        PERMISSION_REQUEST,
        PERMISSION_RESULT_GRANTED,
        PERMISSION_RESULT_DENIED,
        PERMISSION_RESULT_DENIED_FOREVER,
        // REST responses
        REST_SHORTEN_URL,
        REST_GET_HISTORY,
        REST_GET_ANALYTICS,
        // Debug
        DEBUG_DB_UPGRADE;
    }

    public enum EventSource {
        UI_FROM_LOGIN_ACTIVITY,
        UI_FROM_HOME_ACTIVITY,
        UI_FROM_SETTINGS_ACTIVITY,
        UI_FROM_SHORTEN_ACTIVITY,
        UI_FROM_ANALYTICS_ACTIVITY,
        UI_FROM_DISAMBIGUATION_ACTIVITY,
        UI_FROM_LICENSE_ACTIVITY,
        UI_FROM_URL_LIST,
        UI_FROM_SEARCH,
        UI_FROM_VIEW_ACTION,
        UI_FROM_NOTIFICATION,
        UI_WITH_COLOR
    }

    /**
     * With a null or empty label, the label is the source name alone; otherwise the source and
     * label are joined by an underscore, so UI_FROM_URL_LIST with "copy" gives
     * "UI_FROM_URL_LIST_copy".
     */
    public static AnalyticsEvent uiEvent(EventAction action, EventSource source, String label) {
        String fullLabel = (TextUtils.isEmpty(label)) ? source.toString() : source.toString() + "_" + label;
        return new AnalyticsEvent(EventCategory.UI.toString(), action.toString(), fullLabel);
    }

    /**
     * Only builds denial events: permanentlyDenied picks DENIED_FOREVER over DENIED, and the
     * permission string itself becomes the label.
     */
    public static AnalyticsEvent permissionEvent(String permission, boolean permanentlyDenied) {
        return new AnalyticsEvent(
                EventCategory.PERMISSION.toString(),
                permanentlyDenied ? EventAction.PERMISSION_RESULT_DENIED_FOREVER.toString() : EventAction.PERMISSION_RESULT_DENIED.toString(),
                permission);
    }

    /**
     * The HTTP status code becomes the label as decimal text, so 404 gives "404".
     */
    public static AnalyticsEvent restResponseEvent(EventAction action, int statusCode) {
        return new AnalyticsEvent(EventCategory.REST_RESPONSE.toString(), action.toString(), Integer.toString(statusCode));
    }
}
