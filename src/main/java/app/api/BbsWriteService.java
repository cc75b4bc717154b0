package app.api;

import app.model.WriteResult;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The site's app API: a multipart post whose parts name the call (n, m) and an optional file.
 */
public interface BbsWriteService {
    @Multipart
    @POST("bbs_write.php")
    Call<WriteResult> write(@PartMap Map<String, RequestBody> parts, @Part MultipartBody.Part file);
}
