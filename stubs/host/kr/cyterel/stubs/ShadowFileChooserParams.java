// Stand-in for the WebView engine's part of FileChooserParams.parseResult, which Robolectric's
// WebView lacks: the picked files of an OK result, from its data or clip data, else null.
// robolectric.properties names it.
package kr.cyterel.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip == null) return data.getData() == null ? null : new Uri[] {data.getData()};
        Uri[] picked = new Uri[clip.getItemCount()];
        for (int index = 0; index < picked.length; index++) picked[index] = clip.getItemAt(index).getUri();
        return picked;
    }
}
