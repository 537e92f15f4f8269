package com.alrolin.our.utils.network;

import static org.junit.Assert.assertThrows;

import com.alrolin.our.AppHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

import java.util.HashMap;

public class HttpRequestTest extends AppHost {

    @Test
    public void failedRequestReachesOnResponseAsABodyThatIsNoJson() throws Exception {
        HttpCall call = new HttpCall();
        call.setMethodtype(1);
        call.setUrl("http://accounts.example/vpn/missing.php");
        call.setParams(new HashMap<String, String>());
        String[] body = new String[1];
        new HttpRequest() {
            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                body[0] = response;
            }
        }.execute(call);
        waitFor(() -> body[0] != null, 10);
        assertThrows(JSONException.class, () -> new JSONArray(body[0]));
    }
}
