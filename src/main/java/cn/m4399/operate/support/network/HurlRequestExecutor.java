/*
 * Runs one request synchronously over HttpURLConnection and turns the outcome into a Response.
 * execute opens the connection through the request's method, maps the HTTP status to an internal
 * code, reports the status to the domain recovery helper, and then copies the headers and reads
 * the body into memory. Exceptions during the exchange become error codes and are not thrown, and
 * a finally block releases the connection on every path that opened one.
 */
package cn.m4399.operate.support.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes a request over an {@link HttpURLConnection}.
 */
class HurlRequestExecutor {

    /**
     * Falls back to the error stream when getInputStream throws. The result may be null, which
     * execute reports as code 183.
     */
    private InputStream openInputStream(HttpURLConnection connection) {
        InputStream errorStream;
        try {
            // Normal response
            errorStream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // Error occurred
            errorStream = connection.getErrorStream();
        }

        return errorStream;
    }

    /**
     * Checks whether an HTTP status code and request method
     * can have response body.
     *
     * @param requestMethod request method
     * @param responseCode  response status code
     * @return true if the response for the request can have a body; false otherwise
     */
    private static boolean hasResponseBody(int requestMethod, int responseCode) {
        // Example: a GET answered with 204 gives false, so execute succeeds without reading a
        // body. Any HEAD request, any 1xx status and 304 also give false, while 200 gives true.
        return requestMethod != HttpMethod.HEAD.value()
                && !(100 <= responseCode
                && responseCode < HttpURLConnection.HTTP_OK)
                && responseCode != HttpURLConnection.HTTP_NO_CONTENT
                && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * Never throws for I/O problems. It returns 184 for no connection or an unknown host, 187 for
     * a socket timeout, 185 for other I/O errors, or the code mapped from the status.
     */
    public Response execute(HttpRequestBuilder request) {
        request.logRequest();

        HttpURLConnection urlConnection = null;
        try {
            // Give operation to url connection handler
            urlConnection = request.method.openConnection(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With nothing to proceed
        if (urlConnection == null) {
            return new Response().setErrorCode(184);
        }

        final Response response = new Response();
        InputStream errorStream = null;
        ByteArrayOutputStream bytePool = null;

        try {
            int responseCode = urlConnection.getResponseCode();
            int requestStatus = mapErrorCode(responseCode);
            // The status is recorded before the early return below, so error statuses also reach
            // the domain recovery helper.
            HttpClientHelper.getDomainRecovery().recordStatusCode(request.url, responseCode);

            if (requestStatus != 0) {
                // The finally block still disconnects on this return, but the response is not
                // logged.
                return response.setErrorCode(requestStatus).setStatusCode(responseCode);
            }

            // Create map of headers
            Map<String, String> headers = new HashMap<>();
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            for (Map.Entry<String, List<String>> headerEntry : headerFields.entrySet()) {
                // HttpURLConnection files the status line under a null key, so it is skipped. Only
                // the first value of each header is kept.
                if (headerEntry.getKey() != null) {
                    headers.put(headerEntry.getKey(), headerEntry.getValue().get(0));
                }
            }
            response.setHeaders(headers).setStatusCode(responseCode);

            // Transmit the http code and try to read the response contents
            if (!hasResponseBody(request.method.value(), responseCode)) {
                response.setErrorCode(0).setSuccess(true);
                response.log();
                return response;
            }

            errorStream = openInputStream(urlConnection);
            if (errorStream == null) {
                return response.setErrorCode(183);
            }

            // Read from resource clipped
            bytePool = new ByteArrayOutputStream();

            // Copies the stream in 16 KB chunks until end of stream, so the whole body is held in
            // memory.
            byte buffer[] = new byte[16 * 1024];
            int count;
            while ((count = errorStream.read(buffer)) != -1) {
                bytePool.write(buffer, 0, count);
            }

            byte[] content = bytePool.toByteArray();
            // getContentLength is -1 when no length header is sent, so the stored length can
            // differ from content.length.
            response.setBody(content, urlConnection.getContentLength()).setSuccess(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            response.setErrorCode(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response.setErrorCode(187);
        } catch (IOException e) {
            e.printStackTrace();
            response.setErrorCode(185);
        } finally {
            try {
                // Release all resources here
                if (errorStream != null) {
                    errorStream.close();
                }
                urlConnection.disconnect();
                if (bytePool != null) {
                    bytePool.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        response.log();
        return response;
    }

    /**
     * Example: -1 (no valid status) gives 183, 401 and 403 give 181, any other 4xx or 5xx gives
     * 182, and 200 or 302 give 0, meaning proceed.
     */
    private static int mapErrorCode(int responseCode) {
        if (responseCode == -1) {
            return 183;
        }

        if (responseCode == 401 || responseCode == 403) {
            return 181;
        }
        if (responseCode >= 400 && responseCode <= 499) {
            return 182;
        }
        if (responseCode >= 500 && responseCode <= 599) {
            return 182;
        }

        return 0;
    }
}
