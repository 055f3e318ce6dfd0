/*
 * A TextView that shows a number string with its middle masked by asterisks, always keeping the
 * string's length.
 */
package space.cymeria.cab.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import android.os.Build;

public class CabNumTextView extends TextView {

    public CabNumTextView(Context context) {
        super(context);
    }

    public CabNumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CabNumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CabNumTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setNumText(String numText) {
        // Null or empty input returns early and leaves whatever text was shown before.
        if (numText == null) {
            return;
        }

        int length = numText.length();

        if (length < 1) {
            return;
        }

        switch (length) {
            // One character is shown unmasked; two characters hide the first, e.g. "12" becomes
            // "*2".
            case 1:
                setText(numText);
                break;
            case 2:
                setText(String.format("*%s", numText.substring(1, 2)));
                break;
            case 3:
                setText(String.format("%s*%s", numText.substring(0, 1), numText.substring(2, 3)));
                break;
            case 4:
                setText(String.format("%s**%s", numText.substring(0, 1), numText.substring(3, 4)));
                break;
            case 5:
                setText(String.format("%s***%s", numText.substring(0, 1), numText.substring(4, 5)));
                break;
            default:
                // Six or more characters keep length/2 - 2 leading characters, mask four and keep
                // the rest. For 11 characters offsetEnd is 3, so "12345678901" becomes
                // "123****8901"; for 6 it is 1, giving the first character, four stars and the
                // last character.
                int offsetEnd = length / 2 - 2;
                setText(String.format("%s****%s", numText.substring(0, offsetEnd), numText.substring(offsetEnd + 4, length)));
        }
    }
}
