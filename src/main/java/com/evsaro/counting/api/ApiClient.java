package com.evsaro.counting.api;

import android.util.Log;

import com.evsaro.counting.api.model.BaseRequestModel;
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
import com.google.a.a.b.k;
import com.google.a.a.b.m;
import com.google.a.a.b.o;
import com.google.b.q;
import com.google.b.u;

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

    Map<Integer, Endpoint> endpoints = new HashMap<>();

    private final o transport = new com.google.a.a.b.a.e();

    private final k requestFactory = new k(transport);
    private final com.google.a.a.c.c jsonFactory = new com.google.a.a.c.a.a_2();
    private final com.google.b.f gson = new com.google.b.f();
    private static String readBody(m httpResponse) throws IOException {
        StringBuilder sb = new StringBuilder();

        InputStream responseStream = httpResponse.b();
        InputStreamReader reader = new InputStreamReader(responseStream);
        BufferedReader br = new BufferedReader(reader);
        String s;
        while (null != (s = br.readLine())) {
            sb.append(s);
        }
        return sb.toString();
    }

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

    public final BaseResponse execute(RequestSpec requestSpec) throws IOException {

        com.google.a.a.b.c url;

        // GET requests use the request model itself as URL, its fields become query parameters
        if (1 == requestSpec.method) {
            url = requestSpec.request;
        } else {
            url = new com.google.a.a.b.c("https://service.example/managementservice.svc/" + requestSpec.path);
        }

        int dbgMethod = requestSpec.method;
        BaseRequestModel dbgRequestModel = requestSpec.request;
        // Only the request type is logged, the request body may carry credentials
        Log.d("app", "ApiRequest: "
                + (dbgRequestModel == null ? "null" : dbgRequestModel.getClass().getSimpleName()));
        // Set the request content (JSON + fields) to be sent
        com.google.a.a.b.b.a_2 content = new com.google.a.a.b.b.a_2(jsonFactory, requestSpec.request);

        com.google.a.a.b.j httpRequest;
        switch (dbgMethod) {
            case 1:
                httpRequest = requestFactory.a("GET", url, null);
                break;
            case 2:
                httpRequest = requestFactory.a("POST", url, content);
                break;
            case 3:
                httpRequest = requestFactory.a("DELETE", url, null);
                break;
            default:
                throw new IOException("Unsupported REST method " + dbgMethod);
        }

        // Make the actual request
        // The response is expected through HTTP codes
        httpRequest.e = false; // false means don't throw exception on failure (e.g. HTTP 404)

        m response = httpRequest.a();

        String content2 = readBody(response);
        // The response body may carry a session token, so only its size is logged
        Log.d("app", "Server response: " + content2.length() + " chars");

        int statusCode = response.c;
        if (200 == statusCode) {
            BaseResponse res = null;
            try {

                if (dbgMethod == 2) {

                    // POST responses wrap the result in an object with a single member
                    q json = new q();
                    com.google.b.l value = (com.google.b.l) ((Map.Entry) q.a(new StringReader(content2)).h().a
                            .entrySet().iterator().next()).getValue();

                    com.google.b.f gsonInstance = gson;

                    Class<? extends BaseResponse> classOfT = requestSpec.responseType;
                    Object obj = (value == null) ? null : gsonInstance.a(new com.google.b.b.a.e(value), classOfT);
                    res = (BaseResponse) com.google.b.b.i.a(classOfT).cast(obj);
                } else {
                    res = gson.a(content2, requestSpec.responseType);
                }

            } catch (IllegalArgumentException | u e) {
                Log.e("api-ws", "Error parsing JSON response " + content2 + "\n" + e);
            }
            return res;
        }
        String eMsg = String.format("Response not OK\nHTTP code: %d (%s)\n" +
                        "Headers: %s\n\nContent: %s",
                statusCode,
                response.d,
                response.e.a.toString(),
                content2);

        throw new IOException(eMsg);

    }
}
