/*
 * Builds JavaScript source in one StringBuilder through chained calls, each appending to the end,
 * so the order of the calls is the order of the code. execute then runs the text built so far in a
 * WebView as a javascript: URL. Nothing clears the builder, so calls made after execute extend the
 * same code.
 */
package com.brariMex.spapi.webApi.util.js;

import android.webkit.WebView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a JavaScript command piece by piece, e.g. $("body").trigger("touchendx", [{}]);
 */
public class JavaScriptCommand {

    private final StringBuilder code = new StringBuilder();

    /**
     * The selector is quoted and escaped, so jQuery("body") appends $("body").
     */
    public @NotNull JavaScriptCommand jQuery(final @NotNull String selector) {
        code.append("$(").append(JavaScript.wrapInQuotes(selector)).append(')');
        return this;
    }

    public @NotNull JavaScriptCommand triggerEvent(final @NotNull JavaScriptCommand target, final @NotNull String event,
                                                   final @Nullable JSObject... params) {
        // The target's text is read once, at this call, and copied in as the receiver of the
        // trigger.
        return triggerEvent(target.toString(), event, params);
    }

    /**
     * The jQuery trigger call on the target's source; parameters go in as the extra-parameters
     * array.
     */
    public @NotNull JavaScriptCommand triggerEvent(final @NotNull String target, final @NotNull String event,
                                                   final @Nullable JSObject... params) {
        code.append(target).append(".trigger(").append(JavaScript.wrapInQuotes(event));
        // With null or no parameters no array is written, giving e.g. $("body").trigger("tap").
        if (params != null && params.length > 0) {
            code.append(", ");
            appendArguments('[', params, ']');
        }
        code.append(')');
        return this;
    }

    public @NotNull JavaScriptCommand function(final @NotNull String object, final @NotNull String function,
                                               final @Nullable JSObject... params) {
        code.append(object).append('.').append(function);
        // Unlike triggerEvent, the parentheses are always written, so null or no parameters give
        // object.function().
        appendArguments('(', params, ')');
        return this;
    }

    /**
     * Nothing adds the semicolon by itself, so a statement is only closed where this is called.
     */
    public @NotNull JavaScriptCommand terminate() {
        code.append(';');
        return this;
    }

    public void execute(final @NotNull WebView webView) {
        // Runs everything appended so far.
        webView.loadUrl("javascript:" + code);
    }

    public static @NotNull String conditional(final @NotNull String condition, final @NotNull JavaScriptCommand command) {
        // The command is inserted as its text, e.g. if (x) $("a").trigger("b");, so it should
        // already be terminated.
        return "if (" + condition + ") " + command;
    }

    /**
     * The caller picks the brackets: [ ] for the trigger's parameter array, ( ) for a call's
     * arguments.
     */
    private void appendArguments(final char open, final @Nullable JSObject[] params, final char close) {
        code.append(open);
        for (int i = 0; params != null && i < params.length; i++) {
            if (i > 0) {
                code.append(", ");
            }
            // StringBuilder writes a null item as null, which is also its JavaScript source.
            code.append(params[i]);
        }
        code.append(close);
    }

    @Override
    public String toString() {
        return code.toString();
    }

}
