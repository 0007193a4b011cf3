/*
 * Checks that a request built with only a URL sends a User-Agent naming the display's pixel width
 * and height and the SDK version, once the core is initialised with the test application.
 */
package zendezo.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.DisplayMetrics;

import com.elvatix.zendezo.core.ZendeZoCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeaderStringRequestTest {
    @Test
    public void userAgentNamesTheScreenSizeAndSdkVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ZendeZoCore.init(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height are joined by "*", so a 480-wide, 800-high display gives "480*800".
        assertEquals("Android;" + dm.widthPixels + "*" + dm.heightPixels + ";AdUnion4399/" + ZendeZoCore.getSdkVersion(),
                new HeaderStringRequest("http://localhost/", null, null).getHeaders().get("User-Agent"));
    }
}
