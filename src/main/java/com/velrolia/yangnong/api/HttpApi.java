/*
 * Declares the Retrofit service for the backend: each method becomes one HTTP request and returns
 * a Call that the caller must execute or enqueue. Most JSON endpoints wrap their payload in
 * HttpBaseResponse, with the typed data as its content: a token, a profile, project or module
 * lists, or uploaded file records. Calls made for a signed-in user take the token as an
 * Authorization header argument, so the caller passes it on every call. A typical order is
 * authorize for a token, then profile, with refreshToken exchanging the current token for a new
 * AuthorizeBean. The destroy call ends the session.
 */
package com.velrolia.yangnong.api;

import com.velrolia.yangnong.bean.AuthorizeBean;
import com.velrolia.yangnong.bean.HttpBaseResponse;
import com.velrolia.yangnong.bean.ModuleOptionsItemBean;
import com.velrolia.yangnong.bean.ProfileBean;
import com.velrolia.yangnong.bean.ProjectBean;
import com.velrolia.yangnong.bean.UploadFileBean;

import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface HttpApi {
    //获取服务器的主域名
    @GET
    Call<ResponseBody> getMainUrl(@Url String url);

    //获取租户列表
    @Headers({"Content-Type:application/json"})
    @GET("authorization/public/list/users/tenant")
    Call<HttpBaseResponse<List<String>>> getTenantList(@Query("keyWord") String keyWord);

    //登录
    @Headers({"Content-Type:application/json"})
    @POST("open/auth/authorize")
    Call<HttpBaseResponse<AuthorizeBean>> authorize(@Body HashMap body);

    //获取用户信息
    @Headers({"Content-Type:application/json"})
    @GET("open/auth/profile")
    Call<HttpBaseResponse<ProfileBean>> profile(@Header("Authorization") String token);

    //获取项目列表
    @Headers({"Content-Type:application/json"})
    @GET("config/public/select/projects-info")
    Call<HttpBaseResponse<List<ProjectBean>>> getProjectInfos(@Query("tenantIds") String tenantIds);

    //获取模块选项
    @GET("config/monitoring/list/module-option-items")
    Call<HttpBaseResponse<List<ModuleOptionsItemBean>>> getModuleOptionItems();

    //绑定用户设备
    @Headers({"Content-Type:application/json"})
    @POST("authorization/user/devices")
    Call<HttpBaseResponse<Object>> registerUserDevices(@Header("Authorization") String token, @Body HashMap map);

    //解除绑定用户设备
    @Headers({"Content-Type:application/json"})
    @DELETE("authorization/open/user/devices/{id}")
    Call<HttpBaseResponse<Object>> unRegisterUserDevices(@Header("Authorization") String token, @Path("id") String id);

    //刷新Token
    @Headers({"Content-Type:application/x-www-form-urlencoded"})
    @POST("open/auth/refresh")
    Call<HttpBaseResponse<AuthorizeBean>> refreshToken(@Header("Authorization") String token);

    //注销 和 退出登录操作
    @POST("open/auth/destroy")
    Call<HttpBaseResponse<Object>> destory(@Header("Authorization") String token);

    //人脸识别
    @POST("authorization/import/user-faces/certification")
    Call<HttpBaseResponse<Object>> faceCertification(@Header("Authorization") String token, @Body HashMap map);

    //文件上传
    @Multipart
    @POST
    Call<HttpBaseResponse<List<UploadFileBean>>> uploadFile(@Url String module, @Header("Authorization") String token, @Part() List<MultipartBody.Part> fileList);
}
