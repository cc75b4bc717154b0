/*
 * Sends a post-writing call through Retrofit and hands the response or failure to a WriteCallback.
 * Builder fills in any missing base URL, logging interceptor or OkHttpClient before it constructs
 * the request. send builds a new Gson, Retrofit and BbsWriteService on each call, and its request
 * body is a map of two plain-text parts.
 */
package app.post;

import app.api.BbsWriteService;
import app.api.WriteCallback;
import app.json.WriteResultAdapter;
import app.model.WriteResult;
import app.pelvatra.api.ByteSink;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BbsWriteRequest {
    public BbsWriteRequest self;
    public String apiName = "BbsWrite";
    public String baseUrl;
    public Interceptor interceptor;
    public OkHttpClient httpClient;

    /**
     * Copies the values unchanged; defaults come only from Builder.build(), so passing a builder
     * here directly can leave fields null.
     */
    public BbsWriteRequest(BbsWriteRequest.Builder builder) {

        baseUrl = builder.baseUrl;
        interceptor = builder.interceptor;
        httpClient = builder.httpClient;
        self = this;
    }

    // 게시글 작성
    public void send(WriteCallback callback) {
        // serializeNulls keeps null fields in the JSON output, and WriteResultAdapter is
        // registered for the WriteResult type.
        Gson gson = new GsonBuilder().serializeNulls().registerTypeAdapter(WriteResult.class, new WriteResultAdapter()).create();
        BbsWriteService bbsWriteApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                // Answers on the main thread, as Retrofit does on Android.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(BbsWriteService.class);

        // content-type 변경
        HashMap<String, RequestBody> map = new HashMap<>();
        // Each part is a text/plain RequestBody; the map keys are n and m, and the map is the
        // first argument to write.
        RequestBody n = RequestBody.create("Info", MediaType.get("text/plain"));
        RequestBody m = RequestBody.create("keyword_alarm_count", MediaType.get("text/plain"));

        map.put("n", n);
        map.put("m", m);

        // api 수행
        bbsWriteApi.write(map, null).enqueue(new Callback<WriteResult>() {
            @Override
            public void onFailure(Call<WriteResult> call, Throwable t) {
                // Forwarded unchanged; Retrofit reports HTTP error statuses through onResponse,
                // not here.
                callback.onFailure(call, t);
            }

            @Override
            public void onResponse(Call<WriteResult> call, Response<WriteResult> response) {
                callback.onResponse(call, response);
            }
        });
    }

    public static class Builder {
        public String baseUrl = null;
        public Interceptor interceptor = null;
        public OkHttpClient httpClient = null;
        public Gson gson = null;
        public Retrofit retrofit = null;
        public BbsWriteService service = null;
        public Boolean debugMode = false;

        public Builder() {
        }

        /**
         * Replaces each null field with a default and returns a new request; values set beforehand
         * are kept, so a caller-supplied httpClient is used as is and this method adds no
         * interceptor to it.
         */
        public BbsWriteRequest build() {
            if(this.baseUrl == null) {
                this.baseUrl = "https://m.community.example/api/app/";
            }

            if(this.interceptor == null) {
                // ByteSink is the logger for HttpLoggingInterceptor; no level is set here, so the
                // interceptor keeps its default level, NONE.
                ByteSink logging = new ByteSink();
                this.interceptor = new HttpLoggingInterceptor(logging);
            }

            if(this.httpClient == null) {
                if(this.debugMode) {
                    this.httpClient = new OkHttpClient.Builder().build();
                } else {
                    // The interceptor wraps a logging sink and is added to the OkHttp builder only
                    // outside debug mode.
                    this.httpClient = new OkHttpClient.Builder().addInterceptor(this.interceptor).build();
                }
            }

            return new BbsWriteRequest(this);
        }
    }
}
