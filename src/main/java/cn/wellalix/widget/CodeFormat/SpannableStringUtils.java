/*
 * hh joins any number of SpannableStrings in order into one, keeping each part's spans, so colored
 * pieces form a single label.
 */
package cn.wellalix.widget.CodeFormat;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

public class SpannableStringUtils {

    public static SpannableString hh(SpannableString... spans) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (SpannableString span : spans) {
            builder.append(span);

        }

        return new SpannableString(builder);
    }
}
