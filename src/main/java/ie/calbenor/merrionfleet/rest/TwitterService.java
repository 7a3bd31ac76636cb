/*
 * Retrofit calls for Twitter's app-only flow: getToken sends a Basic Authorization header and a
 * grant_type form field to obtain a bearer token, which getTweets then needs in its own
 * Authorization header to read a timeline by screen name.
 */
package ie.calbenor.merrionfleet.rest;

import ie.calbenor.merrionfleet.models.Tweet;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public interface TwitterService {

    @FormUrlEncoded
    @POST("/oauth2/token")
    void getToken(@Field("grant_type") String grantType,
                  @Header("Authorization") String basicAuthToken,
                  Callback<TokenResponse> callback);

    @GET("/1.1/statuses/user_timeline.json")
    void getTweets(@Header("Authorization") String bearerToken,
                   @Query("screen_name") String screenName,
                   final Callback<List<Tweet>> callback);

    /**
     * The caller builds the full header value for getTweets from these two parts.
     */
    class TokenResponse {
        public String tokenType;
        public String accessToken;
    }
}
