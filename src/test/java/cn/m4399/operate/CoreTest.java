/*
 * Robolectric tests for the core helpers: resource lookup by name, Result codes and the config
 * file reader. Before each test, setUp registers the test application through an
 * AppContext.AnimState, as the SDK's init does. The tests then compare each helper's answer with
 * the app's own resources, density and files.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import result.Result;

/** The rules of the core classes that every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new AppContext.AnimState(app); // as OperateSdk.initSdk does
    }

    @Test
    public void resourcesAreLookedUpByNameInTheAppsRes() {
        int id = ResUtils.stringId("m4399_network_error_timeout");
        assertTrue(id != 0);
        assertEquals(app.getString(id), ResUtils.getString("m4399_network_error_timeout"));
        // An unknown name yields id 0 instead of throwing.
        assertEquals(0, ResUtils.layout("no_such_layout"));
        // dpToPx(10) must equal density times 10, within a tolerance of one pixel.
        assertEquals(app.getResources().getDisplayMetrics().density * 10, ResUtils.dpToPx(10), 1);
    }

    @Test
    public void resultCarriesCodesAndTellsNetworkErrorsApart() {
        // Code 187 built from a string id: the message must match the resource text, and the code
        // must count as a network error.
        Result<String> timeout = new Result<>(187, false, ResUtils.stringId("m4399_network_error_timeout"));
        assertEquals(ResUtils.getString("m4399_network_error_timeout"), timeout.message());
        assertTrue(timeout.isNetworkError());
        assertTrue(new Result<>(184, false, "").isNetworkError());
        assertFalse(new Result<>(185, false, "").isNetworkError());
        assertFalse(new Result<>(186, false, "").isNetworkError());

        // Adding data to a copy keeps code 187 and the failed flag, and hasData() turns true.
        Result<String> withData = new Result<>(timeout, "x");
        assertEquals(187, withData.code());
        assertFalse(withData.isSuccess());
        assertTrue(withData.hasData());
        assertTrue(Result.SUCCESS.isSuccess());
        assertTrue(new Result<>(Result.CANCELLED).isCancelled());
        assertFalse(Result.FAILURE.isCancelled());
    }

    @Test
    public void settingsAreReadFromTheAppsConfigFileWhenAsked() throws Exception {
        // While no config file exists, the given default 7 comes back.
        assertEquals(7, ConfigReader.getInt("server_environment_key", 7));
        // The file goes to config/operate.properties under the app's external files dir; it is
        // written only after the first read, so the later reads show the values are read again on
        // each call.
        File file = new File(app.getExternalFilesDir(null), "config/operate.properties");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("server_environment_key=2\npay_api_env=http://127.0.0.1:1/pay\nbroken=x\n");
        }
        assertEquals(2, ConfigReader.getInt("server_environment_key", 0));
        assertEquals("http://127.0.0.1:1/pay", ConfigReader.read("pay_api_env", ""));
        // A value that does not parse as an int, here x, falls back to the default 5.
        assertEquals(5, ConfigReader.getInt("broken", 5));
    }
}
