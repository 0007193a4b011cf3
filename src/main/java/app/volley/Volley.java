/*
 * Builds and starts a Volley RequestQueue with a disk cache in a "volley" folder under the app's
 * cache directory. Both public overloads go through createQueue, and a null stack selects a
 * HurlStack-based network.
 */
package app.volley;

import android.content.Context;

import java.io.File;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

public class Volley{
    public static RequestQueue newRequestQueue(Context context){
        return newRequestQueue(context, (HttpStack)null);
    }

    private static RequestQueue createQueue(Context context, Network network){
        File file = new File(context.getCacheDir(), "volley");
        RequestQueue queue = new RequestQueue(new DiskBasedCache(file), network);
        // The queue is started before it is returned, so callers can add requests at once.
        queue.start();
        return queue;
    }

    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        Network network = stack == null ? new BasicNetwork(new HurlStack()) : new BasicNetwork(stack);
        return createQueue(context, network);
    }

    

}
