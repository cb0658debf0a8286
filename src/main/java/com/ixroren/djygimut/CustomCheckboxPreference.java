/*
 * A checkbox preference that acts like the support library's CheckBoxPreference, except that each
 * time its row is bound the title TextView is switched from single-line to multi-line. The four
 * constructors pass straight through to the matching superclass ones.
 */
package com.ixroren.djygimut;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Looked up by the platform title id; the null check covers a row layout that has no such
        // view.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Let long titles wrap
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
