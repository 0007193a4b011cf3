/*
 * Builders and callback interfaces for the floating ball. PopupBuilder carries the activity and
 * two offsets into the AssistPopup constructor. PromptBuilder gives a Prompt with empty-string and
 * false defaults, whose text fields are final once built.
 */
package floatball;

import android.app.Activity;

class AssistPopupFactory {

    static PopupBuilder create(Activity activity) {
        return new PopupBuilder(activity);
    }

    interface OnStateListener {
        void onTriggered();
    }

    interface OnActionListener {
        void onConfirmed();
    }

    static class PromptBuilder {

        String title = "";
        String content = "";
        boolean hasLink = false;
        boolean cancelable = false;

        PromptBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        PromptBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        PromptBuilder setHasLink(boolean hasLink) {
            this.hasLink = hasLink;
            return this;
        }

        PromptBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        Prompt build() {
            return new Prompt(this);
        }
    }

    static class PopupBuilder {

        /**
         * Read by AssistPopup as the icon style; the controller fills it with the logo style
         * index.
         */
        int yOffset = 0;
        /**
         * Read by AssistPopup as the ball direction; the controller fills it with the saved
         * position's ordinal.
         */
        int xOffset = 0;
        final Activity activity;

        PopupBuilder(Activity activity) {
            this.activity = activity;
        }

        PopupBuilder setYOffset(int yOffset) {
            this.yOffset = yOffset;
            return this;
        }

        PopupBuilder setXOffset(int xOffset) {
            this.xOffset = xOffset;
            return this;
        }
    }

    static class Prompt {

        final String title;
        final String content;
        final boolean hasLink;
        final boolean cancelable;
        /**
         * Not set by the constructor; these keep Java defaults (null and 0) until assigned.
         */
        String[] lines;
        float textSize;
        float padding;
        float lineSpacing;

        Prompt(PromptBuilder builder) {
            this.title = builder.title;
            this.content = builder.content;
            this.hasLink = builder.hasLink;
            this.cancelable = builder.cancelable;
        }
    }
}
