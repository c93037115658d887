/*
 * Callback through which the form dialog reports a skip or hands over its saved fields.
 */
package com.evsaro.counting.util;

public interface FormOptionListener {
    void onSkip();
    void onSave(FormField[] formFields);
}
