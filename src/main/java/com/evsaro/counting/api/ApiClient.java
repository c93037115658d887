/*
 * Sends one request model to the web service and turns the reply into a response object.
 * ApiRequestTask looks up the model's typeId in the endpoint table, builds a RequestSpec from it
 * and calls execute on a worker thread. GET requests use the model itself as the address, with its
 * @Key fields as query parameters. POST requests send those fields as a JSON body to serviceUrl
 * plus the endpoint name. A 200 reply is deserialized into the endpoint's response class; any
 * other status becomes an IOException.
 */
package com.evsaro.counting.api;

import android.util.Log;

import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.data.model.BooleanResponse;
import com.evsaro.counting.data.model.CustomerInfo;
import com.evsaro.counting.data.model.DeviceCountResponse;
import com.evsaro.counting.data.model.FileInfoWithDbId;
import com.evsaro.counting.data.model.FilesInfoListResponse;
import com.evsaro.counting.data.model.LicenseDetails;
import com.evsaro.counting.data.model.PlanInfo;
import com.evsaro.counting.data.model.StringResponse;
import com.evsaro.counting.data.model.TextResponse;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic client for the REST API, based on Google's http client.
 */
public final class ApiClient {

    /** Address of the web service; the system property "api.url" points a run or a test at another one. */
    public static String serviceUrl = System.getProperty("api.url", "https://service.example/managementservice.svc/");

    /**
     * Maps a request model's typeId to how it is sent; it is package-private because
     * ApiRequestTask reads it directly. A typeId with no entry is never sent, and its callback
     * gets a null result and a null error.
     */
    Map<Integer, Endpoint> endpoints = new HashMap<>();

    /**
     * One transport and request factory serve every call made through this instance; ApiService
     * hands the same instance to all of its tasks.
     */
    private final HttpTransport transport = new com.google.api.client.http.javanet.NetHttpTransport();

    private final HttpRequestFactory requestFactory = transport.createRequestFactory();
    private final com.google.api.client.json.JsonFactory jsonFactory = new com.google.api.client.json.gson.GsonFactory();
    private final com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * Reads the whole reply body line by line, joins the lines without separators and closes the
     * reader, so the body is consumed here once.
     */
    private static String readBody(HttpResponse httpResponse) throws IOException {
        StringBuilder sb = new StringBuilder();

        InputStream responseStream = httpResponse.getContent();
        InputStreamReader reader = new InputStreamReader(responseStream);
        BufferedReader br = new BufferedReader(reader);
        String s;
        while (null != (s = br.readLine())) {
            sb.append(s);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Method code 1 is GET, 2 is POST and 3 is DELETE, as decoded in execute. The first argument
     * is the path appended to serviceUrl and is used only for non-GET methods; GET entries leave
     * it null because the model carries its own address.
     */
    public ApiClient() {
        // Register all API end points
        endpoints.put(3, new Endpoint(null, 1, DeviceCountResponse.class));
        endpoints.put(4, new Endpoint(null, 1, DeviceCountResponse.class));
        endpoints.put(5, new Endpoint(null, 1, BooleanResponse.class));
        endpoints.put(6, new Endpoint(null, 1, BooleanResponse.class));
        endpoints.put(7, new Endpoint(null, 1, CustomerInfo.class));
        endpoints.put(8, new Endpoint(null, 1, BooleanResponse.class));
        endpoints.put(9, new Endpoint(null, 1, BooleanResponse.class));
        endpoints.put(10, new Endpoint(null, 1, BooleanResponse.class));
        endpoints.put(11, new Endpoint(null, 1, PlanInfo.class));
        endpoints.put(12, new Endpoint(null, 1, BooleanResponse.class));
        endpoints.put(14, new Endpoint("SubscriptionTypeHasBeenPurchasedV4", 2, PlanInfo.class));
        endpoints.put(15, new Endpoint(null, 1, StringResponse.class));
        endpoints.put(16, new Endpoint("SubmitFeedback", 2, BooleanResponse.class));
        endpoints.put(17, new Endpoint("SubmitFeedbackWithImageAndText", 2, BooleanResponse.class));
        endpoints.put(18, new Endpoint("SubmitAnonymousFeedbackWithImageAndText", 2, BooleanResponse.class));
        endpoints.put(20, new Endpoint(null, 1, LicenseDetails.class));
        endpoints.put(25, new Endpoint("CheckRegisteredUserConfigurationFilesInfoV2", 2, FilesInfoListResponse.class));
        endpoints.put(26, new Endpoint("CheckUnregisteredUserConfigurationFilesInfoV2", 2, FilesInfoListResponse.class));
        endpoints.put(27, new Endpoint("GetConfigurationFileV2", 2, FileInfoWithDbId.class));
        endpoints.put(24, new Endpoint(null, 1, TextResponse.class));
    }

    /**
     * Throws IOException on transport failure, on an unknown method code and on any status other
     * than 200; returns null when a 200 body can't be parsed.
     */
    public final BaseResponse execute(RequestSpec requestSpec) throws IOException {

        com.google.api.client.http.GenericUrl url;

        // GET requests use the request model itself as URL, its fields become query parameters
        if (1 == requestSpec.method) {
            // The model extends GenericUrl, so its address was fixed from serviceUrl when the
            // model was constructed.
            url = requestSpec.request;
        } else {
            url = new com.google.api.client.http.GenericUrl(serviceUrl + requestSpec.path);
        }

        // Only the request type is logged, the request body may carry credentials
        Log.d("app", "ApiRequest: "
                + (requestSpec.request == null ? "null" : requestSpec.request.getClass().getSimpleName()));
        // Set the request content (JSON + fields) to be sent
        com.google.api.client.http.json.JsonHttpContent content = new com.google.api.client.http.json.JsonHttpContent(jsonFactory, requestSpec.request);

        // The content is built for every method, but only POST attaches it.
        com.google.api.client.http.HttpRequest httpRequest;
        switch (requestSpec.method) {
            case 1:
                httpRequest = requestFactory.buildRequest("GET", url, null);
                break;
            case 2:
                httpRequest = requestFactory.buildRequest("POST", url, content);
                break;
            case 3:
                httpRequest = requestFactory.buildRequest("DELETE", url, null);
                break;
            default:
                throw new IOException("Unsupported REST method " + requestSpec.method);
        }

        // Make the actual request
        // The response is expected through HTTP codes
        httpRequest.setThrowExceptionOnExecuteError(false); // false means don't throw exception on failure (e.g. HTTP 404)

        // Because of the setting above, non-2xx replies come back here instead of throwing, so
        // their body can be read into the error message below.
        HttpResponse response = httpRequest.execute();

        String responseBody = readBody(response);
        // The response body may carry a session token, so only its size is logged
        Log.d("app", "Server response: " + responseBody.length() + " chars");

        int statusCode = response.getStatusCode();
        // Only exactly 200 counts as success; other 2xx codes fall through to the exception.
        if (200 == statusCode) {
            BaseResponse res = null;
            try {

                if (requestSpec.method == 2) {

                    // POST responses wrap the result in an object with a single member
                    JsonParser json = new JsonParser();
                    // Takes the value of the first member of the top-level object: a body
                    // {"r":{"HasError":false}} yields a response built from {"HasError":false}.
                    com.google.gson.JsonElement value = json.parse(new StringReader(responseBody)).getAsJsonObject()
                            .entrySet().iterator().next().getValue();

                    Class<? extends BaseResponse> classOfT = requestSpec.responseType;
                    Object obj = (value == null) ? null : gson.fromJson(value, classOfT);
                    res = classOfT.cast(obj);
                } else {
                    // GET replies are the response object itself and are mapped without
                    // unwrapping.
                    res = gson.fromJson(responseBody, requestSpec.responseType);
                }

            } catch (IllegalArgumentException | JsonSyntaxException e) {
                // Parse failures are logged and swallowed, so the caller receives a null result
                // with no error.
                Log.e("api-ws", "Error parsing JSON response of " + responseBody.length() + " chars\n" + e);
            }
            return res;
        }
        // Unlike the debug log, this exception message carries the full body and headers.
        String eMsg = String.format("Response not OK\nHTTP code: %d (%s)\n" +
                        "Headers: %s\n\nContent: %s",
                statusCode,
                response.getStatusMessage(),
                response.getHeaders().toString(),
                responseBody);

        throw new IOException(eMsg);

    }
}
