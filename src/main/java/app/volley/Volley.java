package app.volley;

import android.content.Context;

import java.io.File;

import app.volley.a_2;
import volley.Network;
import volley.RequestQueue;

public class Volley{
    public static RequestQueue newRequestQueue(Context context){
        return newRequestQueue(context, (a_2)null);
    }

    private static RequestQueue createQueue(Context context, Network network){
        // Cached responses live in a "volley" folder under the app cache directory.
        File file = new File(context.getCacheDir(), "volley");
        RequestQueue queue = new RequestQueue(new DiskBasedCache(file), network);
        // The queue is started before it is returned, so callers can add requests at once.
        queue.start();
        return queue;
    }

    public static RequestQueue newRequestQueue(Context context, a_2 stack) {
        // A null stack falls back to HurlStack.
        Network network = stack == null ? new BasicNetwork(new HurlStack()) : new BasicNetwork(stack);
        return createQueue(context, network);
    }

    

}
