/*
 * Retrofit declaration of the fleet back end: every method returns void and delivers the parsed
 * body or an error to its Callback. Most writes send one form field named data or User holding a
 * string the caller has already serialized, while reads fill path segments from the arguments. The
 * nested classes mirror response shapes in which each model sits inside a wrapper field named
 * after it, and BlogEntryDetailResponse stitches its parts back into a single model.
 */
package ie.calbenor.merrionfleet.rest;

import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.models.BlogCategory;
import ie.calbenor.merrionfleet.models.BlogEntry;
import ie.calbenor.merrionfleet.models.Booking;
import ie.calbenor.merrionfleet.models.Garage;
import ie.calbenor.merrionfleet.models.PushNotification;
import ie.calbenor.merrionfleet.models.Question;
import ie.calbenor.merrionfleet.models.Service;
import ie.calbenor.merrionfleet.models.User;
import ie.calbenor.merrionfleet.models.Vehicle;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface RestService {
    /**
     * Posts the mileage update as the form field data; the reply only carries a success flag and a
     * message.
     */
    @FormUrlEncoded
    @POST("/MFMWEBVehicleInformations/app_change_mileage")
    void changeMileage(@Field("data") String data, final Callback<SimpleResponse> callback);

    /**
     * Login and registration both post the form field User and get back a UserResponse holding the
     * user and an is_active flag.
     */
    @FormUrlEncoded
    @POST("/users/app_login")
    void loginUser(@Field("User") String data, final Callback<UserResponse> callback);

    @FormUrlEncoded
    @POST("/MFMWEBVehicleInformations/app_update_driver_info")
    void updateDriverInfo(@Field("data") String data, final Callback<SimpleResponse> callback);

    @FormUrlEncoded
    @POST("/users/app_register")
    void registerUser(@Field("User") String data, final Callback<UserResponse> callback);

    /**
     * Overloaded: this form lists all garages, the next lists NCT garages, and the one after
     * filters by the service id placed in the URL path.
     */
    @GET("/garages/app_garages")
    void getGarages(final Callback<List<GarageBundleResponse>> callback);

    @GET("/garages/app_nct_garages")
    void getNCTGarages(final Callback<List<GarageBundleResponse>> callback);

    @GET("/garages/app_garages_by_service/{service_id}")
    void getGarages(@Path("service_id") String serviceId, final Callback<List<GarageBundleResponse>> callback);

    /**
     * The id is inserted into the path; the reply is a single bundle rather than a list.
     */
    @GET("/garages/app_garages/{id}")
    void getGarageInfo(@Path("id") String garageId, final Callback<GarageBundleResponse> callback);

    @GET("/MFMWEBVehicleInformations/app_incident_report_types")
    void getIncidentTypes(final Callback<List<IncidentTypeBundle>> callback);

    @GET("/configs/app_mfm_basic_info")
    void getMerrionAttributes(final Callback<List<MerrionAttributeBundle>> callback);

    @FormUrlEncoded
    @POST("/services/app_book_service")
    void bookService(@Field("data") String data, final Callback<SimpleResponse> callback);

    /**
     * Multipart upload of the data part plus five file parts named picture_1 to picture_5;
     * returnCar below has the same shape but names its parts picture1 to picture5 without
     * underscores.
     */
    @Multipart
    @POST("/MFMWEBVehicleInformations/app_report_incident")
    void sendIncidentReport(@Part("data") TypedString data, @Part("picture_1") TypedFile image1,
                            @Part("picture_2") TypedFile image2, @Part("picture_3") TypedFile image3,
                            @Part("picture_4") TypedFile image4, @Part("picture_5") TypedFile image5,
                            final Callback<SimpleResponse> callback);

    @GET("/MFMWEBVehicleInformations/app_car_catalog/{id}")
    void getCarDetails(@Path("id") String id, final Callback<VehicleBundleResponse> callback);

    @GET("/MFMWEBDrivers/app_get_driver/{driverID}")
    void getDriverInfo(@Path("driverID") String driverId, final Callback<User> callback);

    /**
     * The booking history is requested by POST with the form field data, and the bookings arrive
     * wrapped in BookingResponse.data.
     */
    @FormUrlEncoded
    @POST("/services/app_service_history")
    void getMyBookings(@Field("data") String data, final Callback<BookingResponse> callback);

    @GET("/ServiceCategories/app_service_categories")
    void getServiceCategoryList(final Callback<List<ServiceCategoryBundle>> callback);

    @GET("/Services/app_services_by_category/{id}")
    void getServices(@Path("id") String id, final Callback<List<ServiceBundle>> callback);

    @GET("/MFMWEBVehicleInformations/app_car_catalog")
    void getVehicleCatalog(final Callback<List<VehicleBundleResponse>> callback);

    /**
     * Sends only the driver id in the path, with no form fields.
     */
    @POST("/MFMWEBVehicleInformations/app_contact_merrion/{driver_id}")
    void requestCallback(@Path("driver_id") String driverId, final Callback<SimpleResponse> callback);

    @Multipart
    @POST("/MFMWEBVehicleInformations/app_return_car")
    void returnCar(@Part("data") TypedString data, @Part("picture1") TypedFile image1,
                   @Part("picture2") TypedFile image2, @Part("picture3") TypedFile image3,
                   @Part("picture4") TypedFile image4, @Part("picture5") TypedFile image5,
                   final Callback<SimpleResponse> callback);

    @FormUrlEncoded
    @POST("/Users/app_request_fuel_pin")
    void requestFuelPin(@Field("data") String data, final Callback<SimpleResponse> callback);

    /**
     * The daily check uses one path for both reading the questions by GET and submitting answers
     * by POST.
     */
    @GET("/configs/app_daily_check")
    void getQuestions(final Callback<List<QuestionListResponse.QuestionBundle>> callback);

    @FormUrlEncoded
    @POST("/configs/app_daily_check")
    void postQuestions(@Field("data") String data, final Callback<SimpleResponse> callback);

    @GET("/PushNotifications/get_notifications")
    void getNotifications(final Callback<List<NotificationResponse>> callback);

    @FormUrlEncoded
    @POST("/MFMWEBVehicleInformations/app_submit_bik_mileage")
    void sendBIKMileage(@Field("data") String data, final Callback<SimpleResponse> callback);

    @FormUrlEncoded
    @POST("/MFMWEBVehicleInformations/app_submit_car_interest")
    void manifestInterest(@Field("data") String data, final Callback<SimpleResponse> callback);

    @GET("/BlogEntries/app_news")
    void getBlogEntries(final Callback<List<BlogEntryResponse>> callback);

    @GET("/BlogEntries/app_news/{id}")
    void getBlogEntryDetail(@Path("id") String id, final Callback<BlogEntryDetailResponse> callback);

    /**
     * Classes nested in an interface are implicitly public and static; this one is the generic
     * reply for write calls, a success flag and a server message.
     */
    class SimpleResponse {
        public boolean success;
        public String message;
    }

    class NotificationResponse {
        public PushNotification PushNotification;
    }

    /**
     * Holds a list of QuestionBundle; getQuestions receives a bundle list directly rather than
     * this holder.
     */
    class QuestionListResponse {
        public List<QuestionBundle> questionBundles;

        /**
         * Unlike the other nested types, this class is not static, so it is an inner class whose
         * instances belong to a QuestionListResponse.
         */
        public class QuestionBundle {
            public Question Config;
        }
    }

    class ServiceBundle {
        public Service Service;
    }

    class VehicleBundleResponse {
        public Vehicle MFMWEBVehicleInformation;
    }

    class GarageBundleResponse {
        public Garage Garage;
        public List<Service> Service;
    }

    class ServiceCategoryBundle {
        public Service.ServiceCategory ServiceCategory;
    }

    /**
     * Bookings come under data, each wrapped under BookService.
     */
    class BookingResponse {
        public List<BookingBundle> data;
        public boolean success;

        public static class BookingBundle {
            public Booking BookService;
        }
    }

    /**
     * is_active is an int kept apart from the boolean success; toString renders the whole reply as
     * JSON.
     */
    class UserResponse {
        public int is_active;
        public boolean success;
        public String message;
        public User User;

        public String toString() {
            return AppCore.getInstance().getDefaultGson().toJson(this);
        }
    }

    /**
     * Each config entry is a name and value pair under Config.
     */
    class MerrionAttributeBundle {
        public MerrionAttribute Config;

        public static class MerrionAttribute {
            public String name;
            public String value;
        }
    }

    class IncidentTypeBundle {
        public IncidentType IncidentReportType;

        /**
         * Prints as its name so a list of types shows readable labels.
         */
        public static class IncidentType {
            public String id;
            public String name;
            public String description;

            public String toString() {
                return name;
            }
        }
    }

    class BlogEntryResponse {
        public BlogEntry BlogEntry;
    }

    class BlogEntryDetailResponse {
        public BlogEntry BlogEntry;
        public BlogCategory BlogCategory;
        public User User;

        /**
         * Copies the separately sent User and BlogCategory onto the entry's author and category
         * fields and returns that same entry, so BlogEntry must be non-null; calling it again only
         * reassigns the same references.
         */
        public BlogEntry getBlogEntry() {
            this.BlogEntry.author = User;
            this.BlogEntry.category = BlogCategory;
            return this.BlogEntry;
        }
    }
}
