package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import stubs.backend.BackendServer;

/**
 * Drives the stand-in backend (stubs/server, stubs.backend.BackendServer) through the app's own
 * HTTP client (LBClient, set up by LookbookApplication) and response handler: register, login,
 * upload a look, list new looks.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {

    /** A 4x6 PNG. */
    private static final String PNG_4x6 =
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAGCAIAAABrW6giAAAAEElEQVR42mM44KAARwyUcgAsihsBfT2yAwAAAABJRU5ErkJggg==";

    private BackendServer server;
    private Context ctx;

    /** Records what loopj delivered to the JSON-object callbacks the app's handlers use. */
    private static class Result extends LBHttpResponseHandler {
        volatile boolean done;
        volatile int status;
        volatile JSONObject json;

        @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            status = statusCode; json = response; done = true;
        }
        @Override public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
            status = statusCode; json = response; done = true;
        }
        @Override public void onFailure(int statusCode, Header[] headers, String body, Throwable e) {
            status = statusCode; done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(18080);
        server.start();
        ctx = RuntimeEnvironment.getApplication();   // LookbookApplication ran LBClient.initClient
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Result await(Result r) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!r.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback from the server", r.done);
        return r;
    }

    private Result post(int urlRes, RequestParams params) throws InterruptedException {
        Result r = new Result();
        LBClient.post(ctx.getString(urlRes), params, r);
        return await(r);
    }

    @Test
    public void registerLoginUploadAndListLooks() throws Exception {
        RequestParams reg = new RequestParams();
        reg.put(ctx.getString(R.string.sign_up_key_first_name), "Ann");
        reg.put(ctx.getString(R.string.sign_up_key_gender), ctx.getString(R.string.lbl_girl).toLowerCase());
        reg.put(ctx.getString(R.string.sign_up_key_user), "ann@example.com");
        reg.put(ctx.getString(R.string.sign_up_key_pass), "secret");
        Result r = post(R.string.api_register, reg);
        assertEquals(200, r.status);
        assertEquals("Ann", r.json.getJSONObject("user").getString("first_name"));

        RequestParams bad = new RequestParams();
        bad.put(ctx.getString(R.string.login_key_user), "ann@example.com");
        bad.put(ctx.getString(R.string.login_key_pass), "wrong");
        r = post(R.string.api_login, bad);
        assertEquals(422, r.status);
        assertEquals("error", r.json.getString(ctx.getString(R.string.response_key_status)));

        LBClient.deleteCookies();
        RequestParams login = new RequestParams();
        login.put(ctx.getString(R.string.login_key_user), "ann@example.com");
        login.put(ctx.getString(R.string.login_key_pass), "secret");
        r = post(R.string.api_login, login);
        assertEquals(200, r.status);
        assertEquals(ctx.getString(R.string.status_success), r.json.getString(ctx.getString(R.string.response_key_status)));
        assertFalse("session cookie kept", LBClient.getCookies().isEmpty());
        LBSession.getSession().setUser(r.json);
        String userId = LBSession.getSession().getUser().getUserID();

        File photo = File.createTempFile("look", ".png");
        Files.write(photo.toPath(), Base64.getDecoder().decode(PNG_4x6));
        RequestParams look = new RequestParams();
        look.put(ctx.getString(R.string.post_look_param_title), "Street summer");
        look.put(ctx.getString(R.string.post_look_param_user_id), userId);
        look.put(ctx.getString(R.string.post_look_param_item_tags), "[{\"x\":1,\"y\":2,\"name\":\"Jacket\",\"category_id\":59}]");
        look.put(ctx.getString(R.string.post_look_param_description), "");
        look.put(ctx.getString(R.string.post_look_param_photo), photo, "image/jpeg");
        r = post(R.string.api_create_look, look);
        assertEquals(201, r.status);
        assertFalse(r.json.has(ctx.getString(R.string.response_key_errors)));

        Result list = new Result();
        LBClient.get(ctx, ctx.getString(R.string.api_looks_new) + 1, null, list);
        await(list);
        assertEquals(200, list.status);
        JSONArray looks = list.json.getJSONArray(ctx.getString(R.string.looks_key));
        assertEquals(1, looks.length());
        LBLook parsed = new LBLook(looks.getJSONObject(0).getJSONObject(ctx.getString(R.string.look_key)));
        assertEquals("Street summer", parsed.getTitle());
        assertEquals(userId, parsed.getUser().getUserID());
        assertEquals(1, parsed.getItemsCount());
        assertNotNull(parsed.getPhotoLargeURL());
        JSONObject raw = looks.getJSONObject(0).getJSONObject("look");
        assertEquals(4, raw.getInt(ctx.getString(R.string.look_param_width)));
        assertEquals(6, raw.getInt(ctx.getString(R.string.look_param_height)));

        Result page2 = new Result();
        LBClient.get(ctx, ctx.getString(R.string.api_looks_new) + 2, null, page2);
        assertEquals(0, await(page2).json.getJSONArray("looks").length());
    }
}
