package l4;

import android.os.Handler;
import android.os.Looper;

import app.pelvatra.api.WebUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import t4.ChannelRequest;
import t4.ChannelResponse;
import t4.ProfileResponse;

/**
 * The chat API over Retrofit and Gson. Every request carries the site's session cookie, and the
 * answers arrive on the main thread.
 */
public class ApiClient {
    public String baseUrl;
    public ChatService service;

    public interface ChatService {
        @GET("check_login.php")
        Call<ProfileResponse> checkLogin();

        @FormUrlEncoded
        @POST("channel_status.php")
        Call<ChannelResponse> requestChannel(@Field("channelId") String channelId);
    }

    public ApiClient(ApiClient.Builder builder) {
        baseUrl = builder.baseUrl;
        // The interceptor reads the cookie each time a request is sent. A later sign-in is
        // therefore picked up without rebuilding the client.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // 사이트 세션 쿠키 전달 (쿠키가 없으면 헤더 없이)
                    String cookies = WebUtil.CookieHelper.getCookies();
                    Request request = chain.request();
                    if (cookies != null) {
                        // header() replaces any Cookie header already on the request instead of
                        // adding a second one.
                        request = request.newBuilder().header("Cookie", cookies).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        // Retrofit delivers onResponse and onFailure through this executor, so callbacks run on
        // the main thread and may touch views.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ChatService.class);
    }

    // 채팅 로그인 체크
    public void checkLogin(Callback<ProfileResponse> callback) {
        service.checkLogin().enqueue(callback);
    }

    // 채널 상태 조회
    public void requestChannel(ChannelRequest request, Callback<ChannelResponse> callback) {
        service.requestChannel(request.channelId).enqueue(callback);
    }

    public static class Builder {
        public String baseUrl = null;

        public Builder() {
        }

        public Builder setEnvironment(String environment) {
            // Only "real" sets an address. Any other value leaves baseUrl null, and Retrofit's
            // baseUrl() then throws when the client is built.
            if ("real".equals(environment)) {
                // Retrofit requires the trailing slash, and paths such as check_login.php resolve
                // beneath it.
                this.baseUrl = "https://m.community.example/api/chat/";
            }
            return this;
        }

        public ApiClient build() {
            return new ApiClient(this);
        }
    }
}
