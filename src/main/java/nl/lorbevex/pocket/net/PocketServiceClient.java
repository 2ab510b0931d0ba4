/*
 * Calls the Pocket REST API over HTTP and maps its JSON to model objects. Each endpoint method
 * builds its URI with getUri on BASE_URI, sends the request through the overriding execute, and
 * closes the response in a finally block. execute retries GET requests on a 500 status or an I/O
 * error while a network is connected, waiting longer each time, and sends other methods only once.
 * List endpoints share getList, which expects a JSON object whose first property holds the array,
 * while single objects are parsed directly with Gson. Most read methods return null on an HTTP
 * error status. The create factories build a client from the key and token stored with an Android
 * account.
 */
package nl.lorbevex.pocket.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.lorbevex.pocket.model.Activity;
import nl.lorbevex.pocket.model.Config;
import nl.lorbevex.pocket.model.Contact;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.model.ExpenseType;
import nl.lorbevex.pocket.model.Illness;
import nl.lorbevex.pocket.model.IllnessReason;
import nl.lorbevex.pocket.model.IllnessStatus;
import nl.lorbevex.pocket.model.Leave;
import nl.lorbevex.pocket.model.LeaveReason;
import nl.lorbevex.pocket.model.LeaveType;
import nl.lorbevex.pocket.model.Project;
import nl.lorbevex.pocket.model.Self;
import nl.lorbevex.pocket.model.Timesheet;
import nl.lorbevex.pocket.model.WkPoulePrediction;
import nl.lorbevex.pocket.model.WkPouleRanking;
import nl.lorbevex.pocket.model.json.DateOnlyDeserializer;
import nl.lorbevex.pocket.model.json.FullDateSerializer;
import nl.lorbevex.pocket.util.Dates;

/**
 * Client for Pocket API
 */
public class PocketServiceClient extends ServiceClient {
    private static final String TAG = "PocketServiceClient";
    /**
     * Delay in milliseconds after the first failed try. execute doubles it up to MAX_RETRY_DELAY,
     * so five tries sleep 250, 500, 1000, 2000 and 3000 ms.
     */
    private static final long RETRY_DELAY = 250;
    private static final long MAX_RETRY_DELAY = 3000;
    /**
     * Total attempts, counting the first one.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * The system property pocket.service.url, when set, wins (e.g. the stub service). The sdk_x86
     * emulator reaches the host machine's loopback through 10.0.2.2.
     */
    private static final Uri BASE_URI = System.getProperty("pocket.service.url") != null
        ? Uri.parse(System.getProperty("pocket.service.url"))
        : Build.PRODUCT.equals("sdk_x86")
        ? Uri.parse("http://10.0.2.2:9100/1")//Special IP for localhost
        : Uri.parse("https://api.service.example/1");

    /**
     * Sent as the KEY header. prepareRequest throws while it is null.
     */
    private final String mKey;
    /**
     * Optional; it is sent as the TOKEN header only when it is non-null.
     */
    private final String mToken;
    private final Gson mGson;
    /**
     * Checked after an I/O error to decide whether a GET is tried again.
     */
    private final ConnectivityManager cm;

    public PocketServiceClient(String key, String token, ConnectivityManager cm) {
        this.mKey = key;
        this.mToken = token;
        this.mGson = new Gson();
        this.cm = cm;
    }

    /**
     * Request a token to use for authentication.
     *
     * @param user
     *     The user name of which you want a token.
     * @return False if the request failed, otherwise true.
     */
    public boolean register(String user) throws IOException {
        // The body is empty, and the user name and device model travel as query parameters. An
        // error status gives false, while an I/O failure is thrown.
        HttpPost post = new HttpPost(getUri("registrations",
            "username", user,
            "description", Build.MODEL),
            "application/json", "");
        HttpResponse response = execute(post);
        try {
            return !response.isError();
        } finally {
            response.close();
        }
    }

    /**
     * Get an access token using an OTP (one time password).
     *
     * Request a token by calling {@link #register(String)}.
     *
     * @param user The user name.
     * @param otp The one time password.
     * @return The token and a boolean indicating if the request succeeded.
     */
    public RegistrationsTokenResponse getToken(String user, String otp) throws IOException {
        // The one time password is sent as a query parameter of a GET, so it becomes part of the
        // URI.
        Uri uri = getUri("registrations", "username", user, "otp", otp);
        HttpResponse response = execute(new HttpGet(uri));
        try {
            // An error body may be empty or not JSON, so only a successful response is parsed.
            RegistrationsTokenResponse parsedResponse = response.isError() ? new RegistrationsTokenResponse()
                : mGson.fromJson(getJsonReader(response), RegistrationsTokenResponse.class);
            // error and statusCode always come from the HTTP response.
            parsedResponse.error = response.isError();
            parsedResponse.statusCode = response.getResponseCode();
            return parsedResponse;
        } finally {
            response.close();
        }
    }

    /**
     * Returns null on an error status; otherwise toBalance sums the leave_balance entries.
     */
    public nl.lorbevex.pocket.model.LeaveBalance getLeaveBalance() throws IOException, JsonIOException,
            JsonSyntaxException {
        Uri uri = getUri("leaves/balance");
        HttpResponse response = execute(new HttpGet(uri));
        try {
            if (response.isError()) {
                return null;
            } else {
                LeaveBalanceCollectionResponse balance = mGson.fromJson(
                    getJsonReader(response), LeaveBalanceCollectionResponse.class);
                return balance.toBalance();
            }
        } finally {
            response.close();
        }
    }

    /**
     * Like the other list getters, this returns null on an error status and an empty list when the
     * array is empty.
     */
    public List<Activity> getActivities() throws IOException {
        Uri uri = getUri("activities");
        return getList(uri, Activity.class);
    }

    public List<LeaveType> getLeaveTypes() throws IOException {
        Uri uri = getUri("leaves/types");
        return getList(uri, LeaveType.class);
    }

    public List<LeaveReason> getLeaveReasons() throws IOException {
        Uri uri = getUri("leaves/reasons");
        return getList(uri, LeaveReason.class);
    }

    public List<ExpenseType> getExpenseTypes() throws IOException {
        Uri uri = getUri("expenses/types");
        return getList(uri, ExpenseType.class);
    }

    public List<Leave> getLeaves() throws IOException {
        Uri uri = getUri("leaves");
        // Leaves are parsed with a Gson that uses FullDateSerializer for Date fields instead of
        // the default mGson.
        return getList(uri, Leave.class, new GsonBuilder()
            .registerTypeAdapter(Date.class, new FullDateSerializer())
            .create());
    }

    public List<WkPoulePrediction> getWkPoule() throws IOException {
        // t is whole hours since the epoch, e.g. 7,200,000 ms gives t=2. The URI therefore stays
        // identical within an hour and changes at the next one.
        Uri uri = getUri(String.format("wkpoule?t=%d", Calendar.getInstance().getTimeInMillis() / DateUtils.HOUR_IN_MILLIS));
        return getList(uri, WkPoulePrediction.class, new GsonBuilder()
                .registerTypeAdapter(Date.class, new FullDateSerializer())
                .create());
    }

    public List<WkPouleRanking> getWkRanking() throws IOException {
        // Uses the same hourly t parameter as getWkPoule.
        Uri uri = getUri(String.format("ranking?t=%d", Calendar.getInstance().getTimeInMillis() / DateUtils.HOUR_IN_MILLIS));
        return getList(uri, WkPouleRanking.class, new GsonBuilder()
                .registerTypeAdapter(Date.class, new FullDateSerializer())
                .create());
    }

    /**
     * Updates with PUT when the prediction already has a predid and creates with POST otherwise.
     * Either way it returns the HTTP status code.
     */
    public int savePrediction(WkPoulePrediction prediction) throws IOException {
        PostParameters params = new PostParameters();
        // predid is sent only for an existing prediction; an empty string counts as absent.
        if(prediction.predid != null && prediction.predid.length() > 0)
            params.addField("predid", prediction.predid);
        // Required values
        params.addField("gameid", String.valueOf(prediction.gameid));
        params.addField("predhome", prediction.predhome);
        params.addField("predguest", prediction.predguest);

        HttpResponse response = null;
        try {
            if(prediction.predid != null && prediction.predid.length() > 0) {
                HttpPut putRequest = new HttpPut(getUri("wkpoule"), "application/x-www-form-urlencoded", params.getPayload());
                response = execute(putRequest);
                return response.getResponseCode();
            } else {
                HttpPost post = new HttpPost(getUri("wkpoule"),
                        "application/x-www-form-urlencoded",
                        params.getPayload());
                response = execute(post);
                return response.getResponseCode();
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * Posts form fields and returns the HTTP status code. leave.reason and leave.type must be set.
     */
    public int submitLeave(Leave leave, Self self) throws IOException {
        PostParameters params = new PostParameters();
        params.addField("employment_id", self.employment_id);
        params.addField("user_id", self.id);
        params.addField("start_time", Dates.getIsoDate(leave.start_time));
        params.addField("end_time", Dates.getIsoDate(leave.end_time));
        params.addField("leave_reason_id", leave.reason.id);
        params.addField("leave_type_id", leave.type.id);

        HttpPost post = new HttpPost(getUri("leaves"), "application/x-www-form-urlencoded",
            params.getPayload());
        HttpResponse response = null;
        try {
            response = execute(post);
            return response.getResponseCode();
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    public List<IllnessReason> getIllnesReasons() throws IOException {
        Uri uri = getUri("illnesses/reasons");
        return getList(uri, IllnessReason.class);
    }

    /**
     * Fills each contact's sort property before returning. A null list from an error status is
     * passed through unchanged.
     */
    public List<Contact> queryContacts(String query) throws IOException {
        Uri uri = getUri("contacts", "q", query);
        List<Contact> contacts = getList(uri, Contact.class);
        if (contacts != null) {
            for (Contact contact : contacts) {
                contact.ensureSortProperty();
            }
        }
        return contacts;
    }

    public List<Project> loadProjects(String clientId) throws IOException {
        // The server filters projects by client_id.
        Uri uri = getUri("projects", "client_id", clientId);
        return getList(uri, Project.class);
    }

    /**
     * Truncates rather than rounds to two decimals, e.g. 1.239 becomes 1.23, and -1.239 becomes
     * -1.23; the float's shortest decimal form keeps 9.4 from becoming 9.39.
     */
    private static float truncate(float quantity) {
        return new BigDecimal(Float.toString(quantity)).setScale(2, RoundingMode.DOWN).floatValue();
    }

    /**
     * Sends a multipart POST and returns the status code. The comment is left out when it is
     * empty, and a receipt at receiptUri is decoded and re-encoded as PNG bytes.
     */
    public int submitExpense(Context context, String user, Expense expense) throws IOException {
        MultiPartPostParameters params = new MultiPartPostParameters();
        params.addField("expense_type_id", expense.type.id);
        if (!TextUtils.isEmpty(expense.comment)) {
            params.addField("comment", expense.comment);
        }
        params.addField("date", Dates.getIsoDate(expense.date));
        // String.valueOf of a float gives "2.5", not "2.50".
        params.addField("quantity", String.valueOf(truncate(expense.quantity)));
        params.addField("user_id", user);
        if (expense.receiptUri != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inInputShareable = true;
            options.inPurgeable = true;
            // The receipt is read through the content resolver, so receiptUri may be a content
            // URI.
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(expense.receiptUri));
            Bitmap receipt = BitmapFactory.decodeStream(in);
            in.close();

            ByteArrayOutputStream receiptBuffer = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 does not reduce the image.
            receipt.compress(Bitmap.CompressFormat.PNG, 0, receiptBuffer);
            params.addFile("receipt", "receipt.png", "image/png", receiptBuffer.toByteArray());
        }

        HttpPost request = new HttpPost(getUri("expenses"),
            params.getContentType(), params.getPayload());
        HttpResponse response = null;
        try {
            response = execute(request);
            return response.getResponseCode();
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Get the distance between two points.
     *
     * @param lat
     *     Latitude of point 1 (source)
     * @param lon
     *     Longitude of point 1 (source)
     * @param lat2
     *     Latitude of point 2 (destination)
     * @param lon2
     *     Longitude of point 2 (destination)
     * @return The distance, or -1 if it could not be determined.
     */
    public double calculateDistance(double lat, double lon, double lat2, double lon2)
        throws IOException {
        // Each point goes as a "lat,lon" query value built from Java's double text, e.g. 52.1 and
        // 4.3 give s=52.1,4.3.
        HttpRequest request = new HttpGet(getUri("geocode/distance", "s", lat + "," + lon, "d", lat2 + "," + lon2));

        HttpResponse response = null;
        try {
            response = execute(request);
            if (response.isError()) {
                return -1;
            } else {
                // Gson reads an untyped JSON number in a Map as a Double, and the cast below
                // relies on that.
                Map<String, Object> distance = mGson.fromJson(getJsonReader(response), Map.class);
                if (!distance.containsKey("distance")) {
                    return -1;
                } else {
                    return (Double)distance.get("distance");
                }
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Returns null on an error status. JSON errors raised while parsing are thrown to the caller.
     */
    public Config getConfig() throws JsonIOException, JsonSyntaxException, IOException {
        HttpRequest request = new HttpGet(getUri("config"));
        HttpResponse response = null;
        try {
            response = execute(request);
            if (response.isError()) {
                return null;
            } else {
                return mGson.fromJson(getJsonReader(response), Config.class);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Follows the same pattern as getConfig for the current user's illness status.
     */
    public IllnessStatus getIllness() throws IOException {
        HttpRequest request = new HttpGet(getUri("users/self/illness"));
        HttpResponse response = null;
        try {
            response = execute(request);
            if (response.isError()) {
                return null;
            } else {
                return mGson.fromJson(getJsonReader(response), IllnessStatus.class);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Sends a multipart POST and returns the status code. A signature, when present, is attached
     * as a PNG part.
     */
    public int submitTimesheet(String user, Timesheet timesheet) throws IOException {
        MultiPartPostParameters params = new MultiPartPostParameters();
        params.addField("activity_id", timesheet.activity.id);
        if (!TextUtils.isEmpty(timesheet.comments)) {
            params.addField("comment", timesheet.comments);
        }
        params.addField("date", timesheet.getIsoDate());
        params.addField("project_id", timesheet.project_id);

        float quantity = truncate(timesheet.quantity);
        // Locale.US keeps a dot as the decimal separator, and %.2f pads to two decimals. For
        // example, 2.5 becomes "2.50", and 1.239 becomes "1.23" after truncate.
        params.addField("quantity", String.format(Locale.US, "%1$.2f",quantity));

        params.addField("user_id", user);

        if (timesheet.signature != null) {
            params.addFile("signature", "signature.png", "image/png", timesheet.signature);
        }

        HttpPost request = new HttpPost(getUri("timesheets"), params.getContentType(),
            params.getPayload());

        HttpResponse response = null;
        try {
            response = execute(request);

            return response.getResponseCode();
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Returns null on an error status, otherwise the address with its coordinates.
     */
    public GeocodeResponse geocode(String address) throws IOException {
        HttpResponse response = execute(new HttpGet(getUri("geocode", "q", address)));
        try {
            if (response.isError()) {
                return null;
            }
            return mGson.fromJson(getJsonReader(response), GeocodeResponse.class);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Parcelable result of geocode. writeToParcel and the Parcel constructor must keep the same
     * field order.
     */
    public static class GeocodeResponse implements Parcelable {
        public String address;
        public float latitude;
        public float longitude;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(address);
            dest.writeFloat(latitude);
            dest.writeFloat(longitude);
        }

        public static final Parcelable.Creator<GeocodeResponse> CREATOR
            = new Parcelable.Creator<GeocodeResponse>() {
            public GeocodeResponse createFromParcel(Parcel in) {
                return new GeocodeResponse(in);
            }

            public GeocodeResponse[] newArray(int size) {
                return new GeocodeResponse[size];
            }
        };

        public GeocodeResponse() {
        }

        protected GeocodeResponse(Parcel in) {
            address = in.readString();
            latitude = in.readFloat();
            longitude = in.readFloat();
        }
    }

    @SuppressLint("SimpleDateFormat")
    public List<Timesheet> getTimesheets(Date start, Date end) throws IOException {
        // Dates are formatted as yyyy-MM-dd in the default time zone and sent as sd and ed. Date
        // fields in the response go through DateOnlyDeserializer.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        GsonBuilder builder = new GsonBuilder().registerTypeAdapter(Date.class, new DateOnlyDeserializer());
        return getList(getUri("timesheets", "sd", dateFormat.format(start), "ed", dateFormat.format(end)), Timesheet.class, builder.create());
    }

    /**
     * Parses list elements with the default mGson.
     */
    private <T> List<T> getList(Uri uri, Class<T> clz) throws IOException {
        return getList(uri, clz, mGson);
    }

    //Uses a custom Gson to deserialize all the elements
    private <T> List<T> getList(Uri uri, Class<T> clz, Gson supplGson) throws IOException {
        HttpResponse response = execute(new HttpGet(uri));
        List<T> results = new ArrayList<T>(50);
        try {
            if (response.isError()) {
                return null;
            }
            JsonReader reader = getJsonReader(response);
            reader.beginObject();
            // The name is read only to move the reader forward, and its value must be an array or
            // beginArray throws.
            reader.nextName(); // property name
            reader.beginArray();

            while (reader.hasNext()) {
                T item = supplGson.fromJson(reader, clz);
                results.add(item);
            }
        } finally {
            response.close();
        }
        return results;
    }

    public Self getMyData() throws IOException {
        HttpResponse response = execute(new HttpGet(getUri("users/self")));
        try {
            if (response.isError()) {
                return null;
            }
            return mGson.fromJson(getJsonReader(response), Self.class);
        } finally {
            response.close();
        }
    }

    private JsonReader getJsonReader(HttpResponse response) throws IOException {
        return new JsonReader(new InputStreamReader(response.getEntity(), "UTF-8"));
    }

    /**
     * Only GET requests are retried. A GET is returned unless it came back null or with status
     * 500, while any other method is returned after one try whatever its status.
     */
    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        long backoff = RETRY_DELAY;
        int tries = 0;
        HttpResponse response = null;
        IOException ex = null;
        while (tries++ < MAX_RETRIES) {
            try {
                // A 500 response from the previous try is closed before it is replaced.
                if (response != null) {
                    response.close();
                }
                response = super.execute(request);
                // For a GET, a null response or a 500 falls through to the sleep and another try.
                if (!(request instanceof HttpGet) || response != null && response.getResponseCode() != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    return response;
                }
            } catch (IOException e) {
                Log.e(TAG, "Error executing request", e);
                ex = e;
                // An I/O error is retried only for a GET while an active network is connected;
                // otherwise it is thrown at once.
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null || !info.isConnected() || !(request instanceof HttpGet)) {
                    throw e; // Abort retries, if we don't have connectivity, or the
                    // request is not idempotent
                }
            }
            // For example, five 500 responses to a GET sleep 250+500+1000+2000+3000 = 6750 ms in
            // total before the fifth response is returned.
            SystemClock.sleep(backoff);
            backoff = Math.min(backoff * 2, MAX_RETRY_DELAY);
        }
        // After the last try, the most recent I/O error is thrown if any try failed that way, even
        // when a later try returned a 500. Only when no try threw is the last response returned,
        // which may be a 500 or null.
        if (ex != null) {
            throw ex;
        } else {
            return response;
        }
    }

    @Override
    protected void prepareRequest(HttpRequest request) {
        // Throws IllegalStateException when no key is set. A missing token only leaves the TOKEN
        // header off.
        if (mKey == null) {
            throw new IllegalStateException("key not set");
        }
        request.setHeader(HEADER_KEY, mKey);

        if (mToken != null) {
            request.setHeader(HEADER_TOKEN, mToken);
        }
    }

    /**
     * The path is appended as already encoded, so "leaves/balance" becomes two segments. params
     * are read as name, value pairs and encoded by appendQueryParameter, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private Uri getUri(String path, String... params) {
        Uri.Builder builder = BASE_URI.buildUpon().appendEncodedPath(path);
        for (int i = 0; i < params.length; i += 2) {
            builder.appendQueryParameter(params[i], params[i + 1]);
        }
        return builder.build();
    }

    /**
     * Header names that prepareRequest uses for the key and the token.
     */
    private final static String HEADER_KEY = "KEY";
    private final static String HEADER_TOKEN = "TOKEN";

    // JSON serializable objects

    public static class BaseResponse {
        public boolean error;
        public int statusCode;
        public String message;
    }

    public static class RegistrationsTokenResponse extends BaseResponse {
        public String token;
    }

    /**
     * JSON element of leave_balance, which toBalance converts into the model LeaveBalance.
     */
    private static class LeaveBalance {
        double balance_days;
    }

    private static class LeaveBalanceCollectionResponse extends BaseResponse {
        LeaveBalance[] leave_balance;

        /**
         * Sums balance_days and truncates the total to whole days. For example, 1.5 + 1.5 gives 3.
         * A missing array yields the default balance.
         */
        public nl.lorbevex.pocket.model.LeaveBalance toBalance() {
            nl.lorbevex.pocket.model.LeaveBalance balance = new nl.lorbevex.pocket.model.LeaveBalance();
            double days = 0;
            if (leave_balance != null) {
                for (LeaveBalance b : Arrays.asList(leave_balance)) {
                    days += b.balance_days;
                }
            }
            // The cast truncates toward zero, so -1.5 days becomes -1.
            balance.balance = (int) days;
            return balance;
        }
    }

    /**
     * Uses the account password as the token and the "key" user data as the key. If that key is
     * missing, prepareRequest throws on the first request.
     */
    public static PocketServiceClient create(Context context, Account account) {
        final AccountManager manager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);

        String authToken = manager.getPassword(account);
        String key = manager.getUserData(account, "key");
        return new PocketServiceClient(key, authToken, (ConnectivityManager)context
            .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Get an instance of PocketServiceClient for the default account.
     */
    public static PocketServiceClient create(Context context) {
        // Returns null when no account of this type exists.
        final AccountManager manager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
        final Account[] accounts = manager.getAccountsByType("nl.lorbevex.pocket");
        if (accounts == null || accounts.length == 0) {
            return null;
        }

        // Only the first account is used
        return PocketServiceClient.create(context, accounts[0]);
    }

    /**
     * Sends a form-encoded PUT with the illness id and end time and returns the status code.
     */
    public int reportBetter(IllnessStatus currentStatus) throws IOException {
        PostParameters params = new PostParameters();
        params.addField("illness_id", currentStatus.illness_id);
        params.addField("end_time", Dates.getIsoDate(currentStatus.end_time));

        HttpPut put = new HttpPut(getUri("illnesses"), "application/x-www-form-urlencoded",
            params.getPayload());

        HttpResponse response = null;
        try {
            response = execute(put);
            return response.getResponseCode();
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Posts the illness as form fields. On an error status the result carries only error and
     * statusCode. On success those two come from the JSON body and default to false and 0 when
     * absent.
     */
    public IllnessStatusResponse submitIllness(Self self, Illness pending) throws IOException {
        PostParameters params = new PostParameters();
        params.addField("start_time", Dates.getIsoDate(pending.start_time));
        params.addField("end_time", Dates.getIsoDate(pending.end_time));
        params.addField("illness_reason_id", pending.reason.id);
        params.addField("comment", pending.comment);
        params.addField("user_id", self.id);
        params.addField("employment_id", self.employment_id);

        HttpPost post = new HttpPost(getUri("illnesses"), "application/x-www-form-urlencoded",
            params.getPayload());
        HttpResponse response = null;
        try {
            response = execute(post);
            if (response.isError()) {
                IllnessStatusResponse errorResponse = new IllnessStatusResponse();
                errorResponse.error = true;
                errorResponse.statusCode = response.getResponseCode();
                return errorResponse;
            } else {
                return mGson.fromJson(getJsonReader(response), IllnessStatusResponse.class);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Carries the illness_id that the server returns.
     */
    public static class IllnessStatusResponse extends BaseResponse {
        public String illness_id;
    }
}
