/*
 * MockWebServer dispatcher: answer registers a JSON body for a form field name and returns this
 * for chaining, and dispatch chooses the body by the text before the first '='.
 */
package org.chromium;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Answers each form post by its first field's name (trialcheck, keystatus, mark, ...); 404 else. */
public class ServerAnswers extends Dispatcher {
    private final Map<String, String> answers = new HashMap<>();

    public ServerAnswers answer(String field, String json) {
        answers.put(field, json);
        return this;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // clone reads a copy of the buffer, so the recorded body stays readable when a test later
        // calls takeRequest.
        String body = request.getBody().clone().readUtf8();
        String json = answers.get(body.substring(0, body.indexOf('=')));
        return json == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(json);
    }
}
